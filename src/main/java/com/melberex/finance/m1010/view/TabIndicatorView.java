/*
 * Draws a row of tab titles with a short bar under the selected one, using a light or a dark pair
 * of colors. The caller reports scroll progress through setPositionAndOffset, which stores the
 * selected index and the fractional offset and then invalidates. onDraw then recolors each child's
 * TextView tagged "tvintab" and places the bar. Between tabs, the bar's span is interpolated
 * toward the next child and stretched in the direction of travel, and the new width goes to the
 * registered listener.
 */
package com.melberex.finance.m1010.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab指示视图
 */
@SuppressWarnings("WeakerAccess")
class TabIndicatorView extends LinearLayout {

    private final Paint indicatorPaint;
    private int selectedIndex;
    /**
     * Fraction of the way from selectedIndex toward the next tab; it is 0 when the tabs are at
     * rest.
     */
    private float positionOffset;
    private final int indicatorHeight;
    /**
     * The constructor always replaces this with 8dp, so the initial 20 is never used in onDraw.
     */
    private int halfWidth = 20;
    private boolean indicatorHidden;
    private int selectedColorLight = 0xFFC32228;
    private int selectedColorDark = 0xFFFFFFFF;
    private int unselectedColorLight = 0xFF333333;
    private int unselectedColorDark = 0xFF989FB7;
    private boolean dark;

    /**
     * 底部指示符图片
     */
    private Bitmap indicatorBitmap;

    /**
     * Offset seen on the previous draw. Comparing it with the current offset tells onDraw whether
     * the swipe moves forward or back. It is reset to 0 whenever the tabs settle.
     */
    private float lastOffset = 0f;

    /**
     * Receives the interpolated indicator width on every mid-swipe draw.
     */
    private OnIndicatorWidthListener widthListener;

    public int getSelectedColor() {
        return isDark() ? selectedColorDark : selectedColorLight;
    }

    public int getUnselectedColor() {
        return isDark() ? unselectedColorDark : unselectedColorLight;
    }

    public Bitmap getIndicatorBitmap() {
        return indicatorBitmap;
    }

    public void setIndicatorBitmap(Bitmap indicatorBitmap) {
        this.indicatorBitmap = indicatorBitmap;
    }

    public boolean isDark() {
        return dark;
    }

    /**
     * This only stores the flag, so the new colors appear on the next draw; call invalidate for an
     * immediate update.
     */
    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public interface OnIndicatorWidthListener {
        /**
         * 宽度发生变化
         *
         * @param width 宽度
         */
        public void onWidthChanged(int width);
    }

    TabIndicatorView(Context context) {
        this(context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout, like other ViewGroups, skips onDraw by default. Without this line the text
        // colors and the indicator would never be painted.
        setWillNotDraw(false);

        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;


        //指示器半宽8dp
        halfWidth = (int) (8 * density);

        //底部指示器高度2dp
        indicatorHeight = (int) (2 * density);

        indicatorPaint = new Paint();
    }

    /**
     * Called on every scroll step. position must be a valid child index, because onDraw looks the
     * child up without a bounds check.
     */
    void setPositionAndOffset(int position, float positionOffset) {
        selectedIndex = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();

        int childCount = getChildCount();

        if (childCount > 0) {
            // Every child must contain a TextView tagged "tvintab". All of them are first reset to
            // the unselected color, so only the selected one ends up highlighted.
            for (int i = 0; i < childCount; i++) {
                View childview = getChildAt(i);
                TextView textview = (TextView) childview.findViewWithTag("tvintab");
                textview.setTextColor(getUnselectedColor());
            }
            View selectedTitle = getChildAt(selectedIndex);
            TextView selectedTV = (TextView) selectedTitle.findViewWithTag("tvintab");
            selectedTV.setTextColor(getSelectedColor());

            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = getSelectedColor();
            int nextColor = getSelectedColor();

            // Interpolation happens only mid-swipe and never from the last tab, since there is no
            // next child to move toward.
            if (positionOffset > 0f && selectedIndex < getChildCount() - 1) {
                if (color != nextColor) {
                    color = blendColors(nextColor, color, positionOffset);
                }

                View nextTitle = getChildAt(selectedIndex + 1);
                // Each edge moves linearly toward the next tab's matching edge, and each term is
                // truncated separately. For example, left 0, next left 200 and offset 0.25 give 0
                // + 50 = 50.
                left = (int) (left * (1.0f - positionOffset)) + (int) (positionOffset * nextTitle.getLeft());
                right = (int) (right * (1.0f - positionOffset)) + (int) (nextTitle.getRight() * positionOffset);
                // A listener must be registered before a non-zero offset is drawn on any tab that
                // has a successor.
                widthListener.onWidthChanged(right - left);
            }
            //底部指示器颜色
            indicatorPaint.setColor(color);

            if (!indicatorHidden) {
                int lineWidth;
                if (getIndicatorBitmap() != null) {
                    Bitmap bitmap = getIndicatorBitmap();
                    drawIndicatorBitmap(canvas, bitmap, left, 18, right - left, height - 36);
                } else {
                    int center = (left + right) / 2;
                    lineWidth = right - left;
                    // At rest the bar is a fixed 2 * halfWidth wide and centered under the tab,
                    // whatever the tab's own width.
                    if (positionOffset == 0f) {
                        canvas.drawRect(center  - halfWidth, height - indicatorHeight, center + halfWidth, height, indicatorPaint);
                        lastOffset = 0;
                    } else {
                        // A rising offset means moving toward the next tab, so the right edge
                        // stretches by lineWidth * (1 - offset); a falling offset stretches the
                        // left edge by lineWidth * offset instead. With lineWidth 200 and offset
                        // 0.25 moving forward, the bar reaches 150px past center + halfWidth.
                        if (lastOffset < positionOffset) {
                            canvas.drawRect(center - halfWidth, height - indicatorHeight, center + halfWidth + lineWidth * (1.0f - positionOffset), height, indicatorPaint);
                        } else {
                            canvas.drawRect(center - halfWidth - lineWidth * positionOffset, height - indicatorHeight, center + halfWidth, height, indicatorPaint);
                        }
                        lastOffset = positionOffset;
                    }
                }

            }
        }
    }

    /**
     * Scales the whole bitmap (the null source rect) into the box that starts at x, y and measures
     * w by h, drawn with the default paint.
     */
    public static void drawIndicatorBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int w, int h) {
        Rect dst = new Rect();

        dst.left = x;
        dst.top = y;
        dst.right = dst.left + w;
        dst.bottom = dst.top + h;
        canvas.drawBitmap(bitmap, null, dst, null);
    }

    /**
     * 颜色混合，这里比较简单，没有考虑Alpha值
     *
     * @param color1 第一个颜色
     * @param color2 第二个颜色
     * @param ratio  第一个颜色的比例
     * @return 混合后的颜色
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Mixes each RGB channel linearly and truncates the result; for example, ratio 0.25 of red
        // 255 with red 0 gives 63. The result is always fully opaque, because Color.rgb sets alpha
        // to 255.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public void setOnWidthChangeListener(
            OnIndicatorWidthListener listener) {
        this.widthListener = listener;
    }
}
