/*
 * A GridView that measures to the full height of all its rows, so it can sit inside a scrolling
 * parent.
 */
package com.melberex.finance.chart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 *	自定义GridView来适配ScrollView
 */
public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Integer.MAX_VALUE >> 2 is the largest size the spec's bits hold, so with AT_MOST the grid
     * takes the height of every row.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
