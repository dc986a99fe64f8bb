/*
 * Caches findViewById results per parent view in a SparseArray kept in the parent's tag, so
 * repeated lookups of one id skip the view-tree search.
 */
package com.melberex.finance.ui.util;

import android.util.SparseArray;
import android.view.View;

/**
 * 对findViewById进行二次封装的工具类
 */
public class ViewFinder {
    /**
     * 使用缓存机制对控件实例进行缓存 提高性能
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewCached(View parent, int viewId) {
        // The parent's tag must be empty or this cache; any other tag object makes the cast throw
        // ClassCastException.
        SparseArray<View> cache = (SparseArray<View>) parent.getTag();
        if (cache == null) {
            cache = new SparseArray<>();
            parent.setTag(cache);
        }
        View view = cache.get(viewId);
        if (view == null) {
            view = parent.findViewById(viewId);
            cache.put(viewId, view);
        }
        return (T) view;
    }
}
