/*
 * Shows price-alert messages from the remote service in an expandable list grouped by date, with
 * pull-to-refresh, footer-tap paging and a button that clears every message. loadMessages with "0"
 * empties the local lists and fetches the first page; any other value is the id of the last shown
 * message and fetches the page after it. onResume and onRefresh both pass "0". Each successful
 * response lands in alertPrices, groupMessagesByDate rebuilds groups from it, and the adapter
 * reads groups directly, so both lists are shared state that must change together before
 * notifyDataSetChanged. initList must run before the first load, since loading touches the adapter
 * and the footer views.
 */
package com.melberex.finance.a1006.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.alert.data.AlertMsg;
import com.melberex.finance.alert.data.AlertPrice2;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class MessageBoxA extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Flat list of notices in server order. The first page replaces it and later pages are
     * appended to it; groups is always rebuilt from it.
     */
    private List<AlertPrice2> alertPrices;
    /**
     * Date groups built from alertPrices and read directly by the adapter; null until the first
     * successful load.
     */
    private List<DateGroup> groups;
    private LayoutInflater inflater;
    private ExpandableListView listView;
    private MessageAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private TextView footerMoreText;
    private ProgressBar progressBar;
    private View footerView;

    /**
     * Clear-all button, shown after a response with notices and hidden again by a first-page load
     * or a successful clear.
     */
    LinearLayout llRemove;


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // When a message with this code arrives, stops the refresh spinner and shows a
                // long toast about a poor network.
                case 899:
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(getContext2(), "您的网络比较差,无法直播", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

       // Reloads from the first page on every resume, dropping any pages loaded by footer taps.
       loadMessages("0");

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    //==================================自定义标题栏部分===============================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_alert, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_manage:
                NavHelper.startActivity(getContext2(), AlertBoxA.class);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before setContentView, which the platform requires for
        // window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1006_msgbox_lista);
        llRemove= (LinearLayout) findViewById(R.id.ll_remove);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("预警消息");
        inflater = LayoutInflater.from(this);
        // Creates the adapter and footer; this must run before onResume calls loadMessages, which
        // uses both of them and llRemove.
        initList();

        llRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });

    }
    /**
     * Asks for confirmation before deleteAllMessages; cancelling only dismisses the dialog.
     */
    public void showClearDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext2());
        builder.setTitle("提示").setMessage("您是否要清空所有预警消息？").setCancelable(true)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteAllMessages();
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    private void initList() {

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);


        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.primary2),
                getResources().getColor(R.color.primary2),
                getResources().getColor(R.color.primary2),
                getResources().getColor(R.color.primary2));

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The footer acts as the load-more control; its text and spinner start hidden until
        // showFooterState or showLoading sets them.
        footerView = inflater.inflate(R.layout.a0000_list_footer, null, false);
        footerMoreText = (TextView) footerView.findViewById(R.id.newsmore);
        progressBar = (ProgressBar) footerView.findViewById(R.id.newsmore_pb);
        footerMoreText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        listView = (ExpandableListView) findViewById(R.id.newslistview);



        // The footer is added before setAdapter, an order that older platform versions require for
        // list footers.
        listView.addFooterView(footerView);
        adapter = new MessageAdapter(getContext2());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try{
                            // Only a tap on the footer counts, because its flat position equals
                            // the number of group and child rows. The hidden-spinner check keeps a
                            // second tap from starting another load while one is running.
                            if (groups != null && groups.size() > 0 && (getFlatItemCount() == position)
                                    && progressBar.getVisibility() != View.VISIBLE) {
                                List<AlertMsg>  messages=groups.get(groups.size()-1).messages;
                              if(messages!=null){
                                  // The id of the last message in the last group is the paging
                                  // cursor, passed on as idmin; an empty messages list throws
                                  // here, and the catch below swallows it.
                                  String lastId=messages.get(messages.size()-1).getId();
                                  loadMessages(lastId);
                              }
                            }
                        }catch(Exception e){
                            e.printStackTrace();;
                        }
            }
        });
    }
    // 分组与子项的总数，即页脚所在的位置
    public int getFlatItemCount() {
        // The count matches flat positions only while every group is expanded, which
        // expandAllGroups ensures. For groups with 3 and 1 messages the count is 2+3+1 = 6. groups
        // must be non-null.
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += 1;
            for (int j = 0; j < groups.get(i).messages.size(); j++)
                count += 1;
        }
        return count;
    }


    private void loadMessages(final String idmin){
        // A first-page load clears the screen at once, so stale messages never show beside new
        // ones; later pages only show the footer spinner.
        if(idmin.equals("0")){
            llRemove.setVisibility(View.GONE);
            if(alertPrices!=null){
                alertPrices.clear();
            }
            if(groups!=null){
                groups.clear();
            }
            adapter.notifyDataSetChanged();
        }else{
            showLoading();
        }

        String time=RequestSigner.getTimestamp(getContext2());
        String appName = getPackageName();
        // Falls back to a fixed package name when none is reported, so the signed value and the
        // sent value stay identical.
        if(appName==null || "".equals(appName)){
            appName="com.melberex.finance";
        }
        String deviceId =ThemeUtil.getDeviceId(getContext2());
        // The signed string concatenates id, package name, platform, device id and time in the
        // same order the request passes them, so any change to either order has to be made in both
        // places.
        String sign=RequestSigner.sign(idmin+appName+"android"+deviceId+time);

        String token="YOUR_APP_TOKEN";
        // The same idmin, appName, platform, deviceId and time that went into the signature are
        // sent with the request.
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext2()).getWarnNotice(token, idmin,appName,"android",deviceId,time,sign), new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // On failure the footer stays visible with the failure text. Because
                // showFooterState hides the spinner, tapping the footer after a paging failure
                // retries from the same last id.
                swipeRefresh.setRefreshing(false);
                showFooterState(getResources().getString(R.string.loading_fail), false);
            }

            @Override
            public void onNext(Object o) {
                handleWarnNotice((RestModel.WarnNotice) o);


            }
            public void handleWarnNotice(RestModel.WarnNotice response) {
                swipeRefresh.setRefreshing(false);

                if (response.code.equals("0") && response.notice!=null && response.notice.size()!=0) {
                    llRemove.setVisibility(View.VISIBLE);

                    // A page of 30 or more notices counts as full, so the footer offers more.
                    // Fewer means the end was reached, and the footer is hidden.
                    if (response.notice.size() >= 30) {
                        showFooterState(getResources().getString(R.string.loading_more), false);
                    } else {
                        showFooterState(getResources().getString(R.string.loading_complete), true);
                    }

                    if("0".equals(idmin)){
                        // The first page replaces the list with the response's own list object, so
                        // later appends and clears act on that object.
                        alertPrices = response.notice;
                    }else{
                        alertPrices.addAll(response.notice);
                    }
                    // Groups are rebuilt from the whole accumulated list on every page, not just
                    // from the new notices.
                    groupMessagesByDate();
                } else {
                    // An empty or unsuccessful first page leaves the footer visible with an
                    // empty-state text. An empty later page marks loading complete and hides the
                    // footer.
                    if("0".equals(idmin)){
                        showFooterState("暂无消息记录", false);
                    }else{
                        showFooterState(getResources().getString(R.string.loading_complete), true);
                    }
                }
            }
        });



    }
    private void showLoading() {
        footerMoreText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * With hide=true the footer collapses through GONE plus a negative top padding of its own
     * height; otherwise it shows with no padding. Every call also stops the refresh spinner, shows
     * statusText and hides the progress bar, which re-enables footer taps in onItemClick.
     */
    private void showFooterState(String statusText, boolean hide) {
        if (hide) {
            footerView.setVisibility(View.GONE);
            footerView.setPadding(0, -footerView.getHeight(), 0, 0);
        } else {
            footerView.setVisibility(View.VISIBLE);
            footerView.setPadding(0, 0, 0, 0);
        }
        swipeRefresh.setRefreshing(false);
        footerMoreText.setText(statusText);
        footerMoreText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }


    @Override
    public void onRefresh() {
        loadMessages("0");
    }

    /**
     * Reads the activity's groups field directly, so its counts follow whatever
     * groupMessagesByDate last built; the ids it returns are plain positions.
     */
    private class MessageAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group with a null message list reports no children.
            return getGroupItem(groupPosition).messages == null ? 0 : getGroupItem(groupPosition).messages.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupItem(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        public DateGroup getGroupItem(int groupPosition) {
            return groups.get(groupPosition);
        }

        public AlertMsg getChildItem(int groupPosition, int childPosition) {
            return getGroupItem(groupPosition).messages.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = inflater.inflate(R.layout.a1006_msg_group, null);
            TextView tv = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_date);
            tv.setText(getGroupItem(groupPosition).date);
            // A clickable row consumes its own taps, so tapping a date header neither collapses
            // the group nor reaches the item-click listener.
            convertView.setClickable(true);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = inflater.inflate(R.layout.a1006_msg_group_item, null);
            TextView tvTitle = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_title);
            TextView tvMsg = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_msg);
            TextView tvTime = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_time);
            AlertMsg rm = getChildItem(groupPosition, childPosition);
            tvTitle.setText(rm.getTitle());
            tvMsg.setText(rm.getMsg());
            tvTime.setText(rm.getTime());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Groups notices by the first space-separated part of each timestamp and uses the next part as
     * the time; a timestamp without a space makes tm[1] throw. Only consecutive notices share a
     * group. Dates D1, D1, D2 give two groups of 2 and 1 messages, but D1, D2, D1 give three
     * groups.
     */
    private synchronized void groupMessagesByDate() {
        if (groups == null) groups = new ArrayList<>();
        else groups.clear();

        DateGroup msgGroup = null;
        String curDate = null;
        for (int i = 0; i < alertPrices.size(); i++) {
            String[] tm = alertPrices.get(i).timestamp.split(" ");
            if (curDate == null || !tm[0].equals(curDate)) {
                msgGroup = new DateGroup();
                msgGroup.date = tm[0];
                curDate = tm[0];
                msgGroup.messages = new ArrayList<>();
                groups.add(msgGroup);
            }

            if (curDate.equals(tm[0])) {
                AlertMsg rm = new AlertMsg();
                rm.setId(alertPrices.get(i).id);
                rm.setMsg(alertPrices.get(i).content);
                rm.setTime(tm[1]);
                // The title joins the exchange name and the code name with a hyphen.
                rm.setTitle(alertPrices.get(i).excode_name+"-"+alertPrices.get(i).code_name);
                msgGroup.messages.add(rm);
            }
        }
        // Notifies the adapter and expands every group, keeping flat positions in line with
        // getFlatItemCount.
        expandAllGroups();
    }

    public void expandAllGroups() {
        // Notifies first so the list knows the new group count before expandGroup is called with
        // those indexes.
        adapter.notifyDataSetChanged();
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * One date header with the messages shown under it, in the order they arrived.
     */
    public class DateGroup {
        public String date;
        public List<AlertMsg> messages;

        @Override
        public String toString() {
            return "AlertMsg2{" +
                    "date='" + date + '\'' +
                    ", list=" + messages +
                    '}';
        }
    }

    /**
     * Clears every alert message on the server. Unlike in loadMessages, the signed string has no
     * id, matching this request, which sends none.
     */
    private void deleteAllMessages(){

        String time=RequestSigner.getTimestamp(getContext2());
        String appName = getPackageName();
        if(appName==null || "".equals(appName)){
            appName="com.melberex.finance";
        }
        String deviceId =ThemeUtil.getDeviceId(getContext2());
        String sign=RequestSigner.sign(appName+"android"+deviceId+time);


        String token="YOUR_APP_TOKEN";
        // Sends the same appName, platform, deviceId and time that were signed.
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext2()).removeWarn(token, appName,"android",deviceId,time,sign), new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getContext2(),"删除失败！",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Object o) {
                handleResponse((RestModel.CommonResponse) o);

            }
            public void handleResponse(RestModel.CommonResponse response) {
                // Only code "0" clears the local lists and hides the clear button; any other code
                // shows the server's message and leaves the list as it was.
                if(response.getCode().equals("0")){
                    Toast.makeText(getContext2(),"删除成功！",Toast.LENGTH_SHORT).show();
                    if(alertPrices!=null){
                        alertPrices.clear();
                    }
                    if(groups!=null){
                        groups.clear();
                    }
                    adapter.notifyDataSetChanged();
                    llRemove.setVisibility(View.GONE);
                }else{
                    showToast(response.getMsg());
                }
            }
        });
    }
}
