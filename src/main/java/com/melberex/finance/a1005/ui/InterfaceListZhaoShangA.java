/*
 * Shows a paged list of news for one fixed channel, fetched through a signed API call and drawn by
 * an inner adapter that reads newsList directly. onCreate and pull-to-refresh load with the page
 * key "0". Scrolling to the end, or tapping the footer, asks for the next page using the last
 * item's nid, and each response is added to newsList. A footer view and a reload overlay show the
 * loading, failure and empty states. Ids of opened items are stored in shared preferences and
 * applied as a read state that changes the title colour. onResume reloads once the interval given
 * by the server has passed.
 */
package com.melberex.finance.a1005.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.UrlOpener;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.a1005.model.OTCNewsResponse;
import com.melberex.finance.a1005.model.OTCNewsResponse.News;
import com.melberex.finance.m1010.image.NewsUrlBuilder;

import java.util.List;

import rx.Subscriber;

public class InterfaceListZhaoShangA extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    private TextView titleView;
    private NewsAdapter adapter;
    private ListView listView;
    /**
     * Backing list shared with the adapter. It is null until the first successful response and is
     * later cleared or appended to.
     */
    private List<News> newsList;
    /**
     * Item count cached after each response. The adapter reports it as its count, so the footer
     * sits at this adapter position.
     */
    private int newsCount;
    /**
     * Adapter position of the last visible row, updated on every scroll callback. When the footer
     * is on screen it equals newsCount.
     */
    private int lastVisiblePos;
    private int readedColor;
    private SharedPreferences readPrefs;

    /**
     * Channel sent with every request and passed on to the detail screen.
     */
    private String channelId = "OB08";
    private int[] layoutIds = {R.layout.activity_interface_top, R.layout.m1010_newslistitems,
            R.layout.m1010_newslistitem_header};

    private View footerView;
    private TextView moreView;
    private ProgressBar moreProgress;
    private RelativeLayout reloadLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Reload interval taken from the last response. It stays -1 until one arrives, which keeps
     * isRefreshDue false.
     */
    private int refreshInterval = -1;
    /**
     * Value of RequestSigner.getCurrentTime at the last successful response. It stays -1 until then.
     */
    private int lastRefreshTime = -1;
    /**
     * True while a news request is running.
     */
    private boolean isLoading;

    @Override
    public void onRefresh() {
        // hideFooter removes the footer view from the list and updates the reload overlay.
        if (moreView != null){
            hideFooter();
        }
        // Clearing first drops the adapter count to zero at once, so old rows are not shown while
        // the first page loads.
        if (hasNews()&&adapter != null) {
            newsList.clear();
            adapter.notifyDataSetChanged();
        }
        // The old footer was removed above, so a fresh one is added
        initFooter();
        // Page key "0" asks for the first page; onNext clears newsList again for this key before
        // merging.
        loadNews(channelId, "0");
    }

    // True once the server-given refresh interval has passed since the last load
    private boolean isRefreshDue() {
        // With lastRefreshTime 1000, refreshInterval 600 and a current time of 1601, 1601 - 1000 -
        // 600 = 1 > 0, so a reload is due; at 1600 it is not.
        return refreshInterval > 0 && lastRefreshTime > 0
                && (RequestSigner.getCurrentTime(this) - lastRefreshTime - refreshInterval) > 0;
    }

    private boolean hasNews() {
        return newsList != null && newsList.size() > 0;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interface_list_zxk);
        readedColor = getResources().getColor(R.color.text_color_readed);
        readPrefs = getSharedPreferences("prefs_read_news", MODE_PRIVATE);
        bindViews();
        initReloadLayout();
        initFooter();
        setupListeners();
        loadNews(channelId, "0");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when items were loaded before. Read states are reapplied on every resume,
        // so items opened in the detail screen show as read on return.
        if(hasNews() && isRefreshDue()){
            onRefresh();
        }
        applyReadStates();
    }

    private void bindViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.otcitemred));
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("\u62db\u5546");
        listView = (ListView) findViewById(R.id.newslistview);
    }

    private void initReloadLayout() {
        reloadLayout = (RelativeLayout) findViewById(R.id.reload_re);
        reloadLayout.setVisibility(View.GONE);
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadLayout.setVisibility(View.GONE);
                onRefresh();
            }
        });
    }

    private void updateReloadVisibility() {
        // The overlay is visible only while there are no items to show.
        if (hasNews()) {
            reloadLayout.setVisibility(View.GONE);
        } else {
            reloadLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initFooter() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. A new footer is built on each call because hideFooter removes
        // the old one from the list.
        footerView = inflater.inflate(R.layout.a1005_home_footer, null, false);
        moreView = (TextView) footerView.findViewById(R.id.newsmore);
        moreProgress = (ProgressBar) footerView.findViewById(R.id.newsmore_pb);
        moreProgress.setVisibility(View.GONE);
        // Hidden until a response arrives, when handleNewsResponse makes it visible.
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
    }

    private void setupListeners() {
        adapter = new NewsAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops with the last adapter row, the footer, in view.
                // getCount includes the footer, so a count above 1 means at least one news row
                // exists.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getCount() > 1
                        && view.getLastVisiblePosition() == view
                        .getCount() - 1) {
                    // With 20 items the footer is at position 20, so lastVisiblePos is 20 and the
                    // next page is keyed by the nid of item 19.
                    loadNews(channelId, newsList.get(lastVisiblePos - 1).getNid());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lastVisiblePos = firstVisibleItem + visibleItemCount - 1;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With no items the only row is the footer, so a tap reloads from the first page.
                if (newsList == null || newsList.size() <= 0) {
                    onRefresh();
                } else if (position == newsCount) {
                    loadNews(channelId,
                            newsList.get(newsCount-1).getNid());
                } else {
                    // Items with nid "0" and a url open as a web page. All other items are marked
                    // read and open in the news detail screen.
                    if (newsList.get(position).getNid().equals("0")
                            && newsList.get(position).getUrl() != null) {
                        UrlOpener.openLinkWithEvent(getContext(),
                                newsList.get(position).getKey(),
                                newsList.get(position).getUrl(),
                                newsList.get(position).getTitle());
                    } else {
                        saveReadId(newsList.get(position).getNid());
                        NavHelper.openNewsDetail(InterfaceListZhaoShangA.this,
                                newsList.get(position).getNid(),
                                newsList.get(position).getTitle(),
                                newsList.get(position).getPublish(),
                                newsList.get(position).getPicture(),
                                newsList.get(position).getOid(),
                                channelId);
                    }
                }

            }
        });
    }

    // Read ids are kept as one comma-separated string
    public void saveReadId(String _nid) {
        if (adapter != null && newsList != null) {
            String ids = readPrefs.getString("read_news_id", "");
            // Ids are stored with a leading comma. The contains check skips an id already found in
            // the string, and commit writes at once.
            if (!(ids + ",").contains("," + _nid + ",")) {
                ids += "," + _nid;
                readPrefs.edit().putString("read_news_id", ids).commit();
            }
        }
    }

    public synchronized void applyReadStates() {
        if (adapter != null && newsList != null && newsList.size() > 0) {
            String ids = readPrefs.getString("read_news_id", "");
            for (int i = 0; i < newsList.size(); i++) {
                // Whole-id match against the stored string. Matching items get read state 1,
                // which applyTitleColor draws in readedColor.
                if ((ids + ",").contains("," + newsList.get(i).getNid() + ",")) {
                    newsList.get(i).setReadState(1);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showFooterLoading() {
        // While a request is in flight the footer shows the spinner instead of its text.
        moreView.setVisibility(View.GONE);
        moreProgress.setVisibility(View.VISIBLE);
    }

    private void showFooterMessage(String message) {
        // Also stops the pull-to-refresh indicator. Nothing changes when swipeRefresh was never
        // bound.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            moreView.setText(message);
            moreView.setVisibility(View.VISIBLE);
            moreProgress.setVisibility(View.GONE);
        }
    }

    private void hideFooter() {
        if (swipeRefresh != null) {
            // Once the footer is removed, a later load needs initFooter again, as onRefresh does.
            listView.removeFooterView(footerView);
            updateReloadVisibility();
        }
    }

    private void loadNews(final String channel, final String nid) {
        if (isLoading && !nid.equals("0"))
            return;
        // When offline and items exist, the footer shows a fixed text. With no items, the footer
        // is removed and the reload overlay appears.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            if (newsList != null)
                showFooterMessage("\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5\uff01");
            else
                hideFooter();
            return;
        }
        showFooterLoading();
        // The pull indicator stops as soon as a request starts; the footer spinner shows progress
        // instead.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        String currentTimestamp = RequestSigner.getTimestamp(this);
        // The signature input is channel, page key and timestamp joined in that order. The same
        // timestamp is sent alongside it.
        String signStr = RequestSigner.sign(channel + nid + currentTimestamp);
        isLoading = true;

        RxUtils.subscribeTo(ApiClient.getInstance()
                .getApiService(getContext())
                .getOtcNews("YOUR_APP_KEY",
                        channel, nid, currentTimestamp, signStr), new Subscriber() {

            @Override
            public void onCompleted() {
                isLoading = false;
            }

            @Override
            public void onError(Throwable throwable) {
                isLoading = false;
                swipeRefresh.setRefreshing(false);
                if (newsList != null)
                    showFooterMessage("\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5\uff01");
                else
                    hideFooter();
            }

            @Override
            public void onNext(Object o) {
                OTCNewsResponse response = (OTCNewsResponse) o;
                // A first-page response replaces the list rather than extending it, so a refresh
                // does not repeat items.
                if (nid.equals("0") && newsList != null)
                    newsList.clear();
                handleNewsResponse(response);
            }
        });
    }

    private void handleNewsResponse(OTCNewsResponse response) {
        // On a null response or a non-zero code, the footer shows empty text (or, with no items,
        // the reload overlay appears) and the list, interval and count stay as they were.
        if (response == null || response.code != 0) {
            if (hasNews())
                showFooterMessage("");
            else
                hideFooter();
            return;
        }
        if (TextUtils.isEmpty("" + response.refresh))
            refreshInterval = 10 * 60;
        else
            refreshInterval = response.refresh;
        // Stamp read by isRefreshDue.
        lastRefreshTime = RequestSigner.getCurrentTime(this);
        // An empty page removes the footer. If the list is also empty, the reload overlay appears.
        if (response.getList().size() == 0) {
            hideFooter();
        } else {
            for (int i = 0; i < response.getList().size(); i++) {
                // Every received item gets oid "2", which is later passed to the detail screen.
                response.getList().get(i).setOid("2");
            }
            showFooterMessage("\u52a0\u8f7d\u66f4\u591a...");
        }
        // Appends when items already exist. Otherwise the response's own list becomes the backing
        // list.
        if (newsList != null && newsList.size() > 0) {
            newsList.addAll(response.getList());
        } else
            newsList = response.getList();
        newsCount = newsList.size();
        // applyReadStates also notifies the adapter when the list is not empty.
        applyReadStates();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }
        footerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        MainA.handleBackPressed();
    }

    private boolean isTopChannel() {
        return channelId.equals("OTCB_N_TOP");
    }

    private class NewsAdapter extends BaseAdapter {
        @Override
        public int getItemViewType(int position) {
            // Row 0 is type 0, row 1 of the "OTCB_N_TOP" channel is type 2, and all other rows are
            // type 1.
            if (position == 0) {
                return 0;
            } else if (isTopChannel() && position == 1) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public int getCount() {
            // The footer is not counted here; ListView places it after these rows, at position
            // newsCount.
            return hasNews() ? newsCount : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null; all callers read newsList by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void applyTitleColor(TextView titleView, int state, int type) {
            // Read items use readedColor. Type 2 overrides either colour with activity_bg.
            if (state == 1) {
                titleView.setTextColor(readedColor);
            } else {
                titleView.setTextColor(getResources().getColor(R.color.item_title_color));
            }
            if (type == 2) {
                titleView.setTextColor(getResources().getColor(R.color.activity_bg));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; ViewHolder.get looks up the child views within them.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        InterfaceListZhaoShangA.this).inflate(
                        R.layout.m1010_newslistitems, null);
            }
            TextView head = (TextView) ViewFinder.findViewCached(convertView,
                            R.id.newsHead);
            TextView time = (TextView) ViewFinder.findViewCached(convertView,
                            R.id.newsTime);
            ImageView newsImage = (ImageView) ViewFinder.findViewCached(
                    convertView, R.id.newsImage);
            TextView newsCountTextView = (TextView) ViewFinder.findViewCached(
                    convertView, R.id.newsCount);
            newsCountTextView.setText(newsList.get(position).getViewnum() + " \u6d4f\u89c8");
            head.setText(newsList.get(position).getTitle());
            applyTitleColor(head, newsList.get(position).getReadState(),1);
            // Items with nid "0" show their flag text instead of a formatted publish time.
            if (newsList.get(position).getNid().equals("0")) {
                time.setText(newsList.get(position).getFlag());
            } else {
                time.setText(RequestSigner.formatTime(newsList.get(position).getPublish()));
            }

            // The image is hidden when the picture is null or empty, so a recycled row does not
            // keep a previous row's image visible.
            if (newsList.get(position).getPicture() != null && !newsList.get(position).getPicture().equals("")) {
                NewsUrlBuilder.loadImage(InterfaceListZhaoShangA.this, newsList.get(position).getPicture(),
                        newsImage, R.drawable.newslist_img_default_small);
                newsImage.setVisibility(View.VISIBLE);
            } else {
                newsImage.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
