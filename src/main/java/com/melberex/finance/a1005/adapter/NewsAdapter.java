/*
 * RecyclerView adapter for a news home screen. Adapter position 0 uses view type 1, position 1
 * uses type 2, the last position uses the footer (type 0), and every position between is a news
 * row taken from newsList with an offset of two. The view type is also the index into layoutIds.
 * News rows are filled here; the other rows, and each news row as well, are passed to
 * NewsItemCallback.
 */
package com.melberex.finance.a1005.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a1005.holder.NewsViewHolder;
import com.melberex.finance.a1005.callback.NewsItemCallback;
import com.melberex.finance.a1005.model.OTCNewsResponse;
import com.melberex.finance.m1010.image.NewsUrlBuilder;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {

    /**
     * Index equals view type: 0 footer, 1 and 2 for the first two positions, 3 news row.
     */
    private int[] layoutIds = new int[]{R.layout.a1005_home_footer, R.layout.a1005_home_viewpage,
            R.layout.a1005_home_tab,R.layout.m1010_newslistitems};

    private NewsItemCallback listener;
    private Context context;

    private String channelCode;
    private List<OTCNewsResponse.News> newsList;
    private List<OTCNewsResponse.News> topNews;

    public NewsAdapter(Context context, String channelCode, List<OTCNewsResponse.News> topBanner,
                       List<OTCNewsResponse.News> newsList, NewsItemCallback listener) {
        this.context = context;
        this.channelCode = channelCode;
        this.topNews = topBanner;
        this.newsList = newsList;
        this.listener = listener;
    }

    /**
     * Replaces the channel and list, then refreshes every row.
     */
    public void setNewsList(String channelCode, List<OTCNewsResponse.News> newsList) {
        this.channelCode = channelCode;
        this.newsList = newsList;
        notifyDataSetChanged();
    }

    public void setTopNews(List<OTCNewsResponse.News> topNews) {
        this.topNews = topNews;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 news items the count is 8. Position 0 gives 1, position 1 gives 2, position 7
        // gives 0, and positions 2 to 6 give 3.
        return position == 0 ? 1 : position == 1 ? 2 : (position == getItemCount() - 1) ? 0 : (position >= 0) ? 3 : 3;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public NewsViewHolder createItemHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(this.layoutIds[viewType],
                parent, false);
        return new NewsViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(NewsViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case 3:
                //新闻列表
                position = position - 2;
                listener.onImageClick(holder, position);
                OTCNewsResponse.News news = newsList.get(position);
                holder.headTitle.setText(news.title);

                setTitleColor(holder.headTitle, news.readState);

                // Holders are reused, so the label is hidden first and shown only when this item
                // sets it.
                holder.typeText.setVisibility(View.GONE);

                // The flag label is shown only for these two channel codes.
                if (channelCode.equals("OBT0") || channelCode.equals("OBT2")) {
                    if (!TextUtils.isEmpty(news.getFlag())) {
                        holder.typeText.setText(news.getFlag());
                        holder.typeText.setVisibility(View.VISIBLE);
                    }
                }
                // Items whose nid is "0" show their flag in the time field and no view count.
                if ("0".equals(news.nid)) {
                    holder.typeText.setVisibility(View.GONE);
                    holder.countText.setText("");
                    holder.timeText.setText(news.flag);
                } else {
                    String viewnum = news.viewnum;
                    if (TextUtils.isEmpty(viewnum) || "0".equals(viewnum)) {
                        // INVISIBLE rather than GONE keeps the row layout unchanged when there is
                        // no count.
                        holder.countText.setVisibility(View.INVISIBLE);
                        holder.countText.setText(" ");
                    } else {
                        holder.countText.setVisibility(View.VISIBLE);
                        holder.countText.setText(context.getString(R.string.format_browser, viewnum));
                    }
                    holder.timeText.setText(RequestSigner.formatTime(news.getPublish()));
                }
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (!TextUtils.isEmpty(news.picture)) {
                    NewsUrlBuilder.loadImage(context,
                            news.getPicture(), holder.imageView,
                            R.drawable.newslist_img_default_small);
                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    holder.imageView.setVisibility(View.GONE);
                }
                break;

            //更多布局
            case 0:
                listener.onMoreClick(holder, position);
                break;

            //轮播图布局
            case 1:
                listener.onItemClick(holder, position);
                break;

            //标题布局
            case 2:
                listener.onTitleClick(holder, position);
                break;

            default:
                listener.onImageClick(holder, position);
        }

    }

    @Override
    public int getItemCount() {
        // The three extra rows are the two header rows and the footer; a null list gives no rows
        // at all.
        return newsList == null ? 0 : newsList.size() + 3;
    }

    private void setTitleColor(TextView title, int state) {
        int color;
        // Read state 1 uses the read colour; any other value uses the normal title colour.
        if (state == 1) {
            color = context.getResources().getColor(R.color.text_color_readed);
        } else {
            color = context.getResources().getColor(R.color.item_title_color);
        }
        title.setTextColor(color);
    }
}
