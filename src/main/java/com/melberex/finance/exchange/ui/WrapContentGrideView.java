/*
 * GridView that keeps the given width but measures its height with a huge AT_MOST limit, so it
 * grows to fit every row.
 */
package com.melberex.finance.exchange.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class WrapContentGrideView extends GridView {
    public WrapContentGrideView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public WrapContentGrideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentGrideView(Context context) {
        super(context);
    }

    protected void onMeasure(int width, int height) {

        // MAX_VALUE / 4 because a MeasureSpec keeps its mode in the top two bits, leaving 30 bits
        // for the size.
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE / 4,
                MeasureSpec.AT_MOST));
    }

}
