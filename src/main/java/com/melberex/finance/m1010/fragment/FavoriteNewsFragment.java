/*
 * Shows the news items kept in a NewsDao for the "oid" argument as a swipe-to-delete list, and
 * opens a tapped item in NewsDetailViewFA. onViewCreated reads the argument, builds the store and
 * wires up the list. onResume then reloads newsList from the store. The adapter reads the shared
 * newsList field directly, so a refresh only swaps that field and calls notifyDataSetChanged.
 * Swiping a row reveals a delete button; tapping it removes the item from the store and reloads
 * the list.
 */
package com.melberex.finance.m1010.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.core.widget.swipemenu.SwipeMenu;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuCreator;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuItem;
import com.melberex.finance.core.widget.swipemenu.SwipeMenuListView;
import com.melberex.finance.m1010.data.NewsResponse;
import com.melberex.finance.m1010.image.NewsUrlBuilder;
import com.melberex.finance.news.storage.NewsDao;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;

import java.util.ArrayList;
import java.util.List;

public class FavoriteNewsFragment extends Fragment {

    private SwipeMenuListView listView;
    private NewsDao favoriteStore;

    private String oid = "";
    /**
     * refreshList replaces this list as a whole and never edits it in place; it is null until the
     * first onResume, and getCount treats null as zero rows.
     */
    private List<NewsResponse.News> newsList;
    private NewsListAdapter adapter;
    private SharedPreferences prefs;
    private int textColor;
    private ActionListener host;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is kept only when the activity implements ActionListener; otherwise the failed
        // cast is swallowed and host stays null.
        try {
            this.host = (ActionListener) activity;
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = inflater.inflate(R.layout.m1010_shoucang_f, container, false);
        return content;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textColor = getResources().getColor(R.color.text_color_dark_sub);
        prefs = getActivity().getSharedPreferences("prefs_read_news", Context.MODE_MULTI_PROCESS);
        // The arguments must be set and hold an "oid": the value keys the NewsDao and is
        // dereferenced with equals in openNewsDetail.
        oid = getArguments().getString("oid");
        favoriteStore = new NewsDao(getActivity(), oid);
        setupList(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume, not only at creation, makes changes made while another screen
        // was on top show when this one returns.
        refreshList();
    }

    /**
     * Takes a fresh list from the store and, if setupList has already made the adapter, redraws
     * the rows. Because onViewCreated runs before onResume, the adapter normally exists by the
     * first call.
     */
    private void refreshList() {
        newsList = favoriteStore.getKeptNews();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupList(View root) {
        adapter = new NewsListAdapter();
        listView = (SwipeMenuListView) root.findViewById(R.id.newslistview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                try {
                    // Guards against a tap on a position the current list no longer holds, e.g.
                    // position 3 after a delete has shrunk the list to 3 items.
                    if (newsList != null && newsList.size() > position && position >= 0) {
                        openNewsDetail(newsList, position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 设置创建菜单的creator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                createItem(menu);
            }

            private void createItem(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()
                        .getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(ScreenUtil.dpToPx(getActivity(), 80.0F));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // position indexes newsList as it stood when the row was drawn; after a delete the
                // list is reloaded from the store rather than edited here.
                NewsResponse.News news = newsList.get(position);
                switch (index) {
                    case 0:
                        // The item is removed by its news id, then refreshList reloads and
                        // redraws.
                        favoriteStore.deleteKeptNews(news.getNewsID());
                        refreshList();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Packs the one tapped item into single-element lists, the form NewsDetailViewFA reads, and
     * sets news_position to "0" to point at that element. The source column is marked
     * "NEWS_SHOU_CANG". The item's own oid is passed when it has one. Otherwise items in
     * "NEWS_SHIYOU" get "201" and every other column gets this fragment's oid.
     */
    public void openNewsDetail(List<NewsResponse.News> list, int position) {

        ArrayList<String> data_ids = new ArrayList<String>();
        ArrayList<String> data_titles = new ArrayList<String>();
        ArrayList<String> data_times = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();
        ArrayList<String> columns = new ArrayList<String>();

        data_ids.add(list.get(position).getNewsID());
        data_titles.add(list.get(position).getNewsTitle());
        data_times.add(list.get(position).getNewsTime());
        images.add(list.get(position).getFirstColImage());
        columns.add(list.get(position).getNewsColumn());

        Intent intent = new Intent(getActivity(), NewsDetailViewFA.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("newsData_ids", data_ids);
        bundle.putStringArrayList("newsData_titles", data_titles);
        bundle.putStringArrayList("newsData_times", data_times);
        bundle.putStringArrayList("newsData_images", images);
        bundle.putStringArrayList("newsData_columns", columns);
        bundle.putString("news_keeped_columns", "NEWS_SHOU_CANG");
        bundle.putString("nc", list.get(position).getNc());
        if (list.get(position).getPid() != null) {
            bundle.putString("pid", list.get(position).getPid());
        }
        if (list.get(position).getOid() != null) {
            bundle.putString("oid", list.get(position).getOid());
        } else {
            // This overwrites the field itself, so after one such tap the fragment uses "1" for
            // this tap and all later ones.
            if (oid.equals("news_column_magzine")) {
                oid = "1";
            }
            if ("NEWS_SHIYOU".equals(list.get(position).getNewsColumn())) {
                bundle.putString("oid", "201");
            } else if ("column_hq_news".equals(list.get(position).getNewsColumn())) {
                bundle.putString("oid", oid); // 保持原来oid
            } else if ("column_hq_news_yb".equals(list.get(position).getNewsColumn())) {
                bundle.putString("oid", oid);
            } else {
                bundle.putString("oid", oid);
            }
        }
        bundle.putString("news_column", list.get(position).getNewsColumn());
        bundle.putString("news_position", "" + 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private class NewsListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int item) {
            return getNews(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View ret = null;
            // Rows are bound only while the list has items; getCount already reports 0 for a null
            // list, so this branch runs only for real rows.
            if (position >= 0 && newsList.size() > 0) {
                ret = convertView;
                if (ret == null) {
                    // A new row is inflated only when there is no recycled convertView to reuse.
                    ret = LayoutInflater.from(getActivity()).inflate(R.layout.m1010_newslistitems, null);
                }

                TextView head = (TextView) ViewFinder.findViewCached(ret, R.id.newsHead);
                TextView time = (TextView) ViewFinder.findViewCached(ret, R.id.newsTime);
                ImageView img = (ImageView) ViewFinder.findViewCached(ret, R.id.newsImage);
                TextView viewnum_text = (TextView) ViewFinder.findViewCached(ret, R.id.newsCount);

                // The view count field is always hidden in this list.
                viewnum_text.setVisibility(View.GONE);
                head.setText(getNews(position).getNewsTitle());
                time.setText(RequestSigner.formatTime(newsList.get(position).getNewsTime()));

                // A null or empty image address hides the thumbnail. Otherwise the image is loaded
                // with newslist_img_default_small passed as the default drawable.
                if (getNews(position).getFirstColImage() != null && !getNews(position).getFirstColImage().equals("")) {
                    NewsUrlBuilder.loadImage(getActivity(), getNews(position).getFirstColImage(), img, R.drawable.newslist_img_default_small);
                    img.setVisibility(View.VISIBLE);
                } else {
                    img.setVisibility(View.GONE);
                }
            }

            return ret;
        }

        @Override
        public int getCount() {
            return newsList == null ? 0 : newsList.size();
        }

        public NewsResponse.News getNews(int index) {
            return newsList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids change after a delete shifts the rows.
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

}
