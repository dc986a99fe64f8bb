/*
 * Shows a pull-to-refresh list of RSS sources fetched from the REST API and lets the user
 * subscribe to each one. loadRssList requests the list with a time and signature, onRssLoaded
 * stores the items in rssList, and NewsAdapter renders rssList rows. Subscriptions are kept
 * locally as one comma-separated string of "oid|pid," entries in the prefs_rss_order preferences
 * and also sent to the server by submitOrder. refreshOrderState copies that string into each
 * item's orderType so the row button shows the right state. Button clicks and resume go through
 * handler messages 931 and 932, and loading progress is reported to the host ActionListener.
 */
package com.melberex.finance.m1010.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.m1010.data.RssList;
import com.melberex.finance.m1010.image.NewsUrlBuilder;
import com.melberex.finance.m1010.ui.RssDetailA;
import com.melberex.finance.ui.util.ViewFinder;

import java.util.List;

import rx.Subscriber;

/**
 * restful 新闻列表
 */
public class NewsListFragment4 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Opened in onViewCreated; subscribe and refreshOrderState read it, and they bail out until
     * adapter and rssList exist.
     */
    private SharedPreferences orderPrefs;
    private View rootView;
    /**
     * Stays null when the attached activity is not an ActionListener, because onAttach swallows
     * the failed cast.
     */
    private ActionListener host;
    private SwipeRefreshLayout refreshLayout;
    private ListView newsListView;
    private NewsAdapter adapter;
    /**
     * Shared by the adapter and the order-state logic; it can be the very list object the response
     * returned, and later responses are appended to it.
     */
    private List<RssList> rssList;

    /**
     * Runs on the looper of the thread that built the fragment: 931 carries the RssList to
     * subscribe in msg.obj, and 932 re-reads the stored subscriptions into the list.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 931:
                    subscribe((RssList) msg.obj);
                    break;
                case 932:
                    if(null != adapter)
                        refreshOrderState();
                    break;
            }
        }
    };

    /**
     * 订阅
     */
    public void subscribe(RssList rss) {
        if (adapter == null || rssList == null) return;
        String orderid = orderPrefs.getString("order_rss_id", "");
        // The key joins oid and pid with '|'; e.g. oid 5 and pid 12 give "5|12", which is stored
        // with a trailing comma as "5|12,".
        String oid = rss.oid + "|" + rss.pid;
        // The trailing comma is part of the match, so a source already in the string is neither
        // stored nor sent again.
        if (!("," + orderid).contains("," + oid + ",")) {
            // New entries are prepended, e.g. "3|7," becomes "5|12,3|7,".
            orderid = oid + "," + orderid;
            // commit() writes synchronously, so the 932 refresh that follows already sees the new
            // entry.
            orderPrefs.edit().putString("order_rss_id", orderid).commit();
            // Action "1" is sent with the pid; the server's reply goes to onOrderResponse.
            submitOrder(rss.pid, "1");
            handler.sendEmptyMessage(932);
            Toast.makeText(getActivity(), "订阅成功！", Toast.LENGTH_SHORT).show();
        }
    }

    private void submitOrder(String pid, String action) {
        String time = RequestSigner.getTimestamp(getActivity());
        // The signature covers pid, action and time concatenated in that order.
        String sign = RequestSigner.sign(pid + action + time);
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext())
                        .getPaperRss("YOUR_API_KEY", pid, action, time, sign),
                new Subscriber() {
                    @Override
                    public void onNext(Object response) {
                        onOrderResponse((RestModel.CommonResponse) response);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Receives the server's reply to an order request; empty here, so subclasses can override it.
     */
    protected void onOrderResponse(RestModel.CommonResponse response) {

    }

    /**
     * 刷新已订阅的状态
     */
    public synchronized void refreshOrderState() {
        // Nothing to mark until the adapter exists and at least one item is loaded.
        if (adapter == null || rssList == null || rssList.size() <= 0) return;
        String orderid = orderPrefs.getString("order_rss_id", "");
        for (int i = 0; i < rssList.size(); i++) {
            // Builds the same "oid|pid," form that subscribe stores, so the comma ends the match
            // at an entry boundary.
            String oid = rssList.get(i).oid + "|" + rssList.get(i).pid + ",";
            if (("," + orderid).contains("," + oid)) {
                rssList.get(i).orderType = 1;
            } else {
                rssList.get(i).orderType = 0;
            }
        }
        // Redraws the rows so setOrderStyle picks up the new orderType values.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host receives loading callbacks; in M1010_NewsA onSuccess shows and onFailure
            // hides its progress bar.
            this.host = (ActionListener) activity;
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated view is kept across view re-creation, so initViews and the adapter are set
        // up once per fragment instance.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.m1010_tab_news_f, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each time a view is created the preferences are opened and loadRssList runs again.
        orderPrefs = getActivity().getSharedPreferences("prefs_rss_order", Context.MODE_MULTI_PROCESS);

        loadRssList();
    }

    private void showLoading() {
        // Calls host.onSuccess, which in M1010_NewsA makes the progress bar visible.
        host.onSuccess();
    }

    private void finishRefresh(String toast) {
        // Skips the calls when there is no ActionListener host or when onDestroy has cleared the
        // views.
        if (host != null && refreshLayout != null) {
            host.onFailure();
            refreshLayout.setRefreshing(false);
        }
    }

    private void loadRssList(){
        showLoading();
        String time = RequestSigner.getTimestamp(getActivity());
        // Only the time is signed for the list request.
        String sign = RequestSigner.sign(time);
        // 请求网络数据
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext())
                        .getPaperList("YOUR_API_KEY", time, sign),
                new Subscriber() {
                    @Override
                    public void onNext(Object restList) {
                        // The callback delivers an Object, cast here to the list response.
                        onRssLoaded((RestModel.RestList<RssList>) restList);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A network failure only stops the loading indicators; rssList keeps its
                        // contents.
                        finishRefresh("您的网络环境比较差...");
                    }
                });
    }

    private void onRssLoaded(RestModel.RestList<RssList> restList){
        // Code "0" means success; any other code stops the loading indicators and leaves the
        // current list as it is.
        if (!restList.code.equals("0")) {
            finishRefresh("");
            return;
        }
        // Fewer than 30 items picks the loading-complete text, otherwise the loading-more text;
        // both branches end the refresh through finishRefresh.
        if (restList.list.size() < 30) {
            if (isAdded()) {
                finishRefresh(getResources().getString(R.string.loading_complete));
            }
        } else if (isAdded()) {
            finishRefresh(getResources().getString(R.string.loading_more));
        }
        // The list request has no cursor: each response is the whole list and replaces the rows.
        rssList = restList.list;
        // Marks subscribed items before the rows are redrawn.
        refreshOrderState();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-reads subscriptions on every resume, so entries written to the preferences while the
        // fragment was paused show up.
        handler.sendEmptyMessage(932);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // finishRefresh checks these for null, so a network callback arriving after destruction
        // leaves them alone.
        newsListView = null;
        refreshLayout = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Initialize the views
     */
    private void initViews(View view) {
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));
        adapter = new NewsAdapter();
        this.newsListView = (ListView) view.findViewById(R.id.newslistview);
        this.newsListView.setAdapter(adapter);

        this.newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                try {
                    // Positions map directly to rssList indexes; the catch covers a position that
                    // no longer exists after the list changed.
                    if (rssList != null)
                        openDetail(rssList.get(position));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    // for rss new detail
    private void openDetail(RssList rss) {
        Intent intent = new Intent(getActivity(), RssDetailA.class);
        // Passed as an extra, so RssList must be Serializable or Parcelable.
        intent.putExtra("rss_news", rss);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        if (rssList != null) {
            // Clearing first empties the screen while loading.
            rssList.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        loadRssList();
    }

    private class NewsAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getRss(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Returns null when the list is empty; getCount is then 0, so ListView normally does
            // not ask for a row.
            if (position >= 0 && rssList.size() > 0) {
                getItemViewType(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.m1010_rsslistitems, null);
                }
                TextView newsHead = (TextView) ViewFinder.findViewCached(convertView, R.id.newsHead);
                TextView newsRead = (TextView) ViewFinder.findViewCached(convertView, R.id.newsRead);
                ImageView newsImage = (ImageView) ViewFinder.findViewCached(convertView, R.id.newsImage);

                TextView btnOrder = (TextView) ViewFinder.findViewCached(convertView, R.id.btn_order);
                // A new listener is set on every bind so the button acts on this row's position,
                // not a recycled row's.
                btnOrder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only unsubscribed items send 931; subscribe then stores the entry and
                        // posts 932 to redraw.
                        if (getRss(position).orderType != 1) {
                            Message message = handler.obtainMessage();
                            message.what = 931;
                            message.obj = getRss(position);
                            handler.sendMessage(message);
                        }
                    }
                });
                newsHead.setText(getRss(position).name);
                newsRead.setText("阅读量：" + rssList.get(position).read);

                // Items without a logo hide the image view so it takes no space in the row.
                if (getRss(position).logo != null && !getRss(position).logo.equals("")) {

                    NewsUrlBuilder.loadImage(getActivity(), getRss(position).logo,
                            newsImage, R.drawable.newslist_img_default_small);
                    newsImage.setVisibility(View.VISIBLE);
                } else {
                    newsImage.setVisibility(View.GONE);
                }

                setOrderStyle(btnOrder, getRss(position).orderType);
            } else {
                convertView = null;
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Zero until the first response arrives.
            return rssList == null ? 0 : rssList.size();
        }

        public RssList getRss(int pos) {
            return rssList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        private void setOrderStyle(TextView btn, int orderType) {
            // orderType 1 means subscribed; any other value shows the subscribe label.
            if (orderType == 1) {
                btn.setText("已订阅");
                btn.setBackground(getResources().getDrawable(R.drawable.paper_ordered_bg));
            } else {
                btn.setText("订阅");
                btn.setBackground(getResources().getDrawable(R.drawable.paper_order_bg));
            }
        }
    }
}
