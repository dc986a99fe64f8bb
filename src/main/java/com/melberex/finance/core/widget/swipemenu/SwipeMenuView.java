/*
 * Builds the menu strip for one row: one vertical cell per SwipeMenuItem, set side by side, each
 * with an optional icon above an optional title. Cell ids are the item indexes, so a click reports
 * the tapped item's index to the listener. Clicks are passed on only while the owning
 * SwipeMenuLayout reports the menu open. That needs setLayout called first, which the
 * SwipeMenuLayout constructor does.
 */
package com.melberex.finance.core.widget.swipemenu;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuView extends LinearLayout implements View.OnClickListener{
    private OnSwipeItemClickListener itemClickListener;
    private SwipeMenuLayout parentLayout;
    private SwipeMenu menu;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private int position;
    private SwipeMenuListView listView;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        this.listView = listView;
        this.menu = menu;
        int index = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            addItem(item, index++);
        }
    }

    private void addItem(SwipeMenuItem item, int id) {
        // Width comes from the item, and height fills the strip, which SwipeMenuLayout measures to
        // the row height.
        LinearLayout.LayoutParams params = new LayoutParams(item.getWidth(),
                LayoutParams.MATCH_PARENT);
        LinearLayout parent = new LinearLayout(getContext());
        parent.setId(id);
        parent.setGravity(Gravity.CENTER);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(params);
        parent.setBackgroundDrawable(item.getBackground());
        parent.setOnClickListener(this);
        addView(parent);

        // An item with neither icon nor title still gets an empty cell with its background.
        if (item.getIcon() != null) {
            parent.addView(createIcon(item));
        }
        if (!TextUtils.isEmpty(item.getTitle())) {
            parent.addView(createTitle(item));
        }
    }

    private ImageView createIcon(SwipeMenuItem item) {
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(item.getIcon());
        return iv;
    }

    private TextView createTitle(SwipeMenuItem item) {
        TextView tv = new TextView(getContext());
        tv.setText(item.getTitle());
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(item.getTitleSize());
        tv.setTextColor(item.getTitleColor());
        return tv;
    }

    @Override
    public void onClick(View view) {
        // Example: tapping the third cell reports index 2. While the menu is closed or still
        // closing, the click is dropped.
        if (itemClickListener != null && parentLayout.isOpen()) {
            itemClickListener.onItemClick(this, menu, view.getId());
        }
    }

    public OnSwipeItemClickListener getOnSwipeItemClickListener() {
        return itemClickListener;
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener onSwipeItemClickListener) {
        this.itemClickListener = onSwipeItemClickListener;
    }

    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    public void setLayout(SwipeMenuLayout mLayout) {
        this.parentLayout = mLayout;
    }
}
