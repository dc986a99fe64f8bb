/*
 * Shows one news article in a WebView, as a page inside NewsDetailViewFA. onCreateView reads the
 * arguments and picks a detail URL builder from news_column. It reports the share URL to the
 * host's NewsSelectCallback when this page is the visible one, and it posts the load. The
 * WebViewClient routes links by scheme: tel, mailto, geo and QQ links go to other apps, share:
 * opens a share action, news: opens another article in a new NewsDetailViewFA, and http(s) stays
 * in this view. A load error swaps the page for a tap-to-reload layout that notifies
 * reloadListener. JavaScript is enabled in onResume and disabled in onStop.
 */
package com.melberex.finance.m1010.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.a0000.util.PermissionHelper;
import com.melberex.finance.share.ShareHelper;
import com.melberex.finance.news.callback.NewsSelectCallback;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.m1010.data.NewsResponse;
import com.melberex.finance.m1010.image.NewsUrlBuilder;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;

public class NewsDetailFragment extends Fragment {
    private String newsIdArg;
    private WebView webView;

    private RelativeLayout reloadLayout;
    private RelativeLayout twoLayout;
    private String newsColumn;
    public OnReloadListener reloadListener;
    private String newsTitleArg;
    private String oidArg;
    private String pid;
    private String nc;

    /**
     * handleNewsLink fills these from a news: link. They are never cleared, so a key missing from
     * a later link keeps the value from an earlier one.
     */
    String newsId;
    String oid1;
    String newsTitle;
    String imageUrl;
    String publishTime;

    private String come4;
    private NewsSelectCallback shareListener;
    private NewsUrlBuilder urlHelper;
    private String url;
    private NewsModel newsModel;
    private ProgressBar progressBar;
    /**
     * onReceivedError sets both flags to false, and onPageFinished reads them to choose which
     * layouts to show.
     */
    boolean showWebView = true;
    boolean loadSucceeded = true;

    public interface OnReloadListener {

        public void onReload(boolean loadSucceeded);
    }


