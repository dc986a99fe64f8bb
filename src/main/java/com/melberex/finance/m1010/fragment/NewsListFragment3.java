/*
 * Fetches one news channel page by page, lists it with read articles greyed, and opens the detail
 * pager. loadNews signs and sends a request keyed by the last loaded news id, where "0" means the
 * first page. onNewsLoaded replaces or extends newsList, and showFooter ends each load by stopping
 * the spinner and setting the footer text. Loads start from onViewCreated or setUserVisibleHint,
 * whichever first sees the page visible with its view built, from pull to refresh, or from a
 * footer tap. Read ids live as one comma-joined preference string, written by markNewsRead and
 * applied by refreshReadState.
 */
package com.melberex.finance.m1010.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.m1010.data.NewsResponse;
import com.melberex.finance.m1010.image.NewsUrlBuilder;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.ui.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * The news list of one channel (arguments "news_column", the channel type, and "oid"), 30 a page
 * from /15/oem/news.php by the last nid: pull to refresh, tap the footer for more. A channel loads
 * once it is the visible page. Read ids are kept in prefs_read_news as in the other lists, and a
 * tapped article opens NewsDetailViewFA over the whole loaded list.
 */
public class NewsListFragment3 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until the first reply; a first-page reply replaces it and a later page is appended.
     * List positions equal indexes here, since the list has a footer but no header.
     */
    private List<NewsResponse.News> newsList;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View footerView;
    private TextView moreText;
    private ProgressBar moreProgress;
    private NewsAdapter adapter;
    private SharedPreferences readPrefs;
    /**
     * Null when the host does not implement ActionListener; every use checks for that.
     */
    private ActionListener listener;
    private int readColor;
    private String newsColumn;
    private String oid;
    /**
     * The server's time from the last reply, which each row passes to formatTime along with its
     * own time.
     */
    private String timestamp;
    /**
     * True only between onViewCreated and onDestroyView; setUserVisibleHint can arrive before the
     * view exists, and loading then would touch null views.
     */
    private boolean viewReady = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host of another type makes the cast throw; the catch leaves listener null.
            listener = (ActionListener) activity;
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.m1010_tab_news_f, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readColor = getResources().getColor(R.color.text_color_readed);
        // MODE_MULTI_PROCESS makes the file be reread if another process changed it, so ids saved
        // elsewhere are seen.
        readPrefs = getActivity().getSharedPreferences("prefs_read_news", Context.MODE_MULTI_PROCESS);
        newsColumn = getArguments().getString("news_column");
        oid = getArguments().getString("oid");
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary2));
        initViews(view);
        viewReady = true;
        // A page already visible when its view is built loads here; otherwise setUserVisibleHint
        // loads it once the page is shown.
        if (getUserVisibleHint()) {
            loadNews("0");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only while nothing is loaded, so swiping back to a filled page does not refetch
        // it.
        if (isVisibleToUser && viewReady && (newsList == null || newsList.isEmpty())) {
            loadNews("0");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // the detail screen records read ids in the preferences only
        refreshReadState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
        // Null marks the view as gone; onNewsLoaded and showFooter test it and drop late replies.
        refreshLayout = null;
    }

    private void initViews(View view) {
        adapter = new NewsAdapter();
        listView = (ListView) view.findViewById(R.id.newslistview);
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.a0000_list_footer, null, false);
        moreText = (TextView) footerView.findViewById(R.id.newsmore);
        moreProgress = (ProgressBar) footerView.findViewById(R.id.newsmore_pb);
        moreText.setVisibility(View.GONE);
        // Added before setAdapter, as ListView requires on older Android versions; the footer then
        // sits at position newsList.size().
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (newsList == null) {
                    return;
                }
                // Positions count the footer: with 30 articles, 0 to 29 open an article and 30 is
                // the footer.
                if (position >= 0 && position < newsList.size()) {
                    // Saved before opening, so the onResume reread greys this row when the user
                    // comes back.
                    markNewsRead(newsList.get(position).getNewsID());
                    openNewsDetail(position);
                } else if (newsList.size() > 0 && position == newsList.size()
                        && moreProgress.getVisibility() != View.VISIBLE) {
                    // the footer: the page after the last loaded article
                    loadNews(newsList.get(newsList.size() - 1).getNewsID());
                }
            }
        });
    }

    private void loadNews(final String nid) {
        if (listener != null) {
            // onSuccess marks the start of a load; showFooter sends onFailure when a load ends
            // while the view exists, whether or not it succeeded.
            listener.onSuccess();
        }
        moreText.setVisibility(View.GONE);
        moreProgress.setVisibility(View.VISIBLE);
        String time = RequestSigner.getTimestamp(getActivity());
        // Signs oid, channel, nid and time joined in the same order in which they are sent.
        String key = RequestSigner.sign(oid + newsColumn + nid + time);
        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext())
                        .getOemNews("API_KEY_PLACEHOLDER", oid, newsColumn, nid, time, key),
                new Subscriber<NewsResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showFooter(R.string.loading_fail);
                    }

                    @Override
                    public void onNext(NewsResponse response) {
                        onNewsLoaded(nid, response);
                    }
                });
    }

    private void onNewsLoaded(String nid, NewsResponse response) {
        if (refreshLayout == null) {
            return;
        }
        // A code other than "0" or a missing list counts as failure and leaves newsList untouched.
        if (!"0".equals(response.code) || response.getList() == null) {
            showFooter(R.string.loading_fail);
            return;
        }
        // nid "0" is a first page or refresh and replaces the list; a later page appends. With no
        // list yet, any reply starts one.
        if ("0".equals(nid) || newsList == null) {
            newsList = response.getList();
        } else {
            newsList.addAll(response.getList());
        }
        timestamp = response.timestamp;
        // Every item, old ones too, gets the channel type, which openNewsDetail sends per article.
        for (NewsResponse.News news : newsList) {
            news.setNewsColumn(newsColumn);
        }
        // A short page is the last: 12 items show the complete text, while exactly 30 show the
        // more text even if the next page turns out empty.
        showFooter(response.getList().size() < 30 ? R.string.loading_complete : R.string.loading_more);
        refreshReadState();
    }

    private void showFooter(int textId) {
        if (refreshLayout == null) {
            return;
        }
        if (listener != null) {
            listener.onFailure();
        }
        refreshLayout.setRefreshing(false);
        moreText.setText(textId);
        moreText.setVisibility(View.VISIBLE);
        moreProgress.setVisibility(View.GONE);
    }

    /**
     * Ids are stored as one comma-joined string; wrapping both sides in commas matches whole ids
     * only, so "12" is not found in ",112,". The first id stored gives a leading comma, which the
     * test ignores.
     */
    public void markNewsRead(String newsId) {
        String ids = readPrefs.getString("read_news_id", "");
        if (!("," + ids + ",").contains("," + newsId + ",")) {
            readPrefs.edit().putString("read_news_id", ids + "," + newsId).commit();
        }
    }

    public void refreshReadState() {
        if (adapter == null || newsList == null) {
            return;
        }
        String ids = readPrefs.getString("read_news_id", "");
        for (NewsResponse.News news : newsList) {
            // 1 for an id found in the saved string, 0 otherwise; getView turns 1 into the read
            // colour.
            news.setReadState(("," + ids + ",").contains("," + news.getNewsID() + ",") ? 1 : 0);
        }
        adapter.notifyDataSetChanged();
    }

    /** Hands the loaded list to the detail pager as parallel lists, opened at the tapped article. */
    private void openNewsDetail(int position) {
        // Five lists filled in one loop, so index i of each describes the same article.
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> times = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> columns = new ArrayList<>();
        for (NewsResponse.News news : newsList) {
            ids.add(news.getNewsID());
            titles.add(news.getNewsTitle());
            times.add(news.getNewsTime());
            images.add(news.getFirstColImage());
            columns.add(news.getNewsColumn());
        }
        Intent intent = new Intent(getActivity(), NewsDetailViewFA.class);
        intent.putStringArrayListExtra("newsData_ids", ids);
        intent.putStringArrayListExtra("newsData_titles", titles);
        intent.putStringArrayListExtra("newsData_times", times);
        intent.putStringArrayListExtra("newsData_images", images);
        intent.putStringArrayListExtra("newsData_columns", columns);
        intent.putExtra("news_position", String.valueOf(position));
        intent.putExtra("oid", oid);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        loadNews("0");
    }

    private class NewsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return newsList == null ? 0 : newsList.size();
        }

        @Override
        public Object getItem(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.m1010_newslistitems, null);
            }
            NewsResponse.News news = newsList.get(position);
            TextView head = ViewFinder.findViewCached(view, R.id.newsHead);
            TextView time = ViewFinder.findViewCached(view, R.id.newsTime);
            TextView count = ViewFinder.findViewCached(view, R.id.newsCount);
            ImageView image = ViewFinder.findViewCached(view, R.id.newsImage);
            head.setText(news.getNewsTitle());
            head.setTextColor(news.getReadState() == 1 ? readColor : getResources().getColor(R.color.text_color_dark));
            time.setText(RequestSigner.formatTime(timestamp, news.getNewsTime()));
            count.setText(news.getViewnum() + " 浏览");
            // A null or empty image hides the view and the other branch shows it again, so a
            // recycled row does not keep the wrong state.
            if (news.getFirstColImage() == null || news.getFirstColImage().equals("")) {
                image.setVisibility(View.GONE);
            } else {
                NewsUrlBuilder.loadImage(getActivity(), news.getFirstColImage(), image, R.drawable.newslist_img_default_small);
                image.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }
}
