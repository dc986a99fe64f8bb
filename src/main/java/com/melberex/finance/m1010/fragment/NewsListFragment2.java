/*
 * Shows one column of news as a paged list that is loaded through a signed API request, marks
 * opened items as read and opens a detail screen for a tapped item. onViewCreated reads the
 * arguments, builds the list and footer, and loads the first page with lastId "0". Each response
 * goes to handleNewsResponse, which fills or extends the shared newsList that the adapter renders.
 * Tapping the footer requests the page after the last item's ID, and pull-to-refresh clears the
 * list and starts again. Read IDs are kept as one comma-joined string in SharedPreferences; the
 * handler records them on tap and reapplies them to the list on resume.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.m1010.data.NewsResponse;
import com.melberex.finance.m1010.image.NewsUrlBuilder;
import com.melberex.finance.news.storage.NewsDao;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * Implements OnRefreshListener so that the swipe container's pull gesture calls onRefresh.
 */
public class NewsListFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared by the adapter, the click listener and the response handler. It is null until the
     * first successful response, and it is reused and appended to for later pages.
     */
    private List<NewsResponse.News> newsList;
    private SwipeRefreshLayout refreshLayout;
    private NewsAdapter adapter;
    private SharedPreferences readPrefs;
    private ActionListener listener;
    private int readColor;
    private NewsDao newsDao;
    private ListView newsListView;
    private View footerView;
    private TextView moreText;
    private ProgressBar moreProgress;
    private String oid;
    private String cid;
    private String newsColumn = null;
    /**
     * Server time from the latest response, passed with each item's time to
     * RequestSigner.formatTime when a row is drawn.
     */
    String timestamp;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. Message 931 carries a news ID in obj and stores it as read. Message 932
     * reapplies the stored read flags to the list.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 931:
                    markNewsRead((String) msg.obj);
                    break;
                case 932:
                    if (adapter != null) {
                        refreshReadState();
                    }
                    break;
            }
        }
    };

    /**
     * Only stores the ID and does not change the in-memory item or redraw it. The title turns to
     * the read colour when message 932 runs in onResume, after the user returns from the detail
     * screen. Nothing is stored while the adapter or list is unset.
     */
    public void markNewsRead(String newsId) {
        if (adapter == null || newsList == null)
            return;

        String idStr = readPrefs.getString("read_news_id", "");
        // The whole ID is looked up in the comma-joined list. Each new ID adds a leading comma,
        // e.g. "" then ",12" then ",12,34".
        if (!("," + idStr + ",").contains("," + newsId + ",")) {
            idStr = idStr + "," + newsId;
            // commit writes synchronously before the method returns.
            readPrefs.edit().putString("read_news_id", idStr).commit();
        }
    }

    /**
     * Only ever sets items to read (1). handleNewsResponse resets every item to 0 before calling
     * this, so the flags match the stored IDs.
     */
    public synchronized void refreshReadState() {
        if (adapter == null || newsList == null || newsList.size() <= 0)
            return;
        String idStr = readPrefs.getString("read_news_id", "");
        for (int i = 0; i < newsList.size(); i++) {
            // Wrapping both sides in commas keeps IDs whole: with idStr ",12,34" the search text
            // is ",,12,34,", which contains ",34," but not ",3,".
            if (("," + idStr + ",").contains("," + newsList.get(i).getNewsID() + ",")) {
                newsList.get(i).setReadState(1);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement ActionListener, the cast exception is swallowed
            // and listener stays null; showFooterMessage returns early in that case.
            listener = (ActionListener) activity;
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.m1010_tab_news_f, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readColor = getResources().getColor(R.color.text_color_readed);
        readPrefs = getActivity().getSharedPreferences("prefs_read_news", Context.MODE_MULTI_PROCESS);

        // The arguments must hold these keys. newsColumn must be non-null because initViews and
        // applyReadStyle call equals on it.
        newsColumn = getArguments().getString("news_column");
        oid = getArguments().getString("oid");
        cid = getArguments().getString("cid");
        newsDao = new NewsDao(getActivity(), oid);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));
        // initViews must run before loadNews, because showLoading uses the footer views that
        // initViews creates.
        initViews(view);
        loadNews(oid, cid, "0");
    }

    /**
     * Switches the footer to its progress bar. The click listener checks that visible progress bar
     * so the footer cannot start a second request while one is running.
     */
    private void showLoading() {
        listener.onSuccess();
        moreText.setVisibility(View.GONE);
        moreProgress.setVisibility(View.VISIBLE);
    }

    /**
     * When isAllLoaded is true, the footer is hidden and its top padding is set to minus its
     * height to collapse the row. Otherwise it gets 18 px of vertical padding. In both cases the
     * refresh spinner stops and the text replaces the progress bar.
     */
    private void showFooterMessage(String message, boolean isAllLoaded) {
        if(listener == null || refreshLayout == null) return;

        if (isAllLoaded) {
        footerView.setVisibility(View.GONE);
        footerView.setPadding(0, -footerView.getHeight(), 0, 0);

        } else {
        footerView.setVisibility(View.VISIBLE);
        footerView.setPadding(0, 18, 0, 18);
        }

        listener.onFailure();
        refreshLayout.setRefreshing(false);
        moreText.setText(message);
        moreText.setVisibility(View.VISIBLE);
        moreProgress.setVisibility(View.GONE);
    }

    /**
     * lastId "0" requests the first page. For later pages it is the ID of the last item already
     * shown.
     */
    private void loadNews(String oid, String cid, String lastId) {
        showLoading();
        String time = RequestSigner.getTimestamp(getActivity());

        // The signature covers oid, cid, lastId and the time concatenated in exactly this order,
        // so the parameters of getWenNews and this string must keep the same order.
        String signature = RequestSigner.sign(oid + cid + lastId + time);
        // The subscriber is raw, so onNext casts each emitted object to NewsResponse before
        // handling it.
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext())
                .getWenNews("API_KEY_PLACEHOLDER", oid, cid, lastId, time, signature), new Subscriber() {
            @Override
            public void onNext(Object o) {
                onResponse((NewsResponse) o);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // isAdded guards getResources, which needs an attached fragment once the request
                // finishes.
                if (isAdded())
                    showFooterMessage(getResources().getString(R.string.loading_fail), false);
            }

            public void onResponse(NewsResponse response) {
                handleNewsResponse(response);
            }
        });
    }

    /**
     * Treats code "0" as success; any other code leaves the list unchanged and shows an empty
     * footer message.
     */
    private void handleNewsResponse(NewsResponse response) {
        if (!isAdded())
            return;
        if (!response.code.equals("0")) {
            showFooterMessage("", false);
            return;
        }
        // A page of 30 means more may follow. For example, 30 items show the "loading more" footer
        // for the next tap, while 12 items mark the list as fully loaded.
        if (response.getList().size() < 30) {
            showFooterMessage(getResources().getString(R.string.loading_more), true);
        } else {
            showFooterMessage(getResources().getString(R.string.loading_more), false);
        }

        // After a refresh the list is empty, so the response list replaces it instead of being
        // appended.
        if (newsList != null && newsList.size() > 0) {
            newsList.addAll(response.getList());
        } else {
            newsList = response.getList();
        }
        timestamp = response.timestamp;
        // Every item, including those from earlier pages, gets the same column and is reset to
        // unread before the stored read IDs are applied again.
        for (NewsResponse.News news : newsList) {
            news.setNewsColumn("column_hq_news_yb");
            news.setReadState(0);
        }
        refreshReadState();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        //更多按钮
        footerView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws titles read while the detail screen was open, since markNewsRead does not update
        // the rows itself.
        handler.sendEmptyMessage(932);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views are cleared here; the refreshLayout null check in showFooterMessage stops late
        // network callbacks from touching them.
        moreText = null;
        moreProgress = null;
        newsListView = null;
        refreshLayout = null;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void initViews(View view) {
        adapter = new NewsAdapter();
        newsListView = (ListView) view.findViewById(R.id.newslistview);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.a0000_list_footer, null, false);
        moreText = (TextView) footerView.findViewById(R.id.newsmore);
        moreProgress = (ProgressBar) footerView.findViewById(R.id.newsmore_pb);
        moreText.setVisibility(View.GONE);
        // The NEWS_SHOU_CANG column gets no footer and so no load-more row. applyReadStyle also
        // never gives it the read colour.
        if (!newsColumn.equals("NEWS_SHOU_CANG")) {
            newsListView.addFooterView(footerView);
        }
        newsListView.setAdapter(adapter);
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                try {
                    if (newsList != null) {
                        if (newsList.size() > position && position >= 0) {
                            // The ID is recorded through the handler, so it is written after this
                            // click callback returns and the detail activity has been started.
                            Message message = handler.obtainMessage();
                            message.what = 931;
                            message.obj = newsList.get(position).getNewsID();
                            handler.sendMessage(message);
                            openNewsDetail(newsList, position);
                        } else if (newsList.size() > 0 && newsList.size() == position
                                && moreProgress.getVisibility() != View.VISIBLE) {
                            // the footer was clicked: load the next page after the last item
                            String lastId = newsList.get(newsList.size() - 1).getNewsID();
                            // Example: with 30 items the footer is position 30, and the next page
                            // is requested after the ID of item 29.
                            loadNews(oid, cid, lastId);
                        }
                    }
                } catch (Exception e1) {
                    // Any exception thrown by a click is printed and swallowed.
                    e1.printStackTrace();
                }

            }

        });
    }

    //把新闻的id  列名 时间 图片都封到列表里，传到新闻详情页面
    public void openNewsDetail(List<NewsResponse.News> list, int position) {
        // The detail screen gets parallel lists holding only the tapped item, so news_position is
        // always "0". The column is always "column_hq_news_yb" and oid is always "1", whatever
        // this fragment's oid is.
        MyApplication.tracker.recordEvent("ybnews todetail");
        ArrayList<String> data_ids = new ArrayList<String>();
        ArrayList<String> data_titles = new ArrayList<String>();
        ArrayList<String> data_times = new ArrayList<String>();
        ArrayList<String> data_images = new ArrayList<String>();
        ArrayList<String> data_columns = new ArrayList<String>();
        data_ids.add(list.get(position).getNewsID());
        data_titles.add(list.get(position).getNewsTitle());
        data_times.add(list.get(position).getNewsTime());
        data_images.add(list.get(position).getFirstColImage());
        data_columns.add("column_hq_news_yb");

        Intent intent = new Intent(getActivity(), NewsDetailViewFA.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("newsData_ids", data_ids);
        bundle.putStringArrayList("newsData_titles", data_titles);
        bundle.putStringArrayList("newsData_times", data_times);
        bundle.putStringArrayList("newsData_images", data_images);
        bundle.putStringArrayList("newsData_columns", data_columns);
        bundle.putString("oid", "1");

        bundle.putString("news_position", "0");
        intent.putExtras(bundle);

        this.startActivity(intent);
    }


    @Override
    public void onRefresh() {
        // The list is cleared in place and the adapter is told at once, so the ListView stops
        // showing old rows before the first page arrives again.
        if (newsList != null) {
            newsList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        this.loadNews(oid, cid, "0");

    }


    /**
     * Reads the outer newsList directly, so any change to that list shows after
     * notifyDataSetChanged.
     */
    private class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The footer is not counted here; ListView adds it after these rows.
            return newsList == null ? 0 : newsList.size();
        }

        @Override
        public Object getItem(int position) {
            return getNews(position);
        }

        public NewsResponse.News getNews(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its ID.
            return position;
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            View view = null;
            if (position >= 0 && newsList.size() > 0) {
                int type = getItemViewType(position);
                // Recycled rows are reused, and ViewFinder.findViewCached looks up their child
                // views.
                view = contentView;
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.m1010_newslistitems,  null);
                }
                TextView headView = (TextView) ViewFinder.findViewCached(view, R.id.newsHead);
                TextView timeView = (TextView) ViewFinder.findViewCached(view, R.id.newsTime);
                ImageView imageView = (ImageView) ViewFinder.findViewCached(view, R.id.newsImage);

                headView.setText(getNews(position).getNewsTitle());
                applyReadStyle(headView, getNews(position).getReadState(), type);
                timeView.setText(RequestSigner.formatTime(timestamp, newsList.get(position).getNewsTime()));

                // The image is hidden when the URL is null or empty; otherwise it is loaded with a
                // small default image as placeholder.
                if (getNews(position).getFirstColImage() == null || getNews(position).getFirstColImage().equals("")) {
                    imageView.setVisibility(View.GONE);
                } else {
                    NewsUrlBuilder.loadImage(getActivity(), getNews(position).getFirstColImage(), imageView, R.drawable.newslist_img_default_small);
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

        private void applyReadStyle(TextView headView, int state, int itemType) {
            // Read titles use readColor, and every other title uses the dark text colour.
            if (state == 1 && !newsColumn.equals("NEWS_SHOU_CANG")) {
                headView.setTextColor(readColor);
            } else {
                headView.setTextColor(getResources().getColor(R.color.text_color_dark));
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
