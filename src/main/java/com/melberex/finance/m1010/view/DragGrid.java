package com.melberex.finance.m1010.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.melberex.finance.m1010.adapter.UserChannelAdapter;

/**
 * The grid of the user's channels in the channel panel. A long press on a channel (not the first,
 * which is fixed) switches the host to edit mode and picks the channel up; while the finger moves
 * the channel is moved through UserChannelAdapter.moveItem to the cell under it, drawn as a
 * floating copy under the finger, and it is dropped when the finger lifts. Like OtherGridView it
 * lays out all its rows, as it sits in a ScrollView.
 */
public class DragGrid extends OtherGridView {

    /** The host, told when a long press switches the grid to edit mode. */
    public interface DragGridListener {
        void onEditModeChanged(boolean isEdit);
    }

    private DragGridListener listener;
    private boolean itemLongClick = false;
    private int dragPosition = INVALID_POSITION;
    private Bitmap dragImage;
    private int downX, downY, touchX, touchY, offsetX, offsetY;

    public DragGrid(Context context) {
        super(context);
        init();
    }

    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    return false;
                }
                if (!itemLongClick && listener != null) {
                    listener.onEditModeChanged(true);
                }
                startDrag(view, position);
                return true;
            }
        });
    }

    public void setItemLongClicked(DragGridListener listener) {
        this.listener = listener;
    }

    /** Whether the grid is in edit mode, where taps move channels instead of opening them. */
    public void setItemLongClick(boolean itemLongClick) {
        this.itemLongClick = itemLongClick;
    }

    public boolean isItemLongClick() {
        return itemLongClick;
    }

    private void startDrag(View view, int position) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        dragImage = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(dragImage));
        dragPosition = position;
        offsetX = downX - view.getLeft();
        offsetY = downY - view.getTop();
        touchX = downX;
        touchY = downY;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                int target = pointToPosition(touchX, touchY);
                if (target != INVALID_POSITION && target != 0 && target != dragPosition) {
                    ((UserChannelAdapter) getAdapter()).moveItem(dragPosition, target);
                    dragPosition = target;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                dragImage = null;
                ((UserChannelAdapter) getAdapter()).notifyDataSetChanged();
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            canvas.drawBitmap(dragImage, touchX - offsetX, touchY - offsetY, null);
        }
    }
}
