/*
 * Shows a ranking list fetched from a signed REST call, with swipe-to-refresh and a date picker
 * that can trigger reloads. On success, handleData stores the returned list in the rankings field
 * and posts message 902. The handler then calls updateList, which makes RankingAdapter redraw from
 * that same field. A failure stops the spinner and posts 900, which shows a toast. Each row shows
 * a badge or rank number, the name, the profit percentage and an avatar.
 */
package com.melberex.finance.trading.tactivitys;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.m1010.image.NewsUrlBuilder;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.mxxxx.ui.MXXXXLoginA;
import com.melberex.finance.trading.tservice.TConfigIS;

import java.util.Calendar;
import java.util.List;

import rx.Subscriber;

public class RankingA extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Button dateButton;
    private int year;
    private int month;
    private int day;
    private SwipeRefreshLayout refreshLayout;
    private List<RestModel.Ranking> rankings;
    private LayoutInflater inflater;
    private ListView rankingList;
    private ProgressDialog progressDialog;
    private String selectedDate = "";

    /**
     * Created with the activity, so it handles messages on the main thread's looper: 900 shows the
     * load-failure toast and 902 refreshes the list. Other codes, such as the 901 posted by
     * updateList, have no case here.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 900:
                    Toast.makeText(RankingA.this.getApplicationContext(),
                            "数据加载失败，请稍候重试", Toast.LENGTH_SHORT).show();
                    break;
                case 902:
                    updateList();

                    if (rankings != null && rankings.size() == 0) {
                    }
                    break;
            }
        }
    };

    /**
     * Badge images for ranks one to three, indexed by list position 0 to 2. getView reads this
     * array only when position is below 3, so its length must match that bound.
     */
    int[] rankIcons = { R.drawable.trading_rank1, R.drawable.trading_rank2, R.drawable.trading_rank3};

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_ranking);

        getLayoutInflater();
        this.inflater = LayoutInflater.from(this.getContext2());

        setupAdButton();

        initViews();
        initProgressDialog();
        // 交易服务器列表和品种配置, 交易登录 (TLoginA) 读取
        startService(new Intent(this, TConfigIS.class));
        // The first load runs with no date; later loads come from the date picker and from swipe
        // refresh.
        loadRanking(null);

    }

    private void setupAdButton() {
        Button adButton = (Button) findViewById(R.id.openAD);
        NavHelper.setupAdButton(this.getContext2(), adButton,"TOP");
    }

    /**
     * The date button opens the picker. The enter button opens the trading login (tracked as
     * "TRADE") when ThemeUtil reports a logged-in user, and the general login screen otherwise.
     * Any exception thrown while navigating is caught, so the tap then does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchbtn:
                showDatePicker();
                break;
            case R.id.btn_enter:
                try {
                    if (ThemeUtil.isLoggedIn(this.getContext2())) {
                        NavHelper.trackAndStart(getContext2(), "TRADE", TLoginA.class);
                    } else {

                        NavHelper.startActivity(this, MXXXXLoginA.class);

                    }

                } catch (Exception e) {
                }
                break;
        }
    }

    private void showDatePicker() {

        // Stores the chosen date so the next dialog opens on it. It reloads only when the
        // formatted text differs from selectedDate, so picking the date already shown makes no
        // request.
        DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
                year=selectedYear;
                month=selectedMonth;
                day=selectedDay;

                if(!formatDate(year, month, day).equals(selectedDate)){
                    selectedDate = formatDate(year, month, day);
                    loadRanking(selectedDate);
                    dateButton.setText(selectedDate);
                }

            }
        };

        // The dialog opens on the stored year, month and day, which initViews sets to today and
        // the listener updates after each pick.
        DatePickerDialog dialog=new DatePickerDialog(this,listener,year,month,day);
        dialog.show();
    }


    /**
     * Builds a yyyy-MM-dd string from a zero-based month as Calendar and DatePicker give it. The
     * month gets one added and a leading zero when below 9, so monthOfYear 8 becomes "09" and 9
     * becomes "10". A day below 10 is padded, so 5 becomes "05".
     */
    private String formatDate(int year, int monthOfYear, int dayOfMonth) {
        String date = "";
        if(monthOfYear<9)
        {
            date = year+"-0"+(monthOfYear+1);
        }else
        {
        date = year+"-"+(monthOfYear+1);
        }
        if(dayOfMonth<10)
        {
            date += "-0"+dayOfMonth;
        }else
        {
            date += "-"+dayOfMonth;
        }
        return date;
    }

    private void initViews() {
        dateButton = (Button) findViewById(R.id.searchbtn);
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));


        // The adapter reads the activity's rankings field directly, so it shows nothing until a
        // load succeeds.
        RankingAdapter adapter = new RankingAdapter();
        rankingList = (ListView) findViewById(R.id.list_view);
        rankingList.setAdapter(adapter);
    }

    public void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("数据刷新中...");
        progressDialog.setCancelable(true);
    }

    /**
     * Requests the ranking with a timestamp from RequestSigner and a signature computed from that
     * timestamp, and handles the response through the subscriber below.
     */
    private void loadRanking(String date) {
        String t = RequestSigner.getTimestamp(getContext2());
        String sign = RequestSigner.sign(t);
        String appId = "YOUR_APP_KEY";

        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext2()).getRanking(appId, t, sign),
           new Subscriber(){

                @Override
                public void onCompleted() {

                }

                // Posts 900 so the handler shows the failure toast; rankings keeps whatever an
                // earlier load stored.
                @Override
                public void onError(Throwable e) {
                    refreshLayout.setRefreshing(false);
                    sendMessage(900);
                }

                @Override
                public void onNext(Object o) {
                    handleData((RestModel.RestData<RestModel.Ranking>)o);
                }

                public void handleData(RestModel.RestData<RestModel.Ranking> result) {
                    // Stops the swipe spinner once data arrives; errors reach onError, which
                    // stops it as well.
                    refreshLayout.setRefreshing(false);
                    // Only code "0" replaces the list. Any other code shows the server's msg and
                    // leaves the previous rankings in place, yet 902 is still posted below, so the
                    // list is redrawn either way.
                    if (result.code.equals("0")) {
                        rankings = result.data;
                    } else {
                        showToast(result.msg);
                    }

                    sendMessage(902);
                }
            });

    }

    private void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * Redraws the list from the current rankings; while no load has stored a list yet, it posts
     * 901 instead.
     */
    public void updateList() {
        if (rankings != null) {
            ((RankingAdapter) rankingList.getAdapter()).notifyDataSetChanged();
        } else {
            sendMessage(901);
        }
    }

    /**
     * Swipe refresh reloads with selectedDate, which stays "" until a date has been picked.
     */
    @Override
    public void onRefresh() {
        loadRanking(selectedDate);
    }

    /**
     * Holds no data of its own: the count and the rows come from the enclosing activity's rankings
     * field, so notifyDataSetChanged is enough after that field is replaced. A null list counts as
     * empty.
     */
    private class RankingAdapter extends BaseAdapter {

        public RankingAdapter() {
        }

        public int getCount() {
            if (rankings != null) {
                return rankings.size();
            }
            return 0;
        }

        public Object getItem(int i) {
            return getRanking(i);
        }

        public RestModel.Ranking getRanking(int i) {
            return rankings.get(i);
        }

        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the ListView passes in no recycled view. Recycled rows are
            // rebound below, so every visibility and text must be set on each call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.t_list_ranking, null);
            }
            LinearLayout ll_rank_img = (LinearLayout) ViewFinder.findViewCached(convertView, R.id.ll_rank_img);
            LinearLayout ll_rank_tv = (LinearLayout) ViewFinder.findViewCached(convertView, R.id.ll_rank_tv);
            ImageView iv_rank = (ImageView) ViewFinder.findViewCached(convertView, R.id.iv_rank);
            TextView tv_rank = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_rank);

            // Positions 0 to 2 show the badge image and hide the number. Later positions show the
            // one-based rank, so position 3 shows "4".
            if (position < 3) {
                ll_rank_img.setVisibility(View.VISIBLE);
                ll_rank_tv.setVisibility(View.GONE);
                iv_rank.setImageResource(rankIcons[position]);
            } else {
                ll_rank_img.setVisibility(View.GONE);
                ll_rank_tv.setVisibility(View.VISIBLE);
                tv_rank.setText("" + (position + 1));
            }

            TextView tv_username = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_username);
            ImageView iv_user = (ImageView) ViewFinder.findViewCached(convertView, R.id.iv_user);
            TextView tv_profit = (TextView) ViewFinder.findViewCached(convertView, R.id.tv_profit);

            tv_username.setText(getRanking(position).realname);
            tv_profit.setText(getRanking(position).totalprofit + "%");

            // Loads the avatar from the ranking's img field, passing the default user image as the
            // fallback resource.
            NewsUrlBuilder.loadImageOptional(RankingA.this.getContext2(), getRanking(position).img, iv_user, R.drawable.m2002_user_default_img, true);
            return convertView;

        }
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
