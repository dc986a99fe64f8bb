package com.melberex.finance.core.ui;

/**
 * The browser that ads and linked pages open in (extras "web_url", "web_title" and, when the page
 * was opened for a tracked link, "come4"); it is the same browser as WebView_baseA.
 */
public class X5WebviewA extends WebView_baseA {
}
