package com.melberex.finance.core.widget.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * ListView whose rows each carry a swipe menu. setAdapter wraps every row in a SwipeMenuLayout
 * with a SwipeMenuView built from the creator's menu. A horizontal drag on a row is handed to that
 * row's SwipeMenuLayout, which opens or closes the menu; vertical drags and taps stay with the
 * list.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Menu on the right, opened by dragging left. SwipeMenuLayout's fling check only passes
     * leftward flings.
     */
    private static final int SWIPE_DIRECTION = 1;

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;

    private SwipeMenuLayout touchView;
    private int touchState = TOUCH_STATE_NONE;
    private float downX;
    private float downY;
    private int touchSlop;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The creator is read when a row is built, so it may be set after the adapter.
     */
    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new MenuAdapter(adapter));
    }

    /**
     * Sees every down, even one a menu button takes, and takes the gesture back from the button
     * once it turns horizontal.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_STATE_NONE;
                View view = getChildAt(pointToPosition((int) downX, (int) downY)
                        - getFirstVisiblePosition());
                // A touch on another row closes the open one.
                if (touchView != null && touchView.isOpen() && touchView != view) {
                    touchView.closeMenu();
                }
                touchView = view instanceof SwipeMenuLayout ? (SwipeMenuLayout) view : null;
                if (touchView != null) {
                    touchView.handleTouch(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down on the open row's content belongs to the row: no item click, and the
                // up closes the menu unless the drag opens it again.
                if (touchView != null && touchView.isOpen()) {
                    touchState = TOUCH_STATE_X;
                    cancelListTouch(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startSwipe(ev)) {
                    touchView.handleTouch(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_STATE_X) {
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        touchView.handleTouch(ev);
                    } else {
                        touchView.closeMenu();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Decides once per gesture, when it leaves the touch slop, whether it is a row swipe.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (touchState == TOUCH_STATE_NONE && touchView != null) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            if (dx > touchSlop && dx > dy) {
                touchState = TOUCH_STATE_X;
                cancelListTouch(ev);
            } else if (dy > touchSlop) {
                touchState = TOUCH_STATE_Y;
            }
        }
        return touchState == TOUCH_STATE_X;
    }

    /**
     * Ends the list's own press and tap handling for a gesture the row has taken.
     */
    private void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    public interface OnMenuItemClickListener {
        /**
         * Returning false closes the row's menu afterwards.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Wraps each row of the given adapter in a SwipeMenuLayout, and passes menu button taps on to
     * the list's OnMenuItemClickListener.
     */
    private class MenuAdapter implements WrapperListAdapter, SwipeMenuView.OnSwipeItemClickListener {

        private ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
            View content = adapter.getView(position,
                    layout == null ? null : layout.getContentView(), parent);
            if (layout == null || content != layout.getContentView()) {
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                SwipeMenuView menuView = new SwipeMenuView(menu, SwipeMenuListView.this);
                menuView.setOnSwipeItemClickListener(this);
                layout = new SwipeMenuLayout(content, menuView, null, null);
                layout.setSwipeDirection(SWIPE_DIRECTION);
            } else {
                // A recycled row may still be open from its previous position.
                layout.resetMenu();
            }
            layout.setPosition(position);
            return layout;
        }

        @Override
        public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
            boolean keepOpen = onMenuItemClickListener != null
                    && onMenuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
            if (!keepOpen) {
                ((SwipeMenuLayout) view.getParent()).closeMenu();
            }
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
