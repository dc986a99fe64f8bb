/*
 * ListView whose measured height is the sum of all item heights plus the dividers between them, so
 * every row is shown at once.
 */
package com.melberex.finance.exchange.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class WrapContentListView extends ListView {

    public WrapContentListView(Context context) {
        super(context);
    }

    public WrapContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentListView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ListAdapter adapter = this.getAdapter();
        if (adapter != null) {
            int listViewHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is built fresh, without a recycled view, and measured with unspecified
                // width and height so its natural height counts.
                View listItem = adapter.getView(i, null, this);
                listItem.measure(0, 0);
                listViewHeight += listItem.getMeasuredHeight();
            }
            // Dividers sit only between rows: three rows of 100 with a 2-pixel divider give 2*2 +
            // 300 = 304.
            setMeasuredDimension(widthMeasureSpec, Math.max(0, adapter.getCount() - 1)
                    * getDividerHeight() + listViewHeight);
        }
    }

}
