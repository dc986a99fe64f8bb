/*
 * Caches the child views of one news list row, choosing which views to look up from the view type
 * passed at construction. Types 1, 2 and 0 each fill their own group of fields and return early: a
 * pager with a title and radio group, seven tab labels, or the load-more text with its progress
 * bar. Any other type gets the head title and type label, and type 3 also gets the image, count
 * and time views. Fields outside the chosen group stay null, so callers must read only the ones
 * that match the row's type.
 */
package com.melberex.finance.a1005.holder;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melberex.finance.R;

public class NewsViewHolder extends RecyclerView.ViewHolder {
    public ViewPager viewPager;
    public RadioGroup radioGroup;
    public TextView titleView;

    public TextView tab0;
    public TextView tab1;
    public TextView tab2;
    public TextView tab3;
    public TextView tab4;
    public TextView tab5;
    public TextView tab6;
    public TextView moreText;
    public ProgressBar moreProgress;

    public TextView headTitle;
    public TextView typeText;
    public ImageView imageView;
    public TextView countText;
    public TextView timeText;
    public View itemView;

    public NewsViewHolder(View itemView, int viewType) {
        super(itemView);
        // Sets this class's own public itemView field, which hides the superclass field of the
        // same name; both refer to the same root view.
        this.itemView = itemView;
        if (viewType == 1) {
            viewPager = (ViewPager) itemView.findViewById(R.id.a1005_list_imgnews_vp);
            // Uses the same newsHead id as ordinary rows, but for this type the view is stored in
            // titleView, not headTitle.
            titleView = (TextView) itemView.findViewById(R.id.newsHead);
            radioGroup = (RadioGroup) itemView.findViewById(R.id.home_imgnews_rg);
            return;
        }
        if (viewType == 2) {
            tab0 = (TextView) itemView.findViewById(R.id.home00);
            tab1 = (TextView) itemView.findViewById(R.id.home01);
            tab2 = (TextView) itemView.findViewById(R.id.home02);
            tab3 = (TextView) itemView.findViewById(R.id.home03);
            tab4 = (TextView) itemView.findViewById(R.id.home04);
            tab5 = (TextView) itemView.findViewById(R.id.home05);
            tab6 = (TextView) itemView.findViewById(R.id.home06);
            return;
        }
        if (viewType == 0) {
            moreText = (TextView) itemView.findViewById(R.id.newsmore);
            moreProgress = (ProgressBar) itemView.findViewById(R.id.newsmore_pb);
            return;
        }

        headTitle = (TextView) itemView.findViewById(R.id.newsHead);
        typeText = (TextView) itemView.findViewById(R.id.newsType);
        if (viewType == 3) {
            imageView = (ImageView) itemView.findViewById(R.id.newsImage);
            countText = (TextView) itemView.findViewById(R.id.newsCount);
            timeText = (TextView) itemView.findViewById(R.id.newsTime);
        }
    }
}
