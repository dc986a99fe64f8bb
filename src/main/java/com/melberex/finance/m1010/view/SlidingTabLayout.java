/*
 * Builds one TextView title per page of the attached ViewPager inside a TabIndicatorView, then
 * keeps the indicator and the horizontal scroll in step with the pager. The private PagerListener
 * follows the page events first and then forwards each one to the listener set through
 * setOnPageChangeListener. setViewPager needs the pager's adapter already in place to build
 * titles, and refreshTabs must be called again whenever the adapter's pages change.
 */
package com.melberex.finance.m1010.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * The tab strip over a ViewPager: one title a page (the adapter's getPageTitle), drawn by
 * TabIndicatorView with the bar under the selected one. It scrolls so that the selected title sits
 * titleOffset pixels from the left edge, follows the pager while it is swiped, and a tapped title
 * selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabIndicatorView tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Kept as one final instance so that setViewPager can remove exactly this listener from the
     * previous pager.
     */
    private final ViewPager.OnPageChangeListener pagerListener = new PagerListener();
    private int titleOffset;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when all titles together are narrower than this
        // view.
        setFillViewport(true);
        tabStrip = new TabIndicatorView(context);
        tabStrip.setOnWidthChangeListener(new TabIndicatorView.OnIndicatorWidthListener() {
            @Override
            public void onWidthChanged(int width) {
            }
        });
        addView(tabStrip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setNightMode(boolean night) {
        tabStrip.setDark(night);
        tabStrip.invalidate();
    }

    /** Distance in pixels from the left edge at which the selected title is kept. */
    public void setTitleOffset(int offset) {
        titleOffset = offset;
    }

    public void setSelectedDrawable(Bitmap bitmap) {
        tabStrip.setIndicatorBitmap(bitmap);
    }

    /** Receives the pager's page events after the strip has followed them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaches from the old pager first, so that a replaced pager no longer moves this
            // strip.
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pagerListener);
        }
        refreshTabs();
    }

    public void setCurrentItem(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
            // Moves the indicator at once with a zero offset, and so does not rely on the pager's
            // callbacks to place it.
            tabStrip.setPositionAndOffset(position, 0f);
            scrollToTab(position, 0);
        }
    }

    /** Rebuilds the titles from the pager's adapter, after its pages have changed. */
    public void refreshTabs() {
        // Titles are cleared before the early return, so a null pager or adapter leaves an empty
        // strip rather than stale titles.
        tabStrip.removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        // Horizontal padding of 12 dp converted to pixels, for example 24 px at a density of 2.
        int padding = (int) (12 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = new TextView(getContext());
            title.setTag("tvintab");
            title.setText(adapter.getPageTitle(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setGravity(Gravity.CENTER);
            title.setPadding(padding, 0, padding, 0);
            final int position = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(title, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Clamps the pager's page to the last title; with an empty adapter this gives -1, and the
        // indicator is left untouched.
        int current = Math.min(viewPager.getCurrentItem(), adapter.getCount() - 1);
        if (current >= 0) {
            tabStrip.setPositionAndOffset(current, 0f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int position, int positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Example: a tab whose left edge is at 400 px, with a titleOffset of 100, scrolls the
        // strip to 300 px and leaves the tab 100 px from the edge.
        int target = tab.getLeft() + positionOffset;
        // The first tab at rest is not shifted, so the strip scrolls to 0 instead of to a negative
        // position.
        if (position > 0 || positionOffset > 0) {
            target -= titleOffset;
        }
        scrollTo(target, 0);
    }

    private class PagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores pages beyond the built titles, as happens when the adapter has grown and
            // refreshTabs has not yet run.
            if (position < tabStrip.getChildCount()) {
                tabStrip.setPositionAndOffset(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                // Turns the fractional page offset into pixels of the current tab's width; for
                // example, 0.5 of a 200 px tab scrolls 100 px, so the strip glides between tabs
                // while the pager is swiped.
                scrollToTab(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so that onPageSelected can tell a settled change from one that is still
            // animating.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While a drag or settle is running, onPageScrolled is already moving the indicator,
            // and snapping it to offset 0 here would make it jump ahead; only a change made while
            // idle is applied directly.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE && position < tabStrip.getChildCount()) {
                tabStrip.setPositionAndOffset(position, 0f);
                scrollToTab(position, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
