/*
 * Shows a pull-to-refresh list of news flash items fetched from the remote API, with a
 * tap-to-load-more footer and a one-second timer that counts down in shared preferences and
 * triggers loads of newer items. Every load goes through loadNews, whose subscriber merges results
 * into newsItems and moves the first and last id and time cursors, which feed the next refresh or
 * load-more request. Timer ticks, load failures, paging state and share results all arrive as
 * messages on messageHandler, so UI updates run on the handler's thread rather than the timer
 * thread. The adapter binds rows straight from newsItems and also updates the date header above
 * the list.
 */
package com.melberex.finance.a1024.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.a1024.data.A1024NewsResponse;
import com.melberex.finance.m1006.calendar.CountryMap;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.share.ShareHelper;
import com.melberex.finance.model.ShareUrlRes;
import com.melberex.finance.share.task.ShareSubmitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscriber;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView newsList;
    /**
     * Items in display order; a fresh page replaces the list, load-more appends to it and
     * refreshes insert at the front.
     */
    private List<A1024NewsResponse.A1024News> newsItems;
    private NewsAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LayoutInflater inflater;
    private NotificationManager notificationManager;
    private Notification notification;
    private CountryMap newsStore;
    private ProgressBar loadMoreProgress;
    private TextView loadMoreText;
    private SharedPreferences readPrefs;
    private SharedPreferences countdownPrefs;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The four cursors come from the first and last entries of newsItems; "0" for both id and time
     * asks for a fresh first page and makes the response replace the list.
     */
    private String firstTime = "0";
    private String lastTime = "0";
    private String firstId = "0";
    private String lastId = "0";
    private int pageSize = 47;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 matches Calendar.SUNDAY.
     */
    private String[] weekdayNames = {"星期日", "星期一", "星期二",
            "星期三", "星期四", "星期五", "星期六"};
    /**
     * Date most recently written to the header, shared across getView calls so the header only
     * changes when the date changes.
     */
    String lastDate = "";
    int[] ringColors = new int[]{R.color.text_ring, R.color.text_ring, R.color.text_point};
    int[] ringDrawables = new int[]{R.drawable.a1024_market_ring, R.drawable.a1024_market_ring, R.drawable.a1024_market_point};
    Context context;
    TextView remindDate;
    String shareId;

    //---------------------
    public void onResume() {
        super.onResume();
        // Relies on timer and countdownPrefs created in onCreateView, which the fragment lifecycle
        // runs before onResume.
        restartCountdown();
    }

    public void onPause() {
        super.onPause();
        // Only the task is cancelled; the Timer thread stays alive so restartCountdown can
        // schedule a new task on resume, and onDestroy cancels the Timer itself.
        if (timerTask != null)
            timerTask.cancel();
    }

    private String weekdayOf(String unixTime) {
        Calendar calendar = Calendar.getInstance();
        // Appending "000" turns Unix seconds into milliseconds, e.g. "1700000000" becomes
        // 1700000000000; a non-numeric string makes parseLong throw.
        calendar.setTimeInMillis(Long.parseLong(unixTime + "000"));
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 to 7, so subtracting one always yields an index from 0 to 6.
        return weekdayNames[weekDay - 1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        String sound = ThemeUtil.getSoundUri(getActivity());
        // The notification sound is set only when the theme supplies a non-empty URI string.
        if (!"".equals(sound)) {
            notification.sound = Uri.parse(sound);
        }
        newsStore = new CountryMap();
        newsItems = new ArrayList<A1024NewsResponse.A1024News>();
        View view = inflater.inflate(R.layout.a1024_f, container, false);
        this.inflater = LayoutInflater.from(getActivity());
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2),
                getResources().getColor(R.color.primary2),
                getResources().getColor(R.color.primary2),
                getResources().getColor(R.color.primary2));
        // The countdown is set up before the first load because a successful refresh writes its
        // reset into countdownPrefs.
        initCountdown(view);
        initNewsList(view);//ListView
        // The initial load uses the "0" cursors, so its response replaces newsItems instead of
        // merging.
        loadNews("1", firstId, firstTime);//load data
        readPrefs = getActivity().getSharedPreferences("prefs_read_news", Context.MODE_MULTI_PROCESS);
        getActivity().findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the activity title scrolls the list back to its first row.
                newsList.smoothScrollToPosition(0);
            }
        });
        return view;
    }

    private void initCountdown(View view) {
        if (timer != null)
            timer.cancel();
        timer = new Timer();//refresh timer
        timerTask = new RefreshTask();
        // Ticks every 1000 ms starting immediately; each tick only posts message 898, so the
        // countdown logic runs on messageHandler's thread rather than the Timer thread.
        timer.schedule(timerTask, 0, 1000);
        countdownPrefs = context.getSharedPreferences("countdown", Context.MODE_MULTI_PROCESS);
        remindDate = (TextView) view.findViewById(R.id.a1024_remind_date);
    }

    private void restartCountdown() {
        // Resets the countdown to 20 ticks, so the next automatic load comes about 20 seconds
        // after resuming.
        final SharedPreferences.Editor editor = countdownPrefs.edit();
        editor.putInt("timeback", 20);
        editor.putLong("timeback_start", System.currentTimeMillis() / 1000);
        editor.commit();
        if (timerTask != null)
            timerTask.cancel();// cancel this task's current version to be rescheduled
        // A cancelled TimerTask cannot be scheduled again, so a fresh one is created each time.
        timerTask = new RefreshTask();
        timer.schedule(timerTask, 0, 1000);
    }

    class RefreshTask extends TimerTask {//timer

        @Override
        public void run() {// trigger refresh timer
            messageHandler.sendEmptyMessage(898);
        }
    }

    private void initNewsList(View view) {
        newsList = (ListView) view.findViewById(R.id.newslistview);
        LayoutInflater footerInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = footerInflater.inflate(R.layout.a0000_list_footer, null, false);
        loadMoreText = (TextView) footerView.findViewById(R.id.newsmore);
        loadMoreProgress = (ProgressBar) footerView.findViewById(R.id.newsmore_pb);
        loadMoreProgress.setVisibility(View.GONE);
        newsList.addFooterView(footerView);
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The footer is added after all items, so a click at a position equal to the
                    // item count is the footer; a visible progress bar means a load-more is
                    // already running and blocks a second one.
                    if (newsItems.size() > 0 && newsItems.size() == position
                            && loadMoreProgress.getVisibility() != View.VISIBLE) {
                        loadMoreProgress.setVisibility(View.VISIBLE);
                        loadNews("0", lastId, lastTime);
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Zero cursors request a fresh first page, which replaces the whole list.
        loadNews("1", "0", "0");
    }

    public void share(String id, String remindDate) {
        // Stored so the share dialog opened on MSG_SHARED can use it once the asynchronous submit
        // returns.
        shareId = id;
        ShareSubmitter shareSubmitter = new ShareSubmitter(getActivity(), messageHandler,
                "image",
                "share",
                shareId,
                "",
                1,
                remindDate//remindDate
        );
        shareSubmitter.createGkline("");
    }

    @SuppressLint("NewApi")
    private void loadNews(final String type, final String id, final String time) {
        // Without a network, the same failure message as a request error is posted, stopping the
        // spinners and showing the failure text.
        if (NetworkUtil.isNetworkAvailable(context)) {
            String timestamp = RequestSigner.getTimestamp(context);
            // The signature covers the concatenation id, time, type and timestamp, the same values
            // that are sent as request parameters below.
            String sign = RequestSigner.sign(id+time+type+timestamp);
            RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext()).getStockNewsFlash("API_KEY_PLACEHOLDER",
                    id,
                    time,
                    type,
                    timestamp,
                    sign
            ), new Subscriber() {
                @Override
                public void onNext(Object response) {
                    handleResponse((A1024NewsResponse) response);
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable error) {
                    messageHandler.sendEmptyMessage(899);
                }

                public void handleResponse(A1024NewsResponse response) {
                    List<A1024NewsResponse.A1024News> temp = new ArrayList<A1024NewsResponse.A1024News>();
                    List<A1024NewsResponse.A1024News> t = response.getList();
                    if (t != null && t.size() > 0) {// has incoming data
                        // Both cursors at "0" mean a fresh page, so the response replaces the list
                        // outright.
                        if ("0".equals(id) && "0".equals(time)) {
                            newsItems = t;
                        } else {
                            // Type "0" appends older items after the last one, while type "1"
                            // inserts newer items at the front.
                            if ("0".equals(type)) {// load more
                                newsItems.addAll(t);
                            } else {// load current
                                newsItems.addAll(0, t);
                            }
                        }
                        if (newsItems != null && newsItems.size() > 0) {// has data to show
                            // The cursors are recomputed from both ends after every merge; e.g.
                            // after a refresh prepends three items, firstId becomes the id of the
                            // first of those three while lastId stays unchanged.
                            firstTime = newsItems.get(0).getUnixtimePublish();
                            firstId = newsItems.get(0).getId();
                            lastTime = newsItems.get(newsItems.size() - 1).getUnixtimePublish();
                            lastId = newsItems.get(newsItems.size() - 1).getId();
                            messageHandler.sendEmptyMessage(895);
                            // The adapter is created on the first non-empty response and reads the
                            // newsItems field directly, so a replaced list reference is picked up
                            // by the notify below.
                            if (adapter == null) {
                                adapter = new NewsAdapter(context);
                                newsList.setAdapter(adapter);
                            }
                            adapter.notifyDataSetChanged();// show data
                        } else {// no data
                            firstTime = lastTime = "0";
                            firstId = lastId = "0";
                            messageHandler.sendEmptyMessage(894);// no more data
                        }
                    }
                    // These steps run even when the reply had no items, so both the refresh
                    // spinner and the load-more spinner stop after every reply.
                    refreshLayout.setRefreshing(false);
                    loadMoreProgress.setVisibility(View.GONE);
                    // A completed refresh resets the countdown to 20, which postpones the next
                    // automatic load.
                    if ("1".equals(type)) {
                        final SharedPreferences.Editor editor = countdownPrefs.edit();
                        editor.putInt("timeback", 20);
                        editor.putLong("timeback_start", System.currentTimeMillis() / 1000);
                        editor.commit();
                    }
                }
            });
        } else {
            messageHandler.sendEmptyMessage(899);
        }

    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ShareSubmitter.MSG_SHARED://Share
                    ShareUrlRes shareRes = (ShareUrlRes) msg.obj;
                    // Combines the shareId stored by share with the URL carried in the ShareUrlRes
                    // from msg.obj.
                    ShareHelper shareHelper = new ShareHelper(getActivity(), 10003, shareId, false);
                    shareHelper.setTargetUrl(shareRes.getShareUrl());
                    shareHelper.setImageUrl(null);
                    shareHelper.setSubtitle(null);
                    shareHelper.showShareDialog();
                    break;
                case 894:// no more data
                    loadMoreText.setText(R.string.loading);
                    break;
                case 895:// has more data
                    loadMoreText.setText(R.string.loading_more);
                    break;
                case 898:// trigger refresh timer
                    // Counts down once per tick while above 1; at 1 or 0 it resets the count and
                    // loads newer items, so at most one automatic load starts per countdown.
                    if (countdownPrefs.getInt("timeback", 0) > 1) {
                        // Decrements by one with a synchronous commit; starting from 20, it takes
                        // 19 ticks to reach 1, and the 20th tick takes the else branch.
                        countdownPrefs.edit().putInt("timeback", countdownPrefs.getInt("timeback", 0) - 1).commit();
                    } else {
                        // A missing count reads as 0 and lands here too, so a first tick with no
                        // stored count loads at once.
                        countdownPrefs.edit().putInt("timeback", 20).putLong("timeback_start", System.currentTimeMillis() / 1000).commit();
                        loadNews("1", firstId, firstTime);
                    }
                    break;
                case 899:// network fail
                    // Stops both spinners and shows the failure text in the footer.
                    refreshLayout.setRefreshing(false);
                    loadMoreProgress.setVisibility(View.GONE);
                    loadMoreText.setText(R.string.loading_fail2);
                    break;
            }
        }
    };

    /**
     * Binds rows from the fragment's own newsItems list rather than a list of its own, so changes
     * show after notifyDataSetChanged.
     */
    private class NewsAdapter extends BaseAdapter {
        public NewsAdapter(Context context) {
        }

        public int getCount() {
            return newsItems.size();
        }

        public Object getItem(int position) {
            return newsItems.get(newsItems.size() - 1 - position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Returns null for a negative position or an empty list.
            if (position < 0 || newsItems.size() <= 0) {
                return null;
            }
            if (convertView == null) {
                // A recycled view keeps whatever an earlier row set, so every field below is set
                // again on each call.
                convertView = inflater.inflate(R.layout.a1024_f_data, null);
            }
            final String id = newsItems.get(position).getId();
            final String unixTime = newsItems.get(position).getUnixtimePublish();
            final String title = newsItems.get(position).getTitle();
            final String date = RequestSigner.formatWithPattern(unixTime.trim(), "yyyy-MM-dd");
            final String time = RequestSigner.formatWithPattern(unixTime.trim(), "HH:mm:ss");

            TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
            TextView titleView = (TextView) convertView.findViewById(R.id.tv_title);
            TextView shareView = (TextView) convertView.findViewById(R.id.tv_share);
            View rootLayout = convertView.findViewById(R.id.a2014_rili);

            // The first row gets 32 dp of top padding; other rows reset it to zero because a
            // recycled view may still carry the first row's padding.
            if (position == 0) {
                rootLayout.setPadding(0, ScreenUtil.dpToPx(context, 32f), 0, 0);
            } else {
                rootLayout.setPadding(0, 0, 0, 0);
            }
            if (position % 3 != 2 && position % 5 == 4) {
            }
            // The header shows the date and weekday of row 0, or of any newly bound row whose date
            // differs from the last one shown; e.g. scrolling into rows from an earlier day
            // switches the header to that day.
            if (!lastDate.equals(date) || position == 0) {
                lastDate = date;
                remindDate.setText(date.trim() + " " + weekdayOf(unixTime));
            }
            timeView.setText(time);
            titleView.setText(title);
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the title as the share id and the formatted date and time as the
                    // remind date.
                    share(title, date + " " + time);
                }
            });
            return convertView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread itself; cancelling the task in onPause leaves the thread running.
        if (timer != null)
            timer.cancel();
    }

}
