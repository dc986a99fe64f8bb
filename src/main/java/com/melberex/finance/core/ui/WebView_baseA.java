/*
 * Loads one page in a WebView with JavaScript on, resolving the "web_url" extra through
 * MarketConfig before loading. A plain WebViewClient keeps link navigation inside the view, so
 * back first walks the page history and only then closes the screen, while the toolbar's home
 * arrow closes it at once. The progress bar stays visible until progress reaches 100.
 */
package com.melberex.finance.core.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melberex.finance.R;
import com.melberex.finance.alert.data.MarketConfig;

/**
 * The in-app browser: shows the page of the "web_url" extra under the "web_title" extra.
 */
public class WebView_baseA extends BaseActivity {

    /**
     * Protected so that subclasses such as X5WebviewA reach the same view. It is set in onCreate,
     * and onBackPressed and onDestroy need it set.
     */
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_base_a);
        initToolbar();
        String title = getIntent().getStringExtra("web_title");
        if (title != null) {
            setTitle(title);
        }
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.web_progress);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl(MarketConfig.resolve(getIntent().getStringExtra("web_url")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources before the activity goes.
        webView.destroy();
        super.onDestroy();
    }
}