    final Context hostContext = getActivity();

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Turns JavaScript back on after onStop switched it off.
            webView.getSettings().setJavaScriptEnabled(true);
        }
        // Calls WebView.onResume by reflection, looked up by name on the runtime class; any lookup
        // or call failure is only printed.
        Class<? extends WebView> cls = webView.getClass();
        try {
            Method resume = cls.getMethod("onResume");
            resume.invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NewsSelectCallback; the shown page calls it to
            // publish the share URL.
            shareListener = (NewsSelectCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ShareUrlListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls WebView.onPause by reflection, the same way onResume is called.
        Class<? extends WebView> cls = webView.getClass();
        try {
            Method pause = cls.getMethod("onPause");
            pause.invoke(webView, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the pager makes this page visible, the share URL is sent again so the host shares
        // the page now on screen. url stays null until onCreateView has run, because the hint can
        // arrive before the view exists.
        if (isVisibleToUser && url != null) {
            shareListener.onSelected(url + "&share=android");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.m1010_detail_vp, menu);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        urlHelper = new NewsUrlBuilder(getActivity());
        View content = inflater.inflate(R.layout.m1010_newsdetailview_viewpager, container, false);
        progressBar = (ProgressBar) content.findViewById(R.id.pb);
        newsIdArg = getArguments().getString("news_id");
        newsColumn = getArguments().getString("news_column");
        newsTitleArg = getArguments().getString("news_title");
        come4 = getArguments().getString("come4");
        oidArg = getArguments().getString("oid");
        pid = getArguments().getString("pid");
        nc = getArguments().getString("nc");

        reloadLayout = (RelativeLayout) content.findViewById(R.id.reload_re);
        twoLayout = (RelativeLayout) content.findViewById(R.id.two_re);

        // "column_hq_news_yb" and "column_hq_news" use their own builders with oid and id. The
        // magazine column also passes pid. "NEWS_TOU_TIAO" builds from nc instead of oid. Any
        // other column uses the default builder.
        if ("column_hq_news_yb".equals(newsColumn)) {
            url = urlHelper.getWenDetailUrl(oidArg, newsIdArg);
        } else if ("column_hq_news".equals(newsColumn)) {
            url = urlHelper.getExchangeDetailUrl(oidArg, newsIdArg);
        } else if ("news_column_magzine".equals(newsColumn)) {
            url = urlHelper.getPaperDetailUrl(oidArg, pid, newsIdArg);
        } else if ("NEWS_TOU_TIAO".equals(newsColumn)) {
            url = urlHelper.getNcDetailUrl(nc, newsIdArg);
        } else {
            url = urlHelper.getDetailUrl(oidArg, newsIdArg);
        }
        // The share URL gets "&share=android" appended, which assumes the built URL already
        // carries a query string. Only the shown page reports it; a pager also builds its
        // neighbours, which report theirs when they are shown (setUserVisibleHint).
        if (getUserVisibleHint()) {
            shareListener.onSelected(url + "&share=android");
        }
        // newsModel keeps the arguments, and showShareDialog reads the title from it.
        newsModel = new NewsModel();
        newsModel.setNews_id(newsIdArg);
        newsModel.setNews_title(newsTitleArg);
        newsModel.setNc(nc);
        newsModel.setNews_time(getArguments().getString("news_time"));
        newsModel.setNews_image(getArguments().getString("news_image"));
        webView = (WebView) content.findViewById(R.id.webview);

        // applyTextSize skips negative indexes, so a stored value of -1 leaves the WebView's text
        // size unchanged.
        int textSizePref = ThemeUtil.getTextSizeIndex(getActivity());
        applyTextSize(textSizePref);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // On any certificate error the load is cancelled rather than continued.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Phone
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startIfHandled(view, intent);
                }
                // Email
                else if (url.startsWith("mailto:")) {
                    // Everything after the scheme, query included, becomes the one recipient
                    // address.
                    String mailTo = url.replaceFirst("mailto:", "").trim();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
                    startIfHandled(view, intent);
                }
                // Map location
                else if (url.startsWith("geo:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startIfHandled(view, intent);
                }
                // do share
                else if (url.startsWith("share:")) {
                    // Drops the fixed share prefix and keeps the first character after it as the
                    // share code, e.g. a link ending "?type=2" gives "2". The remainder must be at
                    // least one character long. This fragment's own page URL is shared, not the
                    // link.
                    String postfix = url.replace("share://melberex.com?type=", "");
                    String shareCode = postfix.substring(0, 1);
                    showShareDialog(shareCode, NewsDetailFragment.this.url);
                }
                // jump
                else if (url.startsWith("news:")) {
                    handleNewsLink(view, url);
                }
                // qq
                else if (url.startsWith("mqqwpa:") || url.startsWith("mqq:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startIfHandled(view, intent);
                }
                // HTTP
                else if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                }
                // baidu
                else if (url.startsWith("baidumap:")) {
                    // Only location permission is requested, with request code 0; the link itself
                    // is not opened.
                    PermissionHelper.requestPermissions(getActivity(), new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished also fires after a failed load. With loadSucceeded false,
                // twoLayout stays visible. With showWebView false, the view stays hidden for this
                // finish and the flag resets to true, so the next finished load shows it.
                if (loadSucceeded) {
                    twoLayout.setVisibility(View.GONE);
                } else {
                    twoLayout.setVisibility(View.VISIBLE);
                }

                if (showWebView) {
                    webView.setVisibility(View.VISIBLE);
                } else {
                    showWebView = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webView.setVisibility(View.GONE);
                showWebView = false;
                loadSucceeded = false;
                reloadLayout.setVisibility(View.VISIBLE);
                reloadLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadLayout.setVisibility(View.GONE);
                        // Reloads the fragment's article URL, not failingUrl. reloadListener then
                        // receives false before the flag resets to true. setReloadListener must
                        // have been called before the user taps.
                        view.loadUrl(url);
                        reloadListener.onReload(loadSucceeded);
                        loadSucceeded = true;
                    }
                });
            }

        });

        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setWebChromeClient(new ChromeClientImpl());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Puts a fixed tag in front of the default user agent.
        webView.getSettings().setUserAgentString("appcomfx678financeandroid_" + webView.getSettings().getUserAgentString());
        //在5.0上webview默认不允许加载http与https混合内容，需要设置webview允许其加载混合网络协议内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Downloads are handed to whatever app views the URL.
        webView.setDownloadListener(new DownloadHandler());
        // The load is posted to the view's queue, so it runs after onCreateView has returned and
        // all settings are applied.
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return content;
    }

    /**
     * A link that no installed app handles is ignored.
     */
    private void startIfHandled(View view, Intent intent) {
        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void setReloadListener(OnReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    private class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // If no app can view the download URL, the article URL is opened instead. A failure in
            // that second attempt is not caught.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(NewsDetailFragment.this.url));
                startActivity(intent);
            }
        }
    }

    final class ChromeClientImpl extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .setTitle("提示：")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .setTitle("提示：")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            }).create().show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden. Any lower value shows it again if hidden, so a reload
            // after a finished page also displays progress.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE); //加载完网页进度条消失
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);  //开始加载网页时显示进度条
                }
                progressBar.setProgress(newProgress);  //设置进度值
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * The order fixes the index mapping: 0 is SMALLEST and 4 is LARGEST; any index above 4 throws.
     */
    private WebSettings.TextSize[] textSizes = {
            WebSettings.TextSize.SMALLEST,
            WebSettings.TextSize.SMALLER,
            WebSettings.TextSize.NORMAL,
            WebSettings.TextSize.LARGER,
            WebSettings.TextSize.LARGEST,
    };

    private void applyTextSize(int textSizePref) {
        if (textSizePref > -1 && webView != null) {
            webView.getSettings().setTextSize(textSizes[textSizePref]);
            // Reloads so the new size applies to a page that is already shown.
            webView.reload();
        }
    }

    public void handleNewsLink(WebView view, String localUrl) {

        // Strips the link prefix, splits the query on "&" and matches each part by substring. The
        // keys are checked in the order oid, nid, title, picture, publish. For example, the query
        // "nid=12&title=Hi%21%" gives newsId "12" and newsTitle "Hi%21%".
        String tempUrl = localUrl.replace("news://melberex.com?", "");

        String[] aryUrl = tempUrl.split("&");

        for (int i = 0; i < aryUrl.length; i++) {

            if (aryUrl[i].contains("oid=")) {
                oid1 = aryUrl[i].replace("oid=", "");
            } else if (aryUrl[i].contains("nid=")) {
                newsId = aryUrl[i].replace("nid=", "");
            } else if (aryUrl[i].contains("title=")) {
                newsTitle = aryUrl[i].replace("title=", "");
            } else if (aryUrl[i].contains("picture=")) {
                imageUrl = aryUrl[i].replace("picture=", "");
            } else if (aryUrl[i].contains("publish=")) {
                publishTime = aryUrl[i].replace("publish=", "");
            }
        }

        NewsResponse.News news = new NewsResponse.News();
        // The opened article always gets oid "0", column "NEWS_TOU_TIAO" and this fragment's nc,
        // so its page URL comes from getNcDetailUrl.
        news.setOid("0");
        news.setNewsID(newsId);
        news.setNewsColumn("NEWS_TOU_TIAO");
        // decodedTitle takes the raw title before trimming, so if decoding throws, the untrimmed
        // title is used.
        String decodedTitle = this.newsTitle;
        // A missing (null) or empty title has no last character to check.
        String lastChar = (newsTitle == null || newsTitle.isEmpty()) ? "" : newsTitle.substring(newsTitle.length() - 1, newsTitle.length());
        // A trailing "%" is dropped because URLDecoder rejects an incomplete escape. In the
        // example above, "Hi%21%" becomes "Hi%21" and then decodes to "Hi!".
        if ("%".equals(lastChar)) {
            MyApplication.tracker.printLog("---------初始值-----title->"+newsTitle);
            newsTitle = newsTitle.substring(0, newsTitle.length() - 1);
        }
        MyApplication.tracker.printLog("---------去尾部%-----title->"+newsTitle);
        try {
            decodedTitle = URLDecoder.decode(newsTitle, "UTF-8");
        } catch (Exception e) {
        }
        MyApplication.tracker.printLog("---------UTF-8后-----title->"+decodedTitle);
        news.setNewsTitle(decodedTitle);
        news.setNewsTime(publishTime);
        news.setFirstColImage(imageUrl);
        news.setNc(nc);
        openNewsDetail(news);
    }

    /**
     * Shares the current article title. The target gets the same "&share=android" suffix as the
     * URL reported to the host.
     */
    public void showShareDialog(String str, String target) {
        ShareHelper sharing = new ShareHelper(getActivity(), 10003, newsModel.getNews_title(), false);
        sharing.setTargetUrl(target + "&share=android");
        sharing.setImageUrl(null);
        sharing.setSubtitle(null);
        sharing.shareByCode(str);
    }

    /**
     * Sends one article as single-element lists at position "0". It then finishes the current
     * activity, so the new detail screen replaces this one rather than stacking on it.
     */
    public void openNewsDetail(NewsResponse.News n) {

        ArrayList<String> data_ids = new ArrayList<String>();
        ArrayList<String> data_titles = new ArrayList<String>();
        ArrayList<String> data_times = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList viewnums = new ArrayList();

        data_ids.add(n.getNewsID());
        data_titles.add(n.getNewsTitle());
        data_times.add(n.getNewsTime());
        images.add(n.getFirstColImage());
        columns.add(n.getNewsColumn());
        viewnums.add(n.getViewnum());
        Intent intent = new Intent(getActivity(), NewsDetailViewFA.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("newsData_ids", data_ids);
        bundle.putStringArrayList("newsData_titles", data_titles);
        bundle.putStringArrayList("newsData_times", data_times);
        bundle.putStringArrayList("newsData_images", images);
        bundle.putStringArrayList("newsData_columns", columns);
        bundle.putStringArrayList("newsData_columns", columns);
        bundle.putString("news_column", n.getNewsColumn());
        bundle.putString("oid", n.getOid());
        bundle.putString("news_position", "0");
        bundle.putString("nc", n.getNc());
        intent.putExtras(bundle);
        startActivity(intent);
        getActivity().finish();
    }
}
