/*
 * A ListView whose rows can be deleted, pinned or dragged to a new place by touching icons inside
 * each row. On ACTION_DOWN, onInterceptTouchEvent checks the touched row's delete, pin and drag
 * icons by x range. A delete touch is reported straight away. A pin or drag touch copies the row
 * into a floating window (showDragImage) and sets isTopDrag or isDragging. onTouchEvent then moves
 * the image, tracks the hover position, collapses the source row and auto-scrolls. On up or cancel
 * it removes the image, reports the move to the DropListener and restores row heights. The two
 * handlers share the drag fields, so interception must set them first.
 */
package com.melberex.finance.a1004.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melberex.finance.R;
import com.melberex.finance.mxxxx.util.ThemeUtil;

/**
 * 可拖拽item的ListView。这个List的限制使用是列表中的item必须拥有相同的高度
 * 使用DropListener监听拖拽结果
 *
 */
public class DraggableListView extends ListView {

    /**
     * Callback for drop results; positions come from pointToPosition, so they are adapter
     * positions.
     */
    public interface DropListener {
        /**
         * 拖拽item释放后的回调
         * @param from             从这个位置拖拽
         * @param to               拖拽到该位置
         */
        void onItemMoved(int from, int to);
        /**
         * Called on touch down over the pin icon, before any finger movement; releasing later also
         * reports onItemMoved(from, 0).
         */
        void onItemPinned(int from);
        /**
         * Called as soon as a touch lands in the delete icon's horizontal range; no drag state is
         * set up.
         */
        void onItemDeleted(int from);
    }

    // 监听拖拽释放事件
    private DropListener dropListener;

    private int touchOffsetY; // 触击点距离item顶部的距离
    /**
     * Equals ev.getRawY() minus list-local y at touch down, and is added back to turn a list y
     * into a screen y for the floating window.
     */
    private int rawOffsetY; // 屏幕距离控件顶部的距离

    /**
     * Overwritten with the touched row's real height on every ACTION_DOWN; the initial values only
     * apply before the first touch.
     */
    private int itemHeight = 112; // item的高度，要求所有的item必须有相等的高度
    private int halfItemHeight = 56;
    private int doubleItemHeight = 224;
    private int tripleItemHeight = 336;
    /**
     * Auto-scroll thresholds in list coordinates: above upperEdge scrolls up, below lowerEdge
     * scrolls down.
     */
    private int upperEdge; // 列表上边的有效区域
    private int lowerEdge; // 列表下边的有效区域
    /**
     * Shared scratch rectangle, overwritten by onTouchEvent, onInterceptTouchEvent and
     * findChildPosition; it holds no state between calls.
     */
    private Rect hitRect = new Rect();
    private WindowManager windowManager; // 窗体管理器
    private WindowManager.LayoutParams dragLayoutParams; // 拖拽图片窗体的属性配置，自定义悬浮视图会用到
    private ImageView dragImageView; // 拖拽的图片视图
    private Bitmap dragBitmap;
    /**
     * Background colours for the floating image, chosen in showDragImage by night mode.
     */
    private int normalBackground = 0xffffffff;
    private int highlightBackground = 0xff1b1c21;
    private int listHeight; // 该列表的高度
    /**
     * Adapter position the dragged row would be dropped at; kept in step with the finger during
     * ACTION_MOVE.
     */
    private int hoverPosition;

    private int dragFromPosition; // 从这个位置开始
    private final int touchSlop; // 触击判定的最小移动距离

