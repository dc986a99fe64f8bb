/*
 * Single callback that receives a selected type as a string.
 */
package com.melberex.finance.news.callback;

public interface NewsSelectCallback {
    void onSelected(String selectType);
}
