package com.melberex.finance.news.callback;

/**
 * Reports title changes, the ad key of the page shown and the close-on-back flag back to the host
 * screen.
 */
public interface NewsCallback {
    void onTitleChanged(String title);

    void onAdKeyChanged(String adKey);

    void setCloseOnBack(boolean closeOnBack);
}
