package com.melberex.finance.core.widget.swipemenu;

/**
 * Called by SwipeMenuListView once for each new row, to add that row's menu items.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