    public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    public DraggableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Taken only after interception created a floating image for a pin or drag; every event is
        // then consumed by returning true.
        if (dropListener != null && dragImageView != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Rect r = hitRect;
                    dragImageView.getDrawingRect(r);
                    // The floating window and its bitmap are released before any callback runs.
                    removeDragImage();
                    // A move is reported only when the hover position is a valid adapter index.
                    if (dropListener != null && hoverPosition >= 0
                            && hoverPosition < getCount()) {
                        if (isDragging) {
                            isDragging = false;
                            dropListener.onItemMoved(dragFromPosition, hoverPosition);
                        }
                        // A pin gesture ends by reporting a move of the pinned row to position 0.
                        if (isTopDrag) {
                            isTopDrag = false;
                            dropListener.onItemMoved(dragFromPosition, 0);
                        }
                    }
                    isDragging = false;
                    isTopDrag = false;
                    // Gives every child its full height and makes it visible again, undoing
                    // hideDraggedItem.
                    restoreItemLayouts(false);
                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // A pin gesture leaves the image where it was shown; only a drag follows the
                    // finger.
                    if (isDragging && !isTopDrag) {
                        int x = (int) ev.getX();
                        int y = (int) ev.getY();
                        updateDragPosition(x, y);
                        int itemnum = getTargetPosition(y);
                        if (itemnum >= 0) {
                            // Row layouts are recomputed only on the first event or when the hover
                            // target changes, not on every move.
                            if (action == MotionEvent.ACTION_DOWN || itemnum != hoverPosition) {
                                hoverPosition = itemnum;
                                hideDraggedItem();
                            }
                            updateScrollBounds(y);
                            final int speed;
                            // Speed steps with distance past an edge. With listHeight 900 and
                            // lowerEdge 600, y 700 is below (900+600)/2=750 and gives 4, while y
                            // 800 gives 16. With upperEdge 300, y 100 is below 150 and gives -16.
                            if (y > lowerEdge) {
                                speed = y > (listHeight + lowerEdge) / 2 ? 16
                                        : 4;
                            } else if (y < upperEdge) {
                                speed = y < upperEdge / 2 ? -16 : -4;
                            } else {
                                speed = 0;
                            }
                            if (speed != 0) {
                                // Scrolls by re-anchoring the row at the list's vertical middle:
                                // its top minus speed moves the content up by speed pixels for a
                                // positive speed.
                                int ref = pointToPosition(0, listHeight / 2);
                                if (ref == AdapterView.INVALID_POSITION) {
                                    // The middle point can fall on a divider; this probes the
                                    // divider height plus 64 pixels lower.
                                    ref = pointToPosition(0, listHeight / 2
                                            + getDividerHeight() + 64);
                                }
                                // getChildAt returns null for an out-of-range index, so an invalid
                                // ref skips scrolling for this event.
                                View v = getChildAt(ref - getFirstVisiblePosition());
                                if (v != null) {
                                    int pos = v.getTop();
                                    setSelectionFromTop(ref, pos - speed);
                                }
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public boolean isDragging = false;
    public boolean isTopDrag = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // 是否拖拽开始的判定
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    int itemnum = pointToPosition(x, y); // 触击点的item编号
                    if (itemnum == AdapterView.INVALID_POSITION) { // 如果不是有效item，不会是拖拽操作
                        break;
                    }
                    // Child index is the adapter position minus the first visible position.
                    ViewGroup viewgroup = (ViewGroup) getChildAt(itemnum - getFirstVisiblePosition());
                    itemHeight = viewgroup.getHeight();
                    halfItemHeight = viewgroup.getHeight() / 2;
                    // Distance from the row top to the finger; keeping it fixed makes the floating
                    // image stay under the same grab point.
                    touchOffsetY = y - viewgroup.getTop();
                    rawOffsetY = (int) ev.getRawY() - y;

                    // Rows are expected to contain this, the pin icon and the drag icon. Only the
                    // x range is tested, so any touch in that column of the row counts.
                    View dragView = viewgroup.findViewById(R.id.img_edit_delete);
                    Rect bounds = hitRect;
                    bounds.left = dragView.getLeft();
                    bounds.right = dragView.getRight();
                    bounds.top = dragView.getTop();
                    bounds.bottom = dragView.getBottom();
                    if (bounds.left < x && x < bounds.right) {
                        dropListener.onItemDeleted(itemnum);
                        // Returning false leaves the gesture to normal ListView handling; no image
                        // exists, so onTouchEvent falls through to super.
                        return false;
                    }

                    dragView = viewgroup.findViewById(R.id.img_edit_top);
                    bounds = hitRect;
                    bounds.left = dragView.getLeft();
                    bounds.right = dragView.getRight();
                    bounds.top = dragView.getTop();
                    bounds.bottom = dragView.getBottom();
                    if (bounds.left < x && x < bounds.right) {
                        dropListener.onItemPinned(itemnum);
                        // The drawing cache is copied with createBitmap before the cache is
                        // disabled, so the floating image keeps its own pixels.
                        viewgroup.setDrawingCacheEnabled(true);
                        viewgroup.buildDrawingCache(true);
                        isTopDrag = true;
                        showDragImage(Bitmap.createBitmap(viewgroup
                                .getDrawingCache()), y);
                        hoverPosition = itemnum;
                        dragFromPosition = hoverPosition;
                        listHeight = getHeight();
                        viewgroup.setDrawingCacheEnabled(false);
                        return false;
                    } else {
                        dragView = viewgroup.findViewById(R.id.img_edit_drag);
                        bounds = hitRect;
                        bounds.left = dragView.getLeft();
                        bounds.right = dragView.getRight();
                        bounds.top = dragView.getTop();
                        bounds.bottom = dragView.getBottom();
                        if (bounds.left < x && x < bounds.right) {
                            viewgroup.setDrawingCacheEnabled(true);
                            viewgroup.buildDrawingCache(true);
                            isDragging = true;
                            showDragImage(Bitmap.createBitmap(viewgroup
                                    .getDrawingCache()), y);
                            hoverPosition = itemnum;
                            dragFromPosition = hoverPosition;
                            listHeight = getHeight();
                            int touchSlop = this.touchSlop;
                            // Edges start at least touchSlop away from the finger. With listHeight
                            // 900, slop 16 and y 400, upperEdge is min(384,300)=300 and lowerEdge
                            // is max(416,600)=600. With y 250, upperEdge is 234, so a touch near
                            // the top does not scroll until the finger moves further.
                            upperEdge = Math.min(y - touchSlop, listHeight / 3);
                            lowerEdge = Math.max(y + touchSlop, listHeight * 2 / 3);
                            viewgroup.setDrawingCacheEnabled(false);
                            return false;
                        } else {
                            // A touch on no icon clears the image reference, so onTouchEvent hands
                            // events to the ListView.
                            dragImageView = null;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 根据拷贝的视图创建拖拽的镜像图片
     * @param bm                             视图的bitmap
     * @param y                              触点的垂直位置
     */
    private void showDragImage(Bitmap bm, int y) {
        // Clears any previous floating image and recycles its bitmap before a new one is shown.
        removeDragImage();

        dragLayoutParams = new WindowManager.LayoutParams();

        dragLayoutParams.gravity = Gravity.TOP;
        dragLayoutParams.x = 0;
        // Screen y of the image top: finger y minus the grab offset, plus the list's screen
        // offset.
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable or touchable, so touches keep reaching the list while the image floats
        // over it.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;
        ImageView v = new ImageView(getContext());
        if (ThemeUtil.isNightMode(getContext())) {
            v.setBackgroundColor(highlightBackground);
        } else {
            v.setBackgroundColor(normalBackground);
        }
        v.setImageBitmap(bm);
        // Kept so removeDragImage can recycle it.
        dragBitmap = bm;

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, dragLayoutParams);
        dragImageView = v;
    }

    /**
     * Does nothing for parts that are already null, so it can run on every up or cancel and before
     * each new image.
     */
    private void removeDragImage() {
        if (dragImageView != null) {
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragImageView);
            // The ImageView's drawable is cleared before the bitmap is recycled.
            dragImageView.setImageDrawable(null);
            dragImageView = null;
        }
        if(dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    private void updateDragPosition(int x, int y) {
        // Only the vertical position follows the finger; x is ignored.
        dragLayoutParams.alpha = 1f;
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
        windowManager.updateViewLayout(dragImageView, dragLayoutParams);
    }

    /**
     * 获取目标item值
     * @param listY             触点在该列表中的高度
     * @return                  目标item的编号，-1 表示无效
     */
    private int getTargetPosition(int listY) {
        // Probes half a row above the dragged row's top. With itemHeight 100, touchOffsetY 30 and
        // y 430, the probe is at 350, inside row 3 (rows start at 0 from the top). If 3 is at or
        // before the source position, the target becomes 4. A probe above the list gives 0; any
        // other miss returns INVALID_POSITION.
        listY = listY - touchOffsetY - halfItemHeight;
        int itemnum = findChildPosition(0, listY);
        if (itemnum >= 0) {
            if (itemnum <= dragFromPosition) {
                itemnum += 1;
            }
        } else if (listY < 0) {
            itemnum = 0;
        }
        return itemnum;
    }

    /**
     * 更新滚动界限
     * @param listY             手指的位置
     */
    private void updateScrollBounds(int listY) {
        // Once the finger reaches the middle third, the edges narrowed at touch down widen back to
        // the fixed thirds of the list height.
        if (listY >= listHeight / 3) {
            upperEdge = listHeight / 3;
        }
        if (listY <= listHeight * 2 / 3) {
            lowerEdge = listHeight * 2 / 3;
        }
    }

    /**
     * Walks children by index. At the first missing child it lays the children out again and
     * retries that index, and stops when the child is still missing. With restoreViews true, it
     * also rebuilds the views by resetting the adapter and restores the scroll offset.
     */
    private void restoreItemLayouts(boolean restoreViews) {
        View view = null;

        for (int i = 0;; i++) {
            view = getChildAt(i);
            if (view == null) {
                if (restoreViews) {
                    int itemnum = getFirstVisiblePosition();
                    int top = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(itemnum, top);
                }
                layoutChildren();
                view = getChildAt(i);
                if (view == null) {
                    return;
                }
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = itemHeight;
            view.setLayoutParams(lp);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The source row is hidden while hovered over its own place; otherwise it collapses to 1 pixel
     * so the rows close the gap. Every other child gets the full itemHeight and is made visible.
     */
    private void hideDraggedItem() {
        int firstPos = getFirstVisiblePosition();
        int endPos = hoverPosition - firstPos;
        if (hoverPosition > dragFromPosition) {
            endPos++;
        }
        View dragView = getChildAt(dragFromPosition - firstPos);

        View curView = null;

        for (int i = 0;; i++) {
            curView = getChildAt(i);
            if (curView == null)
                break;
            int newitemHeight = itemHeight;
            int itemVisibility = View.VISIBLE;

            if (curView.equals(dragView)) {
                if (hoverPosition == dragFromPosition) {
                    itemVisibility = View.INVISIBLE;
                } else {
                    newitemHeight = 1;
                    itemVisibility = View.VISIBLE;
                }
            }
            ViewGroup.LayoutParams lp;
            lp = curView.getLayoutParams();
            lp.height = newitemHeight;
            curView.setLayoutParams(lp);
            curView.setVisibility(itemVisibility);
        }
    }

    /**
     *   查找视图上被触击的点的视图
     * @param x
     * @param y
     * @return - 当值为{@link AdapterView#INVALID_POSITION} 时表示无效
     */
    private int findChildPosition(int x, int y) {
        // Searches from the last child backwards and returns an adapter position, not a child
        // index.
        Rect frame = hitRect;
        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return AdapterView.INVALID_POSITION;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

}
