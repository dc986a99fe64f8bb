/*
 * Shows one fixed channel's news as a paged ListView, with pull-to-refresh, a load-more footer and
 * a reload panel for an empty list. loadNews sends a signed request that uses the last item's nid
 * as its cursor, or "0" for the first page. handleResponse then appends to or replaces newsItems,
 * updates listSize, applies the read state and sets the footer text. Read ids persist in
 * SharedPreferences as one comma-joined string; markRead extends it, and applyReadState checks it
 * after each load and on resume. A refresh interval from the server lets onResume refresh again
 * once enough time has passed, and Back and the home arrow both return to the main home tab.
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
import com.melberex.finance.m1010.image.NewsUrlBuilder;

import java.util.List;

import rx.Subscriber;

public class InterfaceListRenCaiA extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView newsList;
    /**
     * The count the adapter reports while newsItems is non-empty; it is set only in handleResponse
     * and is also compared with the click position to detect the footer row.
     */
    private int listSize;
    private List<OTCNewsResponse.News> newsItems;
    private NewsAdapter newsAdapter;
    private ProgressBar moreProgress;
    private TextView moreText;
    private TextView titleView;
    private SwipeRefreshLayout refreshLayout;

    private RelativeLayout reloadLayout;

    private  int[] itemLayouts = new int[]{
            R.layout.activity_interface_top,
            R.layout.m1010_newslistitems,
            R.layout.m1010_newslistitem_header };

    private View footerView;
    /**
     * Updated on every scroll; at the bottom it equals the footer's position, so lastVisiblePos -
     * 1 is the last news item.
     */
    private int lastVisiblePos;
    /**
     * True while a request is in flight; it blocks further page loads but not a "0" reload, and it
     * is cleared in onError and onNext.
     */
    private boolean loadingMore;

    /**
     * Sent with every request and included in the signed string.
     */
    private final String channelId = "OB90";

    /**
     * Interval from the last successful response, compared in shouldAutoRefresh in the same units
     * as RequestSigner.getCurrentTime.
     */
    private int refreshInterval = -1;

    /**
     * Time of the last successful response; -1 until one arrives, which keeps shouldAutoRefresh
     * false.
     */
    private int lastRefreshTime = -1;

    //读(更改文字颜色)
    private int readColor;
    //存放所有已读的新闻id
    private SharedPreferences readPrefs;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_interface_list_zxk);
        readColor = getResources().getColor(R.color.text_color_readed);
        readPrefs = getSharedPreferences("prefs_read_news", Context.MODE_PRIVATE);
        // Order matters: addFooter needs newsList from initViews, and the footer is attached
        // before setupListeners sets the adapter.
        initViews();
        initReload();
        addFooter();
        setupListeners();
        loadNews(this.channelId, "0");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto-refresh happens only when items exist and the interval has passed; read state is
        // applied either way, so items opened in the detail screen show as read on return.
        if (hasItems() && shouldAutoRefresh()) {
            onRefresh();
        }
        applyReadState();
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.otcitemred));
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("人才");
        newsList = (ListView) findViewById(R.id.newslistview);
    }

    private void initReload() {
        reloadLayout = (RelativeLayout) findViewById(R.id.reload_re);
        reloadLayout.setVisibility(View.GONE);
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadLayout.setVisibility(View.GONE);
                // Runs a full refresh, as a pull gesture would.
                onRefresh();
            }
        });
    }

    private void updateReloadVisibility() {
        // The reload panel shows only while the list has no items, giving an empty list a
        // tap-to-retry target.
        if (hasItems()) {
            reloadLayout.setVisibility(View.GONE);
        } else {
            reloadLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates a new footer on each call; onRefresh removes the previous one through hideFooter
     * first, so footerView, moreText and moreProgress point at the attached footer.
     */
    private void addFooter() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.a1005_home_footer, null, false);
        moreText = (TextView) footerView.findViewById(R.id.newsmore);
        moreProgress = (ProgressBar) footerView.findViewById(R.id.newsmore_pb);
        moreProgress.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        newsList.addFooterView(footerView);
    }

    private void setupListeners() {
        newsAdapter = new NewsAdapter();
        newsList.setAdapter(newsAdapter);
        newsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page when scrolling stops with the footer as the last visible
                // row. Example: 20 items plus the footer give a count of 21, so loading starts
                // when the last visible position is 20, and lastVisiblePos - 1 = 19 picks the last
                // item's nid as the cursor.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getCount() > 1 && view.getLastVisiblePosition() == view.getCount() - 1) {
                    InterfaceListRenCaiA.this.loadNews(channelId,
                            InterfaceListRenCaiA.this.newsItems.get(InterfaceListRenCaiA.this.lastVisiblePos - 1).getNid());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: first visible 12 with 9 rows visible gives 20.
                InterfaceListRenCaiA.this.lastVisiblePos = firstVisibleItem + visibleItemCount - 1;
            }
        });
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // With an empty list, any tap, including one on the footer, triggers a full
                // refresh.
                if (InterfaceListRenCaiA.this.newsItems == null || InterfaceListRenCaiA.this.newsItems.size() <= 0) {
                    InterfaceListRenCaiA.this.onRefresh();
                } else if (position == InterfaceListRenCaiA.this.listSize) {
                    InterfaceListRenCaiA.this.loadNews(channelId,
                            InterfaceListRenCaiA.this.newsItems.get(InterfaceListRenCaiA.this.listSize - 1).getNid());
                } else {
                    // Items with nid "0" and a url open that link; all others are marked read and
                    // open the news detail with this channel.
                    if (InterfaceListRenCaiA.this.newsItems.get(position).getNid().equals("0")
                            && InterfaceListRenCaiA.this.newsItems.get(position).getUrl() != null) {
                        UrlOpener.openLinkWithEvent(InterfaceListRenCaiA.this.getActivityContext(), InterfaceListRenCaiA.this.newsItems.get(position).getKey(), InterfaceListRenCaiA.this.newsItems.get(position).getUrl(), InterfaceListRenCaiA.this.newsItems.get(position).getTitle());
                    } else {
                        //记录已读
                        InterfaceListRenCaiA.this.markRead(InterfaceListRenCaiA.this.newsItems.get(position).getNid());
                        NavHelper.openNewsDetail(InterfaceListRenCaiA.this, InterfaceListRenCaiA.this.newsItems.get(position).getNid(),
                                InterfaceListRenCaiA.this.newsItems.get(position).getTitle(), InterfaceListRenCaiA.this.newsItems.get(position).getPublish(),
                                InterfaceListRenCaiA.this.newsItems.get(position).getPicture(), InterfaceListRenCaiA.this.newsItems.get(position).getOid(), channelId);
                    }
                }
            }
        });
    }

    /**
     * 页面新闻的文字在点击后改变颜色并记录nid以记住已读type
     *
     * @param nid newsID
     */
    public void markRead(String nid) {
        if (newsAdapter != null && newsItems != null) {
            String readIds = readPrefs.getString("read_news_id", "");
            // Ids are kept as one comma-joined string and matched as whole comma-separated ids.
            if (!("," + readIds + ",").contains("," + nid + ",")) {
                // With an empty store the result starts with a comma: "" and 7 give ",7", then
                // ",7,12". The commas wrapped around it in the check make the leading one harmless
                // and keep "1" from matching "12".
                String updatedIds = readIds + "," + nid;
                // commit writes synchronously, so the id is stored before the detail screen opens.
                readPrefs.edit().putString("read_news_id", updatedIds).commit();
            }
        }
    }

    /**
     * 应用已读条目
     */
    public synchronized void applyReadState() {
        // Only sets readState to 1, never back to 0, then redraws the list.
        if (newsAdapter != null && newsItems != null && newsItems.size() > 0) {
            String readIds = readPrefs.getString("read_news_id", "");
            for (int i = 0; i < newsItems.size(); i++) {
                if (("," + readIds + ",").contains("," + newsItems.get(i).getNid() + ",")) {
                    newsItems.get(i).setReadState(1);
                }
            }
            newsAdapter.notifyDataSetChanged();
        }
    }


    // 按下topbar的左箭头
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow does not finish this activity; it calls MainA.resetToHomeTab, as
                // onBackPressed does.
                MainA.resetToHomeTab();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 显示加载中
     */
    private void showFooterLoading() {
        moreText.setVisibility(View.GONE);
        moreProgress.setVisibility(View.VISIBLE);
    }

    /**
     * 显示底部提示文字
     */
    private void showFooterMessage(String hint) {
        // Skipped while refreshLayout is null; otherwise the hint replaces the spinner and the
        // reload panel is updated for the current item count.
        if (refreshLayout != null) {
            moreText.setText(hint);
            moreText.setVisibility(View.VISIBLE);
            moreProgress.setVisibility(View.GONE);
            updateReloadVisibility();
        }
    }

    /**
     * 移除footerView
     */
    private void hideFooter() {
        // Detaches the footer instead of hiding it; only the addFooter call in onRefresh attaches
        // a new one, so after an empty page no footer tap or scroll can start a load until a
        // refresh.
        if (refreshLayout != null) {
            newsList.removeFooterView(footerView);
            updateReloadVisibility();
        }
    }

    /**
     * 加载新闻数据，nid为"0"时重新加载第一页
     */
    private void loadNews(String channelId, final String nid) {
        // Page loads (nid other than "0") are dropped while a request is in flight; a "0" reload
        // always proceeds.
        if (loadingMore && !nid.equals("0")) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(getActivityContext())) {
            // Offline with data already loaded, the footer shows a retry text; otherwise the
            // footer is removed and updateReloadVisibility shows the reload panel.
            if (newsItems != null) {
                showFooterMessage("加载失败，点击重试！");
            } else {
                hideFooter();
            }
        } else {
            showFooterLoading();
            loadingMore = true;
            if (refreshLayout != null) {
                // The swipe spinner stops at once, and the footer spinner shows progress instead.
                refreshLayout.setRefreshing(false);
            }
            String serverTime = RequestSigner.getTimestamp(this);
            // The signature covers the channel, cursor and timestamp joined, e.g. "OB90" + "0" +
            // time for the first page.
            String sign = RequestSigner.sign(channelId + nid + serverTime);
            RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getActivityContext()).getOtcNews("YOUR_API_KEY", channelId, nid, serverTime, sign), new Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    // Clears the in-flight flag so the next scroll or tap can retry.
                    InterfaceListRenCaiA.this.loadingMore = false;
                    InterfaceListRenCaiA.this.refreshLayout.setRefreshing(false);
                    if (InterfaceListRenCaiA.this.newsItems != null) {
                        InterfaceListRenCaiA.this.showFooterMessage("加载失败，点击重试！");
                    } else {
                        InterfaceListRenCaiA.this.hideFooter();
                    }
                }

                @Override
                public void onNext(Object response) {
                    InterfaceListRenCaiA.this.loadingMore = false;
                    OTCNewsResponse oTCNewsResponse = (OTCNewsResponse) response;
                    // A "0" reload clears the old items only when the response arrives;
                    // handleResponse then adopts the new list.
                    if (nid.equals("0") && InterfaceListRenCaiA.this.newsItems != null) {
                        InterfaceListRenCaiA.this.newsItems.clear();
                    }
                    InterfaceListRenCaiA.this.handleResponse(oTCNewsResponse);
                }
            });
        }
    }

    /**
     * 对获取的数据统一处理
     *
     * @param response JSON
     */
    private void handleResponse(OTCNewsResponse response) {
        // A null response or a non-zero code leaves the list as it is and blanks the footer text.
        if (response != null && response.code == 0) {
            if (TextUtils.isEmpty("" + response.refresh)) {
                refreshInterval = 600;
            } else {
                refreshInterval = response.refresh;
            }
            lastRefreshTime = RequestSigner.getCurrentTime(this);
            // An empty page is treated as the end: the footer is removed.
            if (response.getList().size() == 0) {
                hideFooter();
            } else {
                for (int i = 0; i < response.getList().size(); i++) {
                    // Each received item gets oid "3", which is later passed to the news detail
                    // screen.
                    response.getList().get(i).setOid("3");
                }
                // A first page or a cleared list adopts the response list itself; later pages are
                // appended to it.
                if (newsItems == null || newsItems.size() <= 0) {
                    newsItems = response.getList();
                } else {
                    newsItems.addAll(response.getList());
                }
                showFooterMessage("加载更多...");
            }
            // listSize stays 0 when no list was ever received, so the adapter shows no rows.
            listSize = newsItems == null ? 0 : newsItems.size();
            applyReadState();
            if (newsAdapter != null) {
                newsAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
            // The footer becomes visible only here; addFooter starts it hidden.
            footerView.setVisibility(View.VISIBLE);
        } else {
            showFooterMessage("");
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so Back never finishes this activity directly; it returns to the
        // home tab of MainA.
        MainA.resetToHomeTab();
    }

    @Override
    public void onRefresh() {
        // moreText is null only before the first addFooter, so this removes the current footer
        // once one exists.
        if (moreText != null) {
            hideFooter();
        }
        // Clears and redraws at once, so the old items disappear before the new request is sent.
        if (hasItems() && newsAdapter != null) {
            newsItems.clear();
            newsAdapter.notifyDataSetChanged();
        }
        addFooter();
        loadNews(channelId, "0");
    }

    private boolean shouldAutoRefresh() {
        // Example: last refresh at 1000, interval 600 and current time 1601 give 1 > 0, so it
        // refreshes; at 1600 the difference is 0 and it does not.
        return refreshInterval > 0 && lastRefreshTime > 0
                && (RequestSigner.getCurrentTime(this) - lastRefreshTime - refreshInterval) > 0;
    }

    private boolean hasItems() {
        return newsItems != null && newsItems.size() > 0;
    }

    private class NewsAdapter extends BaseAdapter {

        public int getCount() {
            if (!hasItems()) {
                return 0;
            }
            // Uses listSize rather than newsItems.size(), so new rows appear only after
            // handleResponse updates it.
            return listSize;
        }

        /**
         * 对标题文字颜色的处理
         *
         * @param textView 标题
         * @param readed   已读状态，1为已读
         * @param itemType 条目类型
         */
        private void applyTitleStyle(TextView textView, int readed, int itemType) {
            // 已读变灰
            if (readed == 1) {
                textView.setTextColor(InterfaceListRenCaiA.this.readColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.item_title_color));
            }
            // itemType 2 overrides the read color with activity_bg; this adapter always passes 1.
            if (itemType == 2) {
                textView.setTextColor(getResources().getColor(R.color.activity_bg));
            }
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row for each call; the view passed in is not used.
            View listItem = LayoutInflater.from(InterfaceListRenCaiA.this).inflate(R.layout.m1010_newslistitems, null);
            TextView headText = (TextView) ViewFinder.findViewCached(listItem, R.id.newsHead);
            TextView timeText = (TextView) ViewFinder.findViewCached(listItem, R.id.newsTime);
            ImageView image = (ImageView) ViewFinder.findViewCached(listItem, R.id.newsImage);
            TextView countText = (TextView) ViewFinder.findViewCached(listItem, R.id.newsCount);

            headText.setText(newsItems.get(i).getTitle());
            applyTitleStyle(headText, newsItems.get(i).getReadState(), 1);

            countText.setText((newsItems.get(i)).getViewnum() + " 浏览");

            // Items with nid "0" show their flag in place of a formatted publish time.
            if (newsItems.get(i).getNid().equals("0")) {
                timeText.setText((newsItems.get(i)).getFlag());
            } else {
                timeText.setText(RequestSigner.formatTime(newsItems.get(i).getPublish()));
            }

            // The image is shown only for a non-empty picture url, loaded with
            // newslist_img_default_small as its default image.
            if (newsItems.get(i).getPicture() != null
                    && !newsItems.get(i).getPicture().equals("")) {
                NewsUrlBuilder.loadImage(InterfaceListRenCaiA.this,
                        newsItems.get(i).getPicture(), image, R.drawable.newslist_img_default_small);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }
            return listItem;
        }
    }
}
