/*
 * Wraps one list row: a content view plus a SwipeMenuView laid out beside it, off the row's edge,
 * that slides in as the content is dragged sideways. handleTouch tracks the drag, moves both views
 * through layoutContent, and on release calls openMenu or closeMenu. Those start a scroller, and
 * computeScroll keeps laying out from the scroller's position and posting redraws until it ends.
 * swipeDirection 1 keeps the menu on the right and opens it on a leftward drag, and any other
 * value puts the menu on the left. Only 1 or -1 let drags move the views.
 */
package com.melberex.finance.core.widget.swipemenu;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class SwipeMenuLayout extends FrameLayout {

    private View contentView;
    private SwipeMenuView menuView;
    private int downX;
    private int position;
    // 菜单状态：0 关闭，1 打开
    private int menuState = 0;
    /**
     * Set by the gesture listener on a fast leftward fling, so a short release can still open the
     * menu.
     */
    private boolean swiped;

    private GestureDetector.OnGestureListener gestureListener;
    private GestureDetectorCompat gestureDetector;
    private Interpolator closeInterpolator;
    private Interpolator openInterpolator;

    private ScrollerCompat closeScroller;
    private ScrollerCompat openScroller;
    /**
     * Offset the content had when closeMenu started; computeScroll counts down from it.
     */
    private int scrollStart;

    /**
     * Field initializers run after super(), so getContext() already works here. At density 2 these
     * are 30 px and -1000 px per second, and the negative velocity bound means only leftward
     * flings qualify.
     */
    private int swipeThreshold = dpToPx(15);
    private int flingVelocityThreshold = -dpToPx(500);
    /**
     * Defaults to 0, which keeps the content still until setSwipeDirection is called.
     */
    private int swipeDirection;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
        menuView.setPosition(position);
    }

    public SwipeMenuLayout(View contentView, SwipeMenuView menuView,
                           Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        this.closeInterpolator = closeInterpolator;
        this.openInterpolator = openInterpolator;
        this.contentView = contentView;
        this.menuView = menuView;
        // Set before any touch so SwipeMenuView.onClick can ask isOpen().
        this.menuView.setLayout(this);
        init();
    }

    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    /**
     * 初始化工作
     */
    private void init() {
        // 设置size: height = WRAP_CONTENT; width = MATCH_PARENT;
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);

        setLayoutParams(lp);
        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                swiped = false;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
                // Example: with thresholds 30 and -1000, a 40 px leftward fling at -1200 px/s sets
                // swiped. A rightward fling never does, whatever the direction setting.
                if (Math.abs(e1.getX() - e2.getX()) > swipeThreshold
                        && velX < flingVelocityThreshold) {
                    swiped = true;
                }
                return super.onFling(e1, e2, velX, velY);
            }
        };

        // 手势操作
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
        //close:指：menu隐藏
        if (closeInterpolator != null) {
            closeScroller = ScrollerCompat.create(getContext(), closeInterpolator);
        } else {
            closeScroller = ScrollerCompat.create(getContext());
        }
        //open:指：menu显露
        if (openInterpolator != null) {
            openScroller = ScrollerCompat.create(getContext(), openInterpolator);
        } else {
            openScroller = ScrollerCompat.create(getContext());
        }

        // 初始化ContentView，设置LayoutParams
        LayoutParams contentParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(contentParams);

        // Ids below 1 are replaced so the content has a positive id, and the menu always takes id
        // 2.
        if (contentView.getId() < 1) {
            contentView.setId(1);
        }

        // 初始化menuView，由构造器传入
        // set menuView's id
        menuView.setId(2);
        menuView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // 将contentView和menuView添加进来 即（自定义的长条形布局）
        addView(contentView);
        addView(menuView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    /**
     * 处理触摸事件，拖动内容并在抬起时打开或关闭菜单
     *
     * @param ev
     */
    public boolean handleTouch(MotionEvent ev) {
        // Every event also goes to the gesture detector first, so a fling can set swiped before
        // ACTION_UP is handled here.
        gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                swiped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moved left. Example: with menu width 200, direction 1,
                // the menu open and the finger moved 50 px right, -50 + 200 = 150, so the drag
                // continues from the open position.
                int dis = (int) (downX - ev.getX());

                if (menuState == 1) {
                    //当已经Open了,再次偏移
                    dis += menuView.getWidth() * swipeDirection;
                }

                layoutContent(dis);
                break;
            case MotionEvent.ACTION_UP:
                // Example: with menu width 200, a release 120 px left of the down point gives 120
                // > 100 and sign 1 matching direction 1, so the menu opens. A 60 px drag without a
                // fling closes it and returns false.
                if (swiped
                        || Math.abs(downX - ev.getX()) > (menuView.getWidth() / 2)) {
                    if (Math.signum(downX - ev.getX()) == swipeDirection) {
                        openMenu();
                    } else {
                        closeMenu();
                        return false;
                    }
                } else {
                    closeMenu();
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * The state flips when openMenu or closeMenu starts, so this already reports the target state
     * during the 350 ms animation.
     */
    public boolean isOpen() {
        return menuState == 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Clamps the offset between 0 and the menu width on the swipe side, and drags the other way
     * pin it to 0. Example with direction 1 and width 200: 250 becomes 200, and -30 becomes 0.
     */
    private void layoutContent(int dis) {

        if (Math.signum(dis) != swipeDirection) {
            dis = 0;
        } else if (Math.abs(dis) > menuView.getWidth()) {
            dis = menuView.getWidth() * swipeDirection;
        }
        //正常显示     regionLeft regionTop          regionRight    regionBottom
        //             0             0                getWidth()     getMeasuredHeight()
        contentView.layout(-dis, contentView.getTop(),
                contentView.getWidth() - dis, getMeasuredHeight());

        // The menu stays flush with the content's right edge, or its left edge for the other
        // direction, so both move as one strip.
        if (swipeDirection == 1) {//向左滑动的时候　MenuView显示在屏幕右半边
            menuView.layout(contentView.getWidth() - dis, menuView.getTop(),
                    contentView.getWidth() + menuView.getWidth() - dis, menuView.getBottom());
        } else {//向右滑动的时候　MenuView显示在屏幕左半边
            menuView.layout(-menuView.getWidth() - dis, menuView.getTop(),
                    -dis, menuView.getBottom());
        }
    }

    @Override
    public void computeScroll() {
        // Runs on each draw. The open scroller moves a full menu width from the current offset,
        // and layoutContent clamps any overshoot.
        if (menuState == 1) {
            if (openScroller.computeScrollOffset()) {
                layoutContent(openScroller.getCurrX() * swipeDirection);
                postInvalidate();
            }
        } else {
            if (closeScroller.computeScrollOffset()) {
                // Example: scrollStart 200 with currX going from 0 to 200 gives offsets 200 down
                // to 0.
                layoutContent((scrollStart - closeScroller.getCurrX()) * swipeDirection);
                postInvalidate();
            }
        }
    }

    public void closeMenu() {
        menuState = 0;
        if (swipeDirection == 1) {
            // For direction 1 the current offset is minus the content's left edge; on the other
            // side the menu's right edge gives the same distance.
            scrollStart = -contentView.getLeft();
            closeScroller.startScroll(0, 0, menuView.getWidth(), 0, 350);
        } else {
            scrollStart = menuView.getRight();
            closeScroller.startScroll(0, 0, menuView.getWidth(), 0, 350);
        }
        postInvalidate();
    }

    public void openMenu() {
        menuState = 1;
        if (swipeDirection == 1) {
            // Starting from the current offset lets a half-dragged row finish from where it is.
            // For example, content left -50 starts at 50 and ends at 250, which is clamped to 200.
            openScroller.startScroll(-contentView.getLeft(), 0, menuView.getWidth(), 0, 350);
        } else {
            openScroller.startScroll(contentView.getLeft(), 0, menuView.getWidth(), 0, 350);
        }
        postInvalidate();
    }

    // 完成已打开的Item的关闭
    // 只有菜单处于打开状态时才重新布局
    public void resetMenu() {
        // Snaps the row closed without animation, and first stops any running close animation.
        if (closeScroller.computeScrollOffset()) {
            closeScroller.abortAnimation();
        }
        if (menuState == 1) {
            menuState = 0;
            layoutContent(0);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public SwipeMenuView getMenuView() {
        return menuView;
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The menu is measured at the row's exact height with an unconstrained width, so its items
        // decide its width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 这里主要是将SwipeMenu的高度变得和SwipeMenuLayout一样的高度（单位：像素）
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 这里主要是将contentView显示出来
        // 单位px；提供的坐标系左上角是（0，0），右上角（measureWidth，0）；左下角（0，measureHeight），右下角（measureWidth，measureHeight）
        contentView.layout(0, 0, getMeasuredWidth(), contentView.getMeasuredHeight());
        // 这里主要是将menuView隐藏起来，放置在屏幕边缘之外
        // 左上右下
        if (swipeDirection == 1) {//向左滑动的时候　MenuView显示在屏幕右半边
            menuView.layout(getMeasuredWidth(), 0,
                    getMeasuredWidth() + menuView.getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        } else {//向右滑动的时候　MenuView显示在屏幕左半边
            menuView.layout(-menuView.getMeasuredWidth(), 0,
                    0, contentView.getMeasuredHeight());
        }
    }

    public void setMenuHeight(int height) {
        Log.i("byz", "pos = " + position + ", height = " + height);
        LayoutParams lp = (FrameLayout.LayoutParams) menuView.getLayoutParams();
        // Only a changed height is applied, so repeated calls with the same value cause no new
        // layout.
        if (lp.height != height) {
            lp.height = height;
            menuView.setLayoutParams(menuView.getLayoutParams());
        }
    }
}
