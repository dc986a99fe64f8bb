/*
 * A swipeable news-list page for one news column. The first page is fetched with the cursor "0"
 * and each further page with the last item's nid, using a signed API call. onCreate reads the
 * column and page positions from the arguments. onViewCreated builds the list, footer and adapter,
 * and loads the first page if this page is probably the one on screen. setUserVisibleHint and
 * onResume trigger a refresh when the list is empty or the server's refresh interval has passed.
 * Read items are kept as a comma-joined id string in shared preferences and applied to the items
 * before the adapter redraws.
 */
package com.melberex.finance.a1005.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.a0000.util.UrlOpener;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.a1005.model.OTCNewsResponse;
import com.melberex.finance.m1010.image.NewsUrlBuilder;

import java.util.List;

import rx.Subscriber;

public class NewsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    View rootView;

    private ListView listView;

    private SwipeRefreshLayout refreshLayout;

    private int lastVisiblePosition;

    private NewsAdapter adapter;

    /**
     * Stays null until the first non-empty response, then becomes that response's list object, and
     * later pages are appended to it. The adapter reads it directly, so every change is followed
     * by notifyDataSetChanged.
     */
    private List<OTCNewsResponse.News> newsList;

    private View footerView;

    private ProgressBar morePanelProgress;

    private TextView moreText;

    private RelativeLayout reloadLayout;

    /**
     * Replaced in onCreate from the arguments. The value also decides whether tags are shown
     * ("OBT2") and whether row 0 uses the header layout ("OTCB_N_TOP").
     */
    private String newsColumn = "OBT2";

    /**
     * Runs on the main thread after onResume posts message 932, so items marked read by markRead
     * while the detail screen was open are shown as read on return.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 932:
                    refreshReadState();
                    break;
            }
        }
    };

    private int readedColor;

    private SharedPreferences readPrefs;

    private int currentItemPosition = 0;

    private int newsPosition = 0; //其所在ViewPage位置

    /**
     * Becomes true once the views exist. setUserVisibleHint ignores visibility before that,
     * because onRefresh needs the list and footer views.
     */
    private boolean dataLoaded = false;

    private boolean userVisible = false;

    /**
     * Both stay -1 until the first response, so isRefreshDue stays false until a page has actually
     * loaded.
     */
    private int refreshInterval = -1;

    private int lastLoadTime = -1;

    private ActionListener listener;

    private Context context;

    /**
     * Item count after the last handleResult. onItemClick treats any position at or beyond it as a
     * click on the footer.
     */
    private int listSize;
    /**
     * Set while a request is in flight. It only blocks load-more calls; a cursor "0" refresh still
     * goes through.
     */
    private boolean isLoading;

    @Override
    public void onRefresh() {
        if (null != newsList) {
            newsList.clear();
            if (null != moreText)
                removeFooter();
            addFooter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
        loadNews(newsColumn, "0");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // If the host doesn't implement ActionListener, the cast throws, the exception is
            // swallowed and listener stays null.
            listener = (ActionListener) context;
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments with the keys "news_column", "current_item_position" and
        // "news_position". A negative current position is clamped to 0.
        newsColumn = getArguments().getString("news_column");
        currentItemPosition = getArguments().getInt("current_item_position");
        if (currentItemPosition < 0)
            currentItemPosition = 0;
        newsPosition = getArguments().getInt("news_position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh view is inflated each time the fragment's view is created, so onViewCreated
        // sets up a new list instead of adding to the old one.
        rootView = inflater.inflate(R.layout.activity_interface_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readedColor = getResources().getColor(R.color.text_color_readed);
        readPrefs = getActivity().getSharedPreferences("prefs_read_news", Context.MODE_PRIVATE);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.otcitemred));

        listView = (ListView) view.findViewById(R.id.newslistview);
        initReloadButton(view);
        // The footer is added before setupListView calls setAdapter, because ListView on older
        // platform versions accepts footers only before an adapter is set.
        addFooter();
        setupListView();
        //事先不知道Fragment被加载时那个fragment可见的，只能假设个默认值。
        if (newsPosition == 0 || newsPosition == currentItemPosition || userVisible)
            loadNews(newsColumn, "0");

        // Set even when no load ran above, so a later visible hint on this page finds the list
        // empty and calls onRefresh.
        dataLoaded = true;
    }

    private boolean isRefreshDue() {
        // Due only after a load has happened. Example: interval 600, last load 1000; at time 1601
        // the result is 1601-1000-600=1, which is due, but at 1600 the result is 0, which is not.
        return refreshInterval > 0 && lastLoadTime > 0 && RequestSigner.getCurrentTime(context) - lastLoadTime - refreshInterval > 0;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (isVisibleToUser && dataLoaded) {
            if (!hasNews() || isRefreshDue()) {
                onRefresh();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps at most one pending read-state pass, however often the fragment
        // resumes.
        handler.removeMessages(932);
        handler.sendEmptyMessage(932);
        // On resume, only a non-empty list that is due and visible is refreshed. An empty list is
        // left to setUserVisibleHint and the reload panel.
        if (hasNews() && isRefreshDue() && userVisible) {
            onRefresh();
        }
    }

    private boolean hasNews() {
        return newsList != null && newsList.size() > 0;
    }

    private void initReloadButton(View view) {
        reloadLayout = (RelativeLayout) view.findViewById(R.id.reload_re);
        reloadLayout.setVisibility(View.GONE);
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadLayout.setVisibility(View.GONE);
                onRefresh();
            }
        });
    }

    /**
     * The reload panel shows only when there are no items, so a failed load on an empty list
     * offers a full retry.
     */
    private void updateReloadVisibility() {
        if (hasNews())
            reloadLayout.setVisibility(View.GONE);
        else
            reloadLayout.setVisibility(View.VISIBLE);
    }

    private void addFooter() {
        // Each call inflates a new footer and replaces the footerView, moreText and
        // morePanelProgress fields. The footer starts hidden, with its spinner hidden too.
        footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.a1005_home_footer, null, false);
        moreText = (TextView) footerView.findViewById(R.id.newsmore);
        morePanelProgress = (ProgressBar)footerView.findViewById(R.id.newsmore_pb);
        morePanelProgress.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);
    }

    private void setupListView() {
        adapter = new NewsAdapter();
        listView.setAdapter(adapter);

        //滑到底部时加载更多
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer, so a count above 1 means at least one item. The
                // last visible position equal to count-1 means the footer is on screen, and the
                // last item's nid becomes the cursor.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getCount() > 1) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1)
                        loadNews(newsColumn, newsList.get(newsList.size() - 1).getNid());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
            }
        });

        //listview点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0)
                    return;

                // The footer sits right after the items, so its position equals listSize. Example:
                // with 30 items the footer is position 30, and the cursor is taken from index 29.
                // With no items, a tap does a full refresh.
                if (position < 0 || position >= listSize || newsList.size() <= 0) {
                    //注意:点击footerview也会触发这个事件，此时加载更多
                    if (newsList != null && newsList.size() > 0) {
                        if (!NetworkUtil.isNetworkAvailable(getContext()))
                            showMoreState("加载失败，点击重试！", false);
                        else
                            loadNews(newsColumn, newsList.get(position - 1).getNid());
                    } else
                        onRefresh();
                    return;
                }

                // An item with nid "0" that has a url opens as an external link and is never
                // marked read. Any other item is recorded as read and then opened in the detail
                // screen with this column.
                if ("0".equals(newsList.get(position).getNid()) && newsList.get(position).getUrl() != null)
                    UrlOpener.openLinkWithEvent(getContext(), newsList.get(position).getKey(), newsList.get(position).getUrl(), newsList.get(position).getTitle());
                else {
                    markRead(newsList.get(position).getNid());
                    NavHelper.openNewsDetail(getActivity(), newsList.get(position).getNid(), newsList.get(position).getTitle(), newsList.get(position).getPublish(), newsList.get(position).getPicture(), newsList.get(position).getOid(), newsColumn);
                }
            }
        });
    }

    /**
     * Appends the id to the stored string, which starts with a comma after the first append: ""
     * becomes ",123" and then ",123,456". It doesn't change any item's read state;
     * refreshReadState does that later. commit writes synchronously.
     */
    public void markRead(String newsId) {
        if (adapter != null && newsList != null) {
            String readedNewsId = readPrefs.getString("read_news_id", "");
            // Ids are matched whole between the commas of the stored string, so an id contained
            // in a longer stored id does not count as read.
            if (!("," + readedNewsId + ",").contains("," + newsId + ",")) {
                String syncNewsId = readedNewsId + "," + newsId;
                readPrefs.edit().putString("read_news_id", syncNewsId).commit();
            }
        }
    }

    /**
     * Called from the handler and from handleResult. Items with nid "0" are skipped, and the final
     * notify redraws titles in the read color.
     */
    public synchronized void refreshReadState() {
        if (adapter != null && newsList != null && newsList.size() > 0) {
            String readedNewsId = readPrefs.getString("read_news_id", "");
            for (int i = 0; i < newsList.size(); i++) {
                String newsId = newsList.get(i).getNid();
                if (newsId.equals("0"))
                    continue; //跳过真正的无法区分是否已读的广告

                // Same whole-id match as markRead; a match sets the read state to 1, and nothing
                // here ever sets it back to unread.
                if (("," + readedNewsId + ",").contains("," + newsId + ",")) {
                    //已读新闻item
                    newsList.get(i).setReadState(1);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void showMoreLoading() {
        // Called at the start of every load. It tells the host onSuccess, then swaps the footer
        // text for the spinner.
        listener.onSuccess();
        moreText.setVisibility(View.GONE);
        morePanelProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until listener and refreshLayout exist. With goneFooter set, the footer is
     * hidden and collapsed by a negative top padding equal to its current height. Every call
     * reports onFailure to the host, even for the normal "加载更多..." text.
     */
    private void showMoreState(String text, boolean goneFooter) {
        if (listener != null && refreshLayout != null) {
            if(goneFooter){
                footerView.setVisibility(View.GONE);
                footerView.setPadding(0, -footerView.getHeight(), 0, 0);
            }
            listener.onFailure();
            refreshLayout.setRefreshing(false);
            moreText.setText(text);
            moreText.setVisibility(View.VISIBLE);
            morePanelProgress.setVisibility(View.GONE);
            updateReloadVisibility();
        }
    }

    private void removeFooter() {
        // Before onViewCreated sets refreshLayout, nothing is removed.
        if (refreshLayout != null) {
            listView.removeFooterView(footerView);
            updateReloadVisibility();
        }
    }


    private void loadNews(String newsSection, final String nid) {
        // While a request is in flight, load-more calls are dropped, but a cursor "0" refresh
        // starts a second request alongside it.
        if (isLoading && !nid.equals("0"))
            return;
        // When offline, no request is made and isLoading is left unchanged, so the user can tap
        // the footer to retry.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            showMoreState("加载失败，点击重试！", false);
            return;
        }

        showMoreLoading();
        // The swipe spinner is hidden at once; the footer spinner shown by showMoreLoading marks
        // the load instead.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);

        final String appKey = "YOUR_APP_KEY";
        String time = RequestSigner.getTimestamp(getActivity());
        // The signature covers section, cursor and time in this order, and the same values are
        // sent with the request, so changing one without the other gives a token that does not
        // match.
        String token = RequestSigner.sign(newsSection + nid + time);
        // Cleared in onError and onNext; onCompleted leaves it as it is.
        isLoading = true;

        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext()).getOtcNews(appKey, newsSection, nid, time, token), new Subscriber<OTCNewsResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                isLoading = false;
                refreshLayout.setRefreshing(false);
                // With items already shown, the footer offers a retry. With none, removeFooter
                // leaves the reload panel visible.
                if (newsList != null)
                    showMoreState("加载失败，点击重试！", false);
                else
                    removeFooter();
            }

            @Override
            public void onNext(OTCNewsResponse response) {
                isLoading = false;
                // A cursor of "0" replaces the list. After clearing, newsList is empty, so
                // handleResult adopts the response's list instead of appending.
                if (nid.equals("0")) {
                    //刷新按钮
                    if (null != newsList) {
                        newsList.clear();
                    }
                }
                handleResult(response);
            }
        });
    }

    private void handleResult(OTCNewsResponse response) {
        if (null == response) {
            // A null response only resets the footer text; the timing fields and items are kept.
            showMoreState("", false);
        } else {
            if(!TextUtils.isEmpty("" + response.refresh))
                refreshInterval = response.refresh;
            else
                refreshInterval = 600;
            // Marks when this page arrived, which starts the next refresh interval.
            lastLoadTime = RequestSigner.getCurrentTime(context);
            // An empty page means there is nothing more to fetch, so the footer is removed.
            if (response.getList().size() == 0) {
                //获取完了
                removeFooter();
            } else {
                //获取新闻list成功，拼接
                for (int j = 0; j < response.getList().size(); j++) {
                    // Every fetched item gets oid "1", which the detail screen receives through
                    // openNewsDetail.
                    response.getList().get(j).setOid("1");
                }
                if (newsList != null && newsList.size() > 0)
                    newsList.addAll(response.getList());
                else
                    newsList = response.getList();
                // A page of fewer than 30 items hides and collapses the footer; 30 or more keeps
                // it and makes it visible below. Example: 12 items hide it, 30 show "加载更多...".
                if (response.getList().size() < 30)
                    showMoreState("加载更多...", true);
                else
                    showMoreState("加载更多...", false);
            }
            // Updated after appending so onItemClick can tell item rows from the footer.
            listSize = newsList == null ? 0 : newsList.size();
            refreshReadState();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (response.getList().size() >= 30)
                footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 新闻列表的适配器
     */
    private class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == newsList ? 0 : newsList.size();
        }

        public OTCNewsResponse.News getNews(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getNews(position);
        }

        @Override
        public int getViewTypeCount() {
            // The top column uses a second view type for its header row at position 0.
            return isTopColumn() ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (isTopColumn() && position == 0) ? 1 : 0;
        }

        /**
         * Read items use readedColor. The header layout (type 1) then overrides the color with
         * activity_bg, whatever the read state.
         */
        private void applyTitleColor(TextView tv, int readState, int layoutId) {
            if (readState == 1)
                tv.setTextColor(readedColor);
            else
                tv.setTextColor(getResources().getColor(R.color.item_title_color));
            if (layoutId == 1)
                tv.setTextColor(getResources().getColor(R.color.activity_bg));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0)
                return null;
            // A null newsList is never reached here, because getCount returns 0 in that case.
            if (newsList.size() <= 0)
                return null;

            View view = null;
            TextView titleText;
            TextView timeText;
            TextView tagText;
            TextView readsText;
            ImageView imageView;
            int type = getItemViewType(position);

            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.m1010_newslistitems, null);
            } else {
                view = convertView;
            }

            // The header row is always inflated fresh and any recycled view is dropped. The "sl_"
            // removal changes the stored first item, so later calls find nothing more to remove.
            if (type == 1) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.m1010_newslistitem_header, null);
                imageView = (ImageView) ViewFinder.findViewCached(view, R.id.newsImage);
                imageView.setLayoutParams(ScreenUtil.getImageLayoutParams(getActivity()));
                getNews(0).setPicture(getNews(0).getPicture().replace("sl_", ""));
            }

            titleText = (TextView) ViewFinder.findViewCached(view, R.id.newsHead);
            timeText = (TextView) ViewFinder.findViewCached(view, R.id.newsTime);
            imageView = (ImageView) ViewFinder.findViewCached(view, R.id.newsImage);
            tagText = (TextView) ViewFinder.findViewCached(view, R.id.newsType);
            readsText = (TextView) ViewFinder.findViewCached(view, R.id.newsCount);
            titleText.setText(getNews(position).getTitle());
            applyTitleColor(titleText, getNews(position).getReadState(), type);
            readsText.setText(newsList.get(position).getViewnum() + " 浏览");

            // Hidden first because a recycled row may still show an older item's tag. It is shown
            // only in the "OBT2" column when the flag isn't empty.
            tagText.setVisibility(View.GONE);
            if (newsColumn.equals("OBT2") && !TextUtils.isEmpty(newsList.get(position).getFlag())) {
                tagText.setText(newsList.get(position).getFlag());
                tagText.setVisibility(View.VISIBLE);
            }

            // Items with nid "0" show their flag in place of a formatted publish time.
            if (getNews(position).getNid().equals("0"))
                timeText.setText(getNews(position).getFlag());
            else
                timeText.setText(RequestSigner.formatTime(newsList.get(position).getPublish()));
            // The header always shows the first item's picture with the large default image.
            // Ordinary rows hide the image when the picture is null or empty.
            if (1 == type) {
                NewsUrlBuilder.loadImage(getActivity(), getNews(0).getPicture(), imageView, R.drawable.newslist_img_big_default);
                imageView.setVisibility(View.VISIBLE);
            } else {
                if (getNews(position).getPicture() == null || getNews(position).getPicture().equals("")) {
                    imageView.setVisibility(View.GONE);
                } else {
                    NewsUrlBuilder.loadImage(getActivity(), getNews(position).getPicture(), imageView, R.drawable.newslist_img_default_small);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * The exact column value that switches the adapter to two view types.
     */
    private boolean isTopColumn(){
        return newsColumn.equals("OTCB_N_TOP");
    }
}
