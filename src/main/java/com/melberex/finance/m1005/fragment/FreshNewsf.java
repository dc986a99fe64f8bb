/*
 * Shows a live news feed as a pull-to-refresh list, with paging through a "more" footer, pushed
 * items arriving by broadcast, and read items shown in a dimmer colour. loadNews fetches a page
 * from the API client, keyed by the id of the last item shown, or "0" for a fresh start. Its
 * callback either replaces or extends newsList, splits each item's analysis string into impact
 * fields, and marks read items. Read ids are kept as one comma-joined string in SharedPreferences.
 * UI updates such as footer state, saving read ids and re-marking go through the Handler's message
 * codes. The fragment restarts the M1005LiveS service when its view is built and stops it in
 * onDestroy.
 */
package com.melberex.finance.m1005.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.a0000.util.FreshNewsParser;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.m1005.model.FreshNews;
import com.melberex.finance.m1005.model.M1005LiveS;
import com.melberex.finance.m1006.calendar.CountryMap;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class FreshNewsf extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefresh;
    private ListView newsListView;
    private TextView moreText;
    private LayoutInflater inflater;
    private NewsAdapter adapter;

    private int reservedValue = 47;

    /**
     * Backing data for NewsAdapter, which reads it directly. A refresh replaces it, paging appends
     * to it, and pushed items are inserted at index 0.
     */
    private List<FreshNews> newsList;
    private CountryMap countryFlagMap;// 国旗
    private ProgressBar moreProgress;
    private TextView titleTv;

    /**
     * Receiver for pushed news items. It is kept so that onResume can unregister the previous
     * instance before registering a new one, and onDestroy can unregister it for good.
     */
    private BroadcastReceiver udpReceiver;

    /**
     * Value from RequestSigner.getTimestamp, parsed to long, at the last accepted refresh.
     * onRefresh compares against it to ignore swipes that come too soon after the last one.
     */
    long lastRefreshTime;

    /**
     * Colour for titles of items already read. It is resolved once in onCreateView so each row
     * bind does not look it up again.
     */
    private int readedColor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }// 销毁View

    @Override
    public void onDetach() {
        super.onDetach();

    }// 解除与context间的关联

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the activity active while the fragment is resumed. onPause clears the flag again.
        ThemeUtil.setActive(this.getActivity(), true);
        //接收推送广播
        try {
            // Resuming more than once would otherwise register a second receiver, and each push
            // would then be handled twice.
            if (udpReceiver != null) {
                this.getActivity().unregisterReceiver(udpReceiver);
            }
            udpReceiver = new UDP_BR();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.melberex.finance.broadcastreceiver.liveudp");//快讯
            this.getActivity().registerReceiver(udpReceiver, intentFilter);
        } catch (ClassCastException e) {
        }

        // Re-marks read items on each resume through the Handler, so items opened in the detail
        // screen show as read when the user comes back.
        handler.sendEmptyMessage(UPDATE_MARK_READ_NEWS);
    }

    @Override
    public void onPause() {
        super.onPause();
        ThemeUtil.setActive(this.getActivity(), false);
    }

    /**
     * 启动提醒服务
     */
    private void startLiveService() {
        Intent intent = new Intent(getActivity(), M1005LiveS.class);
        this.getActivity().startService(intent);
        MyApplication.tracker.showToast("init_m1005LiveService");
    }

    /**
     * 停止提醒服务
     */
    private void stopLiveService() {
        Intent intent = new Intent(getActivity(), M1005LiveS.class);
        this.getActivity().stopService(intent);
        MyApplication.tracker.showToast("kill_m1005LiveService");
    }

    /**
     * Reloads the stored read ids and sets impactScore to 1 on every listed item whose id appears
     * there. setTitleColor treats that value as "read". It does nothing when the adapter is
     * missing or the list is null or empty.
     */
    public synchronized void markReadNews() {
        if(this.adapter!=null&&newsList!=null&&newsList.size()>0){
            String readNewsData=this.prefs.getString("read_news_id", "");
            for(int i=0;i<this.newsList.size();i++){
                String newsid=this.newsList.get(i).getNewsId();
                // Both sides are wrapped in commas so only whole ids match. With stored ",12,345",
                // the test string is ",,12,345,". Id "34" looks for ",34," and fails, while "12"
                // finds ",12,".
                if(newsid!=null&&("," + readNewsData + ",").contains("," + newsid + ",")){
                    this.newsList.get(i).setImpactScore(1);
                }
            }
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The colour, the flag map and an empty list are created before any view work. The
        // adapter's getCount and getView read newsList as soon as the list view is set up.
        readedColor=getResources().getColor(R.color.text_color_readed);
        countryFlagMap= new CountryMap();
        newsList = new ArrayList<>();
        View view = inflater.inflate(R.layout.m1005_freshnews_f, container, false);
        this.inflater = LayoutInflater.from(this.getActivity());

        titleTv=(TextView)view.findViewById(R.id.title_tv);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(this.getResources().getColor(R.color.primary2));
        swipeRefresh.setEnabled(true);

        this.initListView(view);

        // Seeds the refresh throttle, so a swipe right after the first load falls inside the
        // 10-unit window and is ignored.
        lastRefreshTime = Long.parseLong(RequestSigner.getTimestamp(getActivity()));
        // lastId is still "0" here, so this is a full load that replaces the list.
        loadNews(lastId);

        // Holds the read-news id string under key "read_news_id". saveReadNews writes it and
        // markReadNews reads it.
        this.prefs = getActivity().getSharedPreferences("prefs_read_news", Context.MODE_MULTI_PROCESS);

        // Tapping the activity's title view scrolls the list back to the top.
        getActivity().findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newsListView.smoothScrollToPosition(0);
            }
        });

        // Stopping before starting restarts the live service each time the view is created, rather
        // than leaving an earlier instance running.
        stopLiveService();
        startLiveService();
        return view;
    }

    private void initListView(View view) {
        this.newsListView = (ListView) view.findViewById(R.id.newslistview);

        // The footer holds the "more" text and a progress bar. Loading, finish and fail states
        // switch between the two.
        View newsLoadMore = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.a0000_list_footer, null, false);
        moreText = (TextView) newsLoadMore.findViewById(R.id.newsmore);
        moreProgress = (ProgressBar) newsLoadMore.findViewById(R.id.newsmore_pb);
        moreProgress.setVisibility(View.GONE);

        // The footer comes after all data rows, so its click position equals newsList.size().
        // onItemClick relies on this to tell a footer tap from an item tap.
        newsListView.addFooterView(newsLoadMore);
        adapter = new NewsAdapter(getActivity());
        newsListView.setAdapter(adapter);

        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    if (FreshNewsf.this.newsList != null
                            && FreshNewsf.this.newsList.size() > 0) {
                        // A footer tap starts paging only when no load is in progress, meaning the
                        // progress bar is not visible. This avoids firing a second request for the
                        // same page.
                        if (FreshNewsf.this.newsList.size() == i
                                && moreProgress.getVisibility() != View.VISIBLE) {// clicked more news
                            // The last item's id becomes the paging cursor. The server is asked
                            // for items after it, and the results are appended.
                            lastId = FreshNewsf.this.newsList.get(FreshNewsf.this.newsList.size() - 1).getNewsId();
                            FreshNewsf.this.loadNews(FreshNewsf.this.lastId);
                        } else if (FreshNewsf.this.newsList.size() > i
                                && FreshNewsf.this.newsList.get(i).isValidNews()) {

                            // The id is saved through the Handler. The detail screen is opened
                            // straight away.
                            Message message = handler.obtainMessage();
                            message.what = SAVE_READ_NEWS;
                            message.obj = FreshNewsf.this.newsList.get(i).getNewsId();
                            handler.sendMessage(message);

                            FreshNews item = FreshNewsf.this.newsList.get(i);
                            // Items with an empty id are still saved as read above, but they do
                            // not open a detail screen.
                            if (!"".equals(item.getNewsId())) {// 判断新闻是否有效
                                FreshNewsf.this.openNewsDetail(item.getNewsId(), item
                                        .getNewsTitle(), item.getPublishTime(), "");
                            }
                        }
                    } else {//do reload
                        // With no data rows, position 0 can only be the footer. Tapping it there
                        // resets the cursor to "0" and reloads from the start.
                        if (i == 0) {
                            lastId = "0";
                            FreshNewsf.this.loadNews(lastId);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Opens the detail activity for a single item. Each extra is a one-element list, with position
     * "0" selecting it. The column is fixed to "NEWS_KUAI_XUN", and the entry argument is passed
     * under the "newsData_images" key.
     */
    public void openNewsDetail(String id, String title, String datetime, String entry) {

        ArrayList<String> data_ids = new ArrayList<>();
        data_ids.add(id);
        ArrayList<String> data_titles = new ArrayList<>();
        data_titles.add(title);
        ArrayList<String> data_times = new ArrayList<>();
        data_times.add(datetime);
        ArrayList<String> data_entry = new ArrayList<>();
        data_entry.add(entry);
        ArrayList<String> data_column = new ArrayList<>();
        data_column.add("NEWS_KUAI_XUN");

        // Setting the transition to (0, 0) right after startActivity turns off the enter and exit
        // animations.
        Intent intent = new Intent(getActivity(), NewsDetailViewFA.class);
        intent.putStringArrayListExtra("newsData_ids", data_ids);
        intent.putStringArrayListExtra("newsData_titles", data_titles);
        intent.putStringArrayListExtra("newsData_times", data_times);
        intent.putStringArrayListExtra("newsData_images", data_entry);
        intent.putStringArrayListExtra("newsData_columns", data_column);
        intent.putExtra("news_position", "0");
        intent.putExtra("oid", "1");
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Ends a full reload. It re-marks read items and redraws, and always stops the swipe spinner
     * even when the list or adapter is missing.
     */
    public synchronized void finishRefresh() {
        if (this.newsList != null && this.adapter != null) {
            this.markReadNews();
            this.adapter.notifyDataSetChanged();
        }

        swipeRefresh.setRefreshing(false);
    }

    /**
     * Paging cursor. "0" means load from the start and replace the list. Any other value is the id
     * of the last shown item, and its results are appended.
     */
    private String lastId = "0";

    public synchronized void refreshAdapter() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Without a network, the Handler's fail path stops the spinner and shows the failure text
        // in the footer.
        if (NetworkUtil.isNetworkAvailable(this.getActivity())) {
            // Throttle. If fewer than 10 units of the getTimestamp value have passed since the
            // last accepted refresh, the spinner is just stopped. For example, with a last refresh
            // at 1000 and now 1007, the difference of 7 is ignored, while 1010 reloads.
            if ((Long.parseLong(RequestSigner.getTimestamp(getActivity())) - lastRefreshTime) < 10) {
                swipeRefresh.setRefreshing(false);
            } else {
                // The time is taken only when a refresh is accepted, so ignored swipes do not
                // extend the window.
                lastRefreshTime = Long.parseLong(RequestSigner.getTimestamp(getActivity()));
                lastId = "0";
                loadNews(lastId);
            }
        } else {
            handler.sendEmptyMessage(LOAD_NEWS_FAIL);
        }
    }

    /**
     * Handles pushed news sent under the "onUDP_push" extra on the liveudp action. A payload
     * containing both "{" and "}" is parsed into one FreshNews and put at the top of the list.
     * Parse failures are swallowed and the push is dropped.
     */
    public class UDP_BR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String content = intent.getStringExtra("onUDP_push");
            MyApplication.tracker.showToast("===提送===" + content);
            // This is only a check for braces anywhere in the trimmed text, not a full JSON check.
            // Text without them is ignored.
            if (content.trim().indexOf("{") >= 0
                    && content.trim().indexOf("}") >= 0) {//如果是json格式
                FreshNews fn = null;
                FreshNewsParser newsParser = new FreshNewsParser();
                try {
                    fn = newsParser.parse(content.trim());
                } catch (Exception e) {
                }
                if (fn != null) {
                    // Pushed items are not passed through splitNewsFields or read marking. The
                    // redraw comes from the UPDATE_NEW_NEWS message.
                    FreshNewsf.this.newsList.add(0, fn);
                    FreshNewsf.this.handler.sendEmptyMessage(UPDATE_NEW_NEWS);
                }
            }
        }
    }

    /**
     * Adapter over the fragment's newsList. The footer row is not counted here, because ListView
     * adds it on top of getCount.
     */
    private class NewsAdapter extends BaseAdapter {
        public NewsAdapter(Context ctx) {
        }

        @Override
        public int getCount() {
            if (FreshNewsf.this.newsList == null) {
                return 0;
            } else {
                return FreshNewsf.this.newsList.size();
            }
        }

        public FreshNews getNewsItem(int position) {
            return FreshNewsf.this.newsList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getNewsItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one item row and reuses convertView when given one. Every field is set on every
         * bind, so values from a recycled row do not carry over. The exception is the level icon
         * when the level is outside 1 to 3.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null list is not checked here. getCount returns 0 for null, so ListView does not
            // ask for rows in that case.
            if (position < 0 || FreshNewsf.this.newsList.size() <= 0) {
                return null;
            }

            if (convertView == null) {
                convertView = FreshNewsf.this.inflater.inflate(R.layout.m1006_freshnew_item_rili, null);
            }
            TextView titleTextView = (TextView) ViewFinder.findViewCached(convertView, R.id.title_tv);
            TextView dateTextView = (TextView) ViewFinder.findViewCached(convertView, R.id.time_tv);
            TextView previous_tv = (TextView) ViewFinder.findViewCached(convertView, R.id.previous_tv);
            TextView forecase_tv = (TextView) ViewFinder.findViewCached(convertView, R.id.forecase_tv);
            TextView current_tv = (TextView) ViewFinder.findViewCached(convertView, R.id.current_tv);
            TextView impact_duo_tv = (TextView) ViewFinder.findViewCached(convertView, R.id.impact_duo_tv);
            TextView impact_kong_tv = (TextView) ViewFinder.findViewCached(convertView, R.id.impact_kong_tv);
            TextView impact_duo_tv_str = (TextView) ViewFinder.findViewCached(convertView, R.id.impact_duo_tv_str);
            TextView impact_kong_tv_str = (TextView) ViewFinder.findViewCached(convertView, R.id.impact_kong_tv_str);
            TextView impact_zhong_tv = (TextView) ViewFinder.findViewCached(convertView, R.id.impact_zhong_tv);
            TextView impact_jiaoxiao_tv = (TextView) ViewFinder.findViewCached(convertView, R.id.impact_jiaoxiao_tv);
            ImageView img_level = (ImageView) ViewFinder.findViewCached(convertView, R.id.img_level);
            ImageView img_3type = (ImageView) ViewFinder.findViewCached(convertView, R.id.img_3type);
            ImageView img_country = (ImageView) ViewFinder.findViewCached(convertView, R.id.img_country);
            LinearLayout layout_value = (LinearLayout) ViewFinder.findViewCached(convertView, R.id.layout_value);

            LinearLayout ll_detail = (LinearLayout) ViewFinder.findViewCached(convertView, R.id.ll_detail);

            View item_3type_header = ViewFinder.findViewCached(convertView, R.id.item_3type_header);
            View item_3type_footer = ViewFinder.findViewCached(convertView, R.id.item_3type_footer);

            // Hides the connector above the first row and below the last row. The timeline lines
            // then start and end at the list's edges while still taking up space.
            if (position == 0 && item_3type_header != null) {
                item_3type_header.setVisibility(View.INVISIBLE);
            } else {
                item_3type_header.setVisibility(View.VISIBLE);
            }
            if (position == getCount() - 1 && item_3type_footer != null) {
                item_3type_footer.setVisibility(View.INVISIBLE);
            } else {
                item_3type_footer.setVisibility(View.VISIBLE);
            }

            dateTextView.setText(this.stripTimePrefix(this.getNewsItem(position).getPublishTime()));

            previous_tv.setText(getString(R.string.m1005_previous) + this.getNewsItem(position).getPreviousValue());
            forecase_tv.setText(getString(R.string.m1005_forecase) + this.getNewsItem(position).getForecastValue());
            current_tv.setText(this.getNewsItem(position).getCurrentValue());
            // Passing -1 as impactScore means the current value is never drawn in the read colour,
            // only by importance.
            this.setTitleColor(current_tv, this.getNewsItem(position).getImportanceLevel(), -1);

            titleTextView.setText(getNewsItem(position).getNewsTitle());
            this.setDetailVisibility(ll_detail, this.getNewsItem(position).getNewsType());
            this.setTitleColor(titleTextView, this.getNewsItem(position).getImportanceLevel(), this.getNewsItem(position).getImpactScore());

            // The bullish and bearish values hide their label views along with them. The other two
            // impact fields have no label.
            this.setTextOrHide(impact_duo_tv, impact_duo_tv_str, this.getNewsItem(position).getImpactDuo());
            this.setTextOrHide(impact_kong_tv, impact_kong_tv_str, this.getNewsItem(position).getImpactKong());
            this.setTextOrHide(impact_zhong_tv, null, this.getNewsItem(position).getImpactZhong());
            this.setTextOrHide(impact_jiaoxiao_tv, null, this.getNewsItem(position).getImpactJiaoxiao());

            this.setLevelIcon(img_level, layout_value, this.getNewsItem(position).getImportanceLevel(), this.getNewsItem(position).getNewsType());
            this.setTypeBackground(img_3type, this.getNewsItem(position).getImportanceLevel(), this.getNewsItem(position).getNewsType());
            this.setFlagImage(img_country, this.getNewsItem(position).getCountry());
            return convertView;
        }

        /**
         * The importance colour is set first, and the read colour can override it. For example,
         * level 3 and score 1 gives readedColor, level 3 and score 0 gives dark red, and level 2
         * gives the normal title colour.
         */
        private void setTitleColor(TextView tvView, int importlevel, int impactScore) {
            if (importlevel > 2) {
                tvView.setTextColor(getResources().getColor(R.color.text_color_red_dark));
            } else {
                tvView.setTextColor(getResources().getColor(R.color.item_title_color));
            }
            if (impactScore == 1) {
                tvView.setTextColor(readedColor);
            }
        }

        /**
         * The country string is mapped through getReverseNames to a key, and the key through
         * getFlagIds to a drawable. The flag is hidden when the first lookup fails or the country
         * is "0". The default flag is used when only the second lookup fails.
         */
        private void setFlagImage(ImageView country_img, String country) {
            if (countryFlagMap.getReverseNames().get(country) == null || "0".equals(country)) {
                country_img.setVisibility(View.GONE);
            } else {
                country_img.setVisibility(View.VISIBLE);
                if (countryFlagMap.getFlagIds().get(countryFlagMap.getReverseNames().get(country)) != null) {
                    country_img.setImageResource(countryFlagMap.getFlagIds().get(countryFlagMap.getReverseNames().get(country)));
                } else {
                    country_img.setImageResource(R.drawable.flag_default);
                }
            }
        }

        /**
         * Keeps only the text after the first space, for example "X 08:30:00" becomes "08:30:00".
         * Text with no space, or empty text, is returned unchanged. A null value would fail on
         * split.
         */
        private String stripTimePrefix(String datetime) {
            if (!"".equals(datetime)) {
                String[] arr = datetime.split(" ");
                if (arr.length > 1) {
                    datetime = arr[1];
                }
            }
            return datetime;
        }

        /**
         * The level icon and the value block show only for type "118". The icon drawable is still
         * chosen for levels 1 to 3 even while hidden.
         */
        private void setLevelIcon(ImageView levelimg, LinearLayout layout_value, int importlevel, String newsType) {
            if (!newsType.equals("118")) {
                levelimg.setVisibility(View.GONE);
                layout_value.setVisibility(View.GONE);
            } else {
                levelimg.setVisibility(View.VISIBLE);
                layout_value.setVisibility(View.VISIBLE);
            }

            if (importlevel == 1) {
                levelimg.setBackgroundResource(R.drawable.m1005_l1);
            } else if (importlevel == 2) {
                levelimg.setBackgroundResource(R.drawable.m1005_l2);
            } else if (importlevel == 3) {
                levelimg.setBackgroundResource(R.drawable.m1005_l3);
            }
        }

        /**
         * Picks the type badge from the type ("118", "119" or any other). The "_a" variant is used
         * when the importance level is above 2, otherwise the "_b" variant.
         */
        private void setTypeBackground(ImageView img_3type, int importlevel, String newsType) {
            if (newsType.equals("118")) {
                if (importlevel > 2) {
                    img_3type.setBackgroundResource(R.drawable.m1005_img_118_a);
                } else {
                    img_3type.setBackgroundResource(R.drawable.m1005_img_118_b);
                }
            } else if (newsType.equals("119")) {
                if (importlevel > 2) {
                    img_3type.setBackgroundResource(R.drawable.m1005_img_119_a);
                } else {
                    img_3type.setBackgroundResource(R.drawable.m1005_img_119_b);
                }
            } else {
                if (importlevel > 2) {
                    img_3type.setBackgroundResource(R.drawable.m1005_img_other_a);
                } else {
                    img_3type.setBackgroundResource(R.drawable.m1005_img_other_b);
                }
            }
        }

        /**
         * The detail block holding the impact fields is shown only for types other than "118" and
         * "119".
         */
        private void setDetailVisibility(LinearLayout ll_detail, String newsType) {
            if (newsType.equals("118") || newsType.equals("119")) {
                ll_detail.setVisibility(View.GONE);
            } else {
                ll_detail.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the value, and its label if given, when the value is empty or null. Otherwise it
         * shows both and sets the text.
         */
        private void setTextOrHide(TextView tv_holder, TextView label_holder, String value) {
            if ("".equals(value) || value == null) {
                tv_holder.setVisibility(View.GONE);
                if (label_holder != null) {
                    label_holder.setVisibility(View.GONE);
                }
            } else {
                tv_holder.setVisibility(View.VISIBLE);
                if (label_holder != null) {
                    label_holder.setVisibility(View.VISIBLE);
                }
                tv_holder.setText(value);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Message codes for the Handler below. Only their distinctness matters.
     */
    private static final int UPDATE_NEW_NEWS = 928;
    private static final int LOAD_NEWS_FINISH = 894;
    private static final int LOAD_MORE_FINISH = 895;
    private static final int SAVE_READ_NEWS = 931;//保存已阅读的新闻id到shareprefrence
    private static final int UPDATE_MARK_READ_NEWS = 932;//标记已阅读新闻
    private static final int LOAD_NEWS_FAIL = 899;
    private SharedPreferences prefs;

    /**
     * Splits each item's newsAnal on "|" into the bullish, bearish and neutral impact fields.
     * Items with a null or empty analysis are left as they are.
     */
    public synchronized void splitNewsFields() {
        if (newsList != null) {
            for (int i = 0; i < newsList.size(); i++) {
                FreshNews newsitem = newsList.get(i);
                if (newsitem.getNewsAnal() == null || "".equals(newsitem.getNewsAnal())) {

                } else {
                    // The exact value "||" counts as "minor impact". Only the jiaoxiao field is
                    // set, and the other three fields keep whatever they held.
                    if ("||".equals(newsitem.getNewsAnal())) {
                        newsitem.setImpactJiaoxiao("影响较小");
                    } else {
                        // The limit -1 keeps trailing empty parts, so "a||" gives ["a", "", ""]
                        // and all three indexes exist. For example, "up|down|flat" gives duo "up",
                        // kong "down" and zhong "flat". A value with fewer than two "|" would have
                        // too few parts for analArr[2].
                        String[] analArr = newsitem.getNewsAnal().split("\\|", -1);
                        newsitem.setImpactDuo(analArr[0]);
                        newsitem.setImpactKong(analArr[1]);
                        newsitem.setImpactZhong(analArr[2]);
                        newsitem.setImpactJiaoxiao("");
                    }
                }
            }
        }
    }

    /**
     * Created on the thread that builds the fragment. It runs footer state changes, saving read
     * ids and read marking in message order on that thread's looper.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case UPDATE_NEW_NEWS:
                    if (ThemeUtil.isCustomTheme(FreshNewsf.this.getActivity())) {
                    }

                    FreshNewsf.this.refreshAdapter();
                    break;
                // An empty full load shows the footer text without changing it.
                case LOAD_NEWS_FINISH:
                    moreText.setVisibility(View.VISIBLE);
                    moreProgress.setVisibility(View.GONE);
                    break;
                // A non-empty full load resets the footer to its "load more" text. isAdded guards
                // getResources after the fragment is detached.
                case LOAD_MORE_FINISH:
                    moreText.setVisibility(View.VISIBLE);
                    moreProgress.setVisibility(View.GONE);
                    if (isAdded()) {
                        moreText.setText(FreshNewsf.this.getResources().getString(R.string.loading_more));
                    }
                    break;
                // This is the shared failure path for no network and for API errors. It stops the
                // spinner and shows the failure text in the footer.
                case LOAD_NEWS_FAIL:
                    swipeRefresh.setRefreshing(false);
                    moreText.setVisibility(View.VISIBLE);
                    moreProgress.setVisibility(View.GONE);
                    if (isAdded()) {
                        moreText.setText(getResources().getString(R.string.loading_fail2));
                    }
                    break;
                case SAVE_READ_NEWS:
                    saveReadNews((String) msg.obj);
                    break;
                case UPDATE_MARK_READ_NEWS:
                    markReadNews();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Appends newsId to the stored comma-joined string if it is not already there, using the same
     * comma-wrapped test as markReadNews. For example, "" becomes ",12", then ",12,34". The
     * leading comma is harmless, because the wrapped match only adds another one. commit writes
     * the change synchronously.
     */
    public void saveReadNews(String newsId) {
        if (newsId != null && this.newsList != null) {
            String readdata = this.prefs.getString("read_news_id", "");
            if (!("," + readdata + ",").contains("," + newsId + ",")) {
                StringBuilder sb = new StringBuilder();
                sb.append(readdata).append(",").append(newsId);
                //保存数据
                this.prefs.edit().putString("read_news_id", sb.toString()).commit();
            }
        }
    }

    /**
     * Starts one API page request and switches the footer to the progress bar. The result goes to
     * handleNewsList and errors go to LOAD_NEWS_FAIL. Without a network, it only posts the
     * failure.
     */
    @SuppressLint("NewApi")
    private synchronized void loadNews(String lastid) {//lastid:最后id
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            moreText.setVisibility(View.GONE);
            moreProgress.setVisibility(View.VISIBLE);

            MyApplication.tracker.showToast("doTask");

            String unix_time=RequestSigner.getTimestamp(getActivity());
            // The request is signed over the cursor joined with the timestamp, for example lastid
            // "0" and time "1000" sign "01000". The same unix_time is sent alongside the
            // signature.
            String sign = RequestSigner.sign(lastid + unix_time);

            RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext()).getLiveList("YOUR_API_KEY",
            lastid, unix_time, sign), new Subscriber(){

                @Override
                public void onNext(Object o) {
                    handleNewsList((ArrayList<FreshNews>) o);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    handler.sendEmptyMessage(LOAD_NEWS_FAIL);
                }

                public void handleNewsList(ArrayList<FreshNews> news) {
                    // A cursor of "0" replaces the list with the server's page. Clearing the old
                    // list first empties it even if some other code still holds a reference to it.
                    if ("0".equals(lastid)) {
                        if (newsList != null) {
                            newsList.clear();
                        }
                        newsList = news;
                        // A non-empty page gets its analysis fields split and the "load more"
                        // footer. An empty page only restores the footer.
                        if (newsList != null && newsList.size() > 0) {
                            handler.sendEmptyMessage(LOAD_MORE_FINISH);
                            splitNewsFields();
                        } else {
                            handler.sendEmptyMessage(LOAD_NEWS_FINISH);
                        }
                        finishRefresh();
                    } else if (newsList != null && newsList.size() > 0) {
                        newsList.addAll(news);
                        splitNewsFields();
                        moreText.setVisibility(View.VISIBLE);
                        moreProgress.setVisibility(View.GONE);
                        if (adapter != null) {
                            markReadNews();
                        }
                    }
                }
            });
        } else {
            handler.sendEmptyMessage(LOAD_NEWS_FAIL);
        }
    }

    /**
     * Unregisters the push receiver and stops the live service that onCreateView started, before
     * the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (udpReceiver != null) {
            this.getActivity().unregisterReceiver(udpReceiver);
            udpReceiver = null;
        }
        this.stopLiveService();
        super.onDestroy();
    }

}
