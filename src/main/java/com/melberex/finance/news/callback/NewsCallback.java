package com.melberex.finance.news.callback;

/**
 * Reports title changes, failures and status bar changes back to the host screen.
 */
public interface NewsCallback {
    void onTitleChanged(String title);

    void onFailed(String message);

    void setTranslucentStatusBar(boolean hideBar);
}
