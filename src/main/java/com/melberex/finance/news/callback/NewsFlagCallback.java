/*
 * Extends NewsCallback with one extra notification carrying a boolean flag.
 */
package com.melberex.finance.news.callback;

public interface NewsFlagCallback extends NewsCallback {
    void onFlagChanged(boolean flag);
}
