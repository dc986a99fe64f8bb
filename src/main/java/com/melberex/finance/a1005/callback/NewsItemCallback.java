/*
 * Declares click callbacks for a news list row, each receiving the row's NewsViewHolder and its
 * adapter position.
 */
package com.melberex.finance.a1005.callback;

import com.melberex.finance.a1005.holder.NewsViewHolder;

public interface NewsItemCallback {
    void onItemClick(NewsViewHolder viewHolder, int position);

    void onTitleClick(NewsViewHolder viewHolder, int position);

    void onMoreClick(NewsViewHolder viewHolder, int position);

    void onImageClick(NewsViewHolder viewHolder, int position);
}
