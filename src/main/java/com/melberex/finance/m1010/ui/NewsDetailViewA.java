/*
 * Shows one news item, passed in the launching intent as a NewsModel, inside a NewsDetailFragment,
 * and adds a text-size settings sheet, an optional ad banner read from shared preferences, and
 * menu actions to keep or share the item. The settings sheet is toggled by a tap on the dimmed
 * area or by a menu item, and the shared settingsVisible flag is flipped when the toggle
 * starts. Sharing runs in a fixed order: the storage permission check on API 23 and up, then a
 * LoadTask that saves a share logo in the background, then a handler message that opens the share
 * dialog. The link that gets shared comes from onSelected, so it stays null until that callback
 * has fired. The keep icon is refreshed from NewsDao shortly after each menu preparation.
 */
package com.melberex.finance.m1010.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.WebViewLauncher;
import com.melberex.finance.news.callback.NewsSelectCallback;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.news.storage.NewsDao;
import com.melberex.finance.m1010.fragment.NewsDetailFragment;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.network.ShareApi;
import com.melberex.finance.share.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class NewsDetailViewA extends BaseActivity implements  NewsSelectCallback {
    /**
     * Set by refreshKeepState each time the menu is prepared, from the item with id
     * menu_keep_news.
     */
    private MenuItem keepMenuItem;
    private NewsDao newsDao;

    private SharedPreferences prefs;
    private RelativeLayout adLayout;
    private WebView adWebView;
    private RadioGroup textSizeGroup;
    private RelativeLayout webviewSpace;
    /**
     * True while the settings sheet is shown. On API above 10 it changes when the slide
     * animation starts.
     */
    private boolean settingsVisible;

    private Button openAdButton;
    private RelativeLayout settingSheet;
    private String adUrl;
    private String adTitle;
    private String adImageUrl;
    private String column;

    /**
     * Selected text size, 0 (smallest) to 4 (largest); it is saved through ThemeUtil on every
     * change.
     */
    private int textSizeIndex;
    /**
     * Written on the LoadTask worker thread and read on the main thread when message 1000 arrives.
     */
    private boolean logoSaved = false;
    String newsId;
    String oid;
    String pid;
    private NewsModel newsModel;
    /**
     * Stays null until onSelected stores a URL, and shareNews passes whatever it holds at that
     * moment.
     */
    private String shareUrl;
    private String newsTypeTag = null;

    /**
     * Handler() with no looper binds to the thread that builds the activity, so both messages are
     * handled on the main thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                // Posted by onPrepareOptionsMenu with the Menu in obj, 100 ms after the menu has
                // been prepared.
                case 935:
                    refreshKeepState((Menu) m.obj);
                    break;
                // Sent by LoadTask once the logo save has been tried. If the save failed, a
                // message is shown and the share dialog does not open.
                case 1000:
                    if(logoSaved){
                        shareNews(newsModel);
                    }else {
                        Toast.makeText(NewsDetailViewA.this,"图片保存失败",Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Umeng analytics session tracking is paired onResume/onPause.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, and it is placed before super.onCreate as well so the
        // window feature is set before any content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1010_news_detail);
        ActivityHelper.initActivity(this);
        // The intent must carry a NewsModel under "news_model"; the next lines read it with no
        // null check.
        newsModel = (NewsModel) getIntent().getSerializableExtra("news_model");
        oid = newsModel.getOid();
        newsId = newsModel.getNews_id();
        pid = newsModel.getPid();
        column = newsModel.getNews_column();
        // Adds the fragment before the DAO and ad exist, since the fragment is built from
        // newsModel, oid and pid alone.
        loadFragment();
        newsDao = new NewsDao(this, "3");
        initAd();
        settingSheet = (RelativeLayout) findViewById(R.id.webview_setting_sheet);
        webviewSpace = (RelativeLayout) findViewById(R.id.webview_space);
        textSizeGroup = (RadioGroup) findViewById(R.id.webviewsetting_textsize_rg);
        // A negative result leaves no radio button checked. For example, an index of 2 checks the
        // third child of the group.
        textSizeIndex = ThemeUtil.getTextSizeIndex(this);//0-4
        if (textSizeIndex > -1) {
            ((RadioButton)textSizeGroup.getChildAt(textSizeIndex)).setChecked(true);
        }
        // Checking a button here fires this listener; the button checked above was set before the
        // listener existed, so that did not reload the fragment.
        textSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.textsize_smallest:
                        textSizeIndex=0;
                        break;
                    case R.id.textsize_smaller:
                        textSizeIndex=1;
                        break;
                    case R.id.textsize_normal:
                        textSizeIndex=2;
                        break;
                    case R.id.textsize_larger:
                        textSizeIndex=3;
                        break;
                    case R.id.textsize_largest:
                        textSizeIndex=4;
                        break;
                    default:
                        break;
                }
                // An unknown id falls through the switch and stores the previous index again
                // before the reload.
                ThemeUtil.saveTextSizeIndex(NewsDetailViewA.this, textSizeIndex);
                // Replaces the fragment with a fresh one built from the same newsModel, so the
                // article is shown again after the new size has been stored.
                loadFragment();
            }

        });
        // A tap on the dimmed space runs the same toggle as the webview-setting menu item.
        webviewSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingSheet != null) {
                    // API above 10 animates and lets slideView flip settingsVisible as it starts.
                    // Older versions switch visibility at once and flip the flag here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        fadeView(webviewSpace, settingsVisible);
                        slideView(settingSheet, settingsVisible);
                    }
                    else {
                        //  Hide or show space and sheet together
                        webviewSpace.setVisibility(settingsVisible? View.INVISIBLE:View.VISIBLE);
                        settingSheet.setVisibility(settingsVisible? View.INVISIBLE:View.VISIBLE);
                        settingsVisible = !settingsVisible;
                    }
                }
            }
        });
    }

    /**
     * Each call replaces whatever sits in fragment_container, so it serves both the first display
     * and the reload after a text-size change.
     */
    private void loadFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putString("news_id", newsModel.getNews_id());
        args.putString("news_title", newsModel.getNews_title());
        args.putString("news_time", newsModel.getNews_time());
        args.putString("news_image", newsModel.getNews_image());
        args.putString("news_column", newsModel.getNews_column());
        args.putString("oid", oid);
        args.putString("pid", pid);
        fragment.setArguments(args);
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    /**
     * The banner starts out GONE and becomes visible only when the preference check below passes.
     */
    private void initAd() {
        // 加入广告
        openAdButton = (Button) findViewById(R.id.openAD);
        openAdButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // An empty title is swapped for a space before it is handed to WebViewLauncher.
                if ("".equals(adTitle))
                    adTitle = " ";
                //点击广告位，打开指定网页
                new WebViewLauncher().open(getActivityContext(), adUrl, adTitle);
            }
        });

        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        adWebView = (WebView) findViewById(R.id.ad_wv);
        // The ad data is read from a separate preferences file in MODE_MULTI_PROCESS, so values
        // written by another process are seen.
        prefs = getSharedPreferences("com.melberex.finance.ad", Context.MODE_MULTI_PROCESS);
        adLayout.setVisibility(View.GONE);
        adTitle = "";
        // The ad shows only if the value stored under "key" plus the ad name equals the ad name
        // itself. For column X that means "keyADVERT_X_DETAIL" must hold "ADVERT_X_DETAIL". It is
        // also skipped when newsTypeTag is "NEWS_SHOU_CANG".
        if (("ADVERT_" + this.column + "_DETAIL").equals(prefs.getString("key" + "ADVERT_" + this.column + "_DETAIL", "")) &&
                !"NEWS_SHOU_CANG".equals(newsTypeTag)) {//非收藏新闻都显示广告位
            adLayout.setVisibility(View.VISIBLE);
            adUrl = prefs.getString("url" + "ADVERT_" + this.column + "_DETAIL", "");
            adImageUrl = prefs.getString("image_url" + "ADVERT_" + this.column + "_DETAIL", "");
            adTitle = prefs.getString("title" + "ADVERT_" + this.column + "_DETAIL", "广告位");
            try {
                // Any exception from the ad WebView setup is printed and swallowed, so the page
                // still opens with the banner visible.
                adWebView.getSettings().setJavaScriptEnabled(true);
                adWebView.getSettings().setSupportZoom(true);
                adWebView.getSettings().setBuiltInZoomControls(true);
                adWebView.loadUrl(adImageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // JavaScript in the ad view is turned off once the activity stops; initAd turns it on only
        // in onCreate.
        if (adWebView != null) {
            adWebView.getSettings().setJavaScriptEnabled(false);
        }
    }

    /**
     * Handles the same ad click as the listener in initAd, plus the back view, which finishes the
     * activity.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openAD:
                if ("".equals(adTitle))
                    adTitle = " ";
                //点击广告位，打开指定网页
                new WebViewLauncher().open(this, adUrl, adTitle);
                break;
            case R.id.back:
                finish();
            default:
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.m1010_detail_vp, menu);
        // The menu is inflated from m1010_detail_vp; its keep item is found later by
        // refreshKeepState.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_share_news:
                // The storage permission is asked for only from API 23 (M); older versions share
                // at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkStoragePermission();
                }
                else {
                    shareNews(newsModel);
                }
                break;
            case R.id.menu_keep_news:
                toggleKeep(item);
                break;
            case R.id.menu_webview_setting:
                if (settingSheet != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        fadeView(webviewSpace, settingsVisible);
                        slideView(settingSheet, settingsVisible);
                    }
                    else {
                        //  Hide or show space and sheet together
                        webviewSpace.setVisibility(settingsVisible? View.INVISIBLE:View.VISIBLE);
                        settingSheet.setVisibility(settingsVisible? View.INVISIBLE:View.VISIBLE);
                        settingsVisible = !settingsVisible;
                    }
                }
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkStoragePermission(){
        // Only WRITE_EXTERNAL_STORAGE is checked, although both storage permissions are requested
        // together.
        int hasPermit = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(hasPermit != PackageManager.PERMISSION_GRANTED){
            // Request code 1 is the case that onRequestPermissionsResult handles.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }else{
            shareNews(newsModel);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Once granted, the share goes through LoadTask so the logo is saved first, unlike
                // the path where the permission was already held, which calls shareNews directly.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    LoadTask loadTask = new LoadTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        loadTask.executeOnExecutor(LoadTask.THREAD_POOL_EXECUTOR);
                    }else {
                        loadTask.execute();
                    }
                }else{
                    Toast.makeText(NewsDetailViewA.this,"需要保存图片，请授权",Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The keep icon is refreshed through a 100 ms delayed message instead of right away.
        Message msg = handler.obtainMessage();
        msg.obj = menu;
        msg.what = 935;
        handler.sendMessageDelayed(msg, 100);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *
     * @param item
     * @param keep whether the news is kept
     */
    private void updateKeepIcon(MenuItem item, boolean keep) {
        // Icon and title change together; toggleKeep decides what to do by comparing this title
        // text, so both must stay in step.
        item.setIcon(
                (keep)
                        ?getResources().getDrawable(R.drawable.m1010_icon_webview_keep_on)
                        :getResources().getDrawable(R.drawable.m1010_icon_webview_keep_off)
        );
        item.setTitle((keep?"取消收藏":"收藏"));
    }

    /**
     * Update the keep icon depending on whether current news have been kept
     * @param menu
     */
    private void refreshKeepState(Menu menu) {
        // newsId comes from the NewsModel in onCreate, and the icon is left as it is when newsId
        // is null.
        keepMenuItem = menu.findItem(R.id.menu_keep_news);
        // The DAO returns every kept id, and contains() then tests this item against that list.
        ArrayList<String> allKept = newsDao.getKeptNewsIds();
        MyApplication.tracker.log("magzine nid->" + newsId);
        if (newsId != null) {
            updateKeepIcon(keepMenuItem, (allKept.contains(newsId)));
        }
    }

    /**
     * Returns quietly if the item or the model is null. A title matching neither string does
     * nothing.
     */
    public void toggleKeep(MenuItem item) {

        if (item == null || newsModel == null) {
            return;
        }
        if ("收藏".equals(item.getTitle().toString())) {
            MyApplication.tracker.log("newsModel->"+newsModel);
            newsDao.insertKeptNews(newsModel);
            updateKeepIcon(item,true);
            Toast.makeText(NewsDetailViewA.this, "收藏成功", Toast.LENGTH_SHORT).show();
        }
        else if ("取消收藏".equals(item.getTitle().toString())) {
            // Deletes by newsId while insertion stores the whole model, so the DAO links the two
            // through the id.
            newsDao.deleteKeptNews(newsId);
            updateKeepIcon(item,false);
            Toast.makeText(NewsDetailViewA.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
        }
    }

    public void shareNews(NewsModel newsModel){
        // The share carries the news title and shareUrl, with subtitle and image set to null.
        ShareHelper helper = new ShareHelper(this, 10003, newsModel.getNews_title(), false);
        helper.setTargetUrl(shareUrl);
        helper.setSubtitle(null);
        helper.setImageUrl(null);
        helper.showShareDialog();
    }

    /**
     * Slide up or down the webviewSettings
     * @param view
     * @param hide
     */
    public void slideView(final View view, Boolean hide){
        // Example with a 300 px sheet: showing animates translationY from 300 to 0, and hiding
        // animates it from 0 to 300, over 200 ms.
        ObjectAnimator o = ObjectAnimator.ofFloat(view, "translationY", hide ? 0 : view.getHeight(), hide ? view.getHeight() : 0).setDuration(200);
        // The view has to be made visible before it slides in, or the slide would not be seen.
        if (!hide) {
            view.setVisibility(View.VISIBLE);
        }
        settingsVisible = !settingsVisible;
        o.start();
        o.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                // The shared flag is flipped for both toggle paths as the slide starts; the sheet
                // is hidden once it has slid out if it is still meant to be hidden.
                if (!settingsVisible) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }


    /**
     *	Fade on or off a view
     * @param view view to fade
     * @param hide
     */
    public void fadeView(final View view, Boolean hide){
        // Only the end value is given, so alpha runs from its current value to 0 when hiding or to
        // 0.5 when showing, which leaves the space half-dimmed.
        ObjectAnimator o = ObjectAnimator.ofFloat(view, "alpha", hide ? 0 : 0.5f).setDuration(200);
        if (!hide) {
            view.setVisibility(View.VISIBLE);
        }
        o.start();
        o.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                // Reads settingsVisible as it stands when this animation ends; slideView is where
                // the flag is flipped.
                if (!settingsVisible) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Its only real work is in loadInBackground, and the result string is always null.
     */
    class LoadTask extends AsyncTask<String,Integer,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onResult(s);
        }

        protected String loadInBackground(String ... x){

            // Runs on the AsyncTask worker thread; ShareApi.saveShareLogo gets this activity as
            // its context.
            logoSaved = ShareApi.saveShareLogo(NewsDetailViewA.this);
            // The flag is set before this message is sent, so the handler reads the new logoSaved
            // value.
            handler.sendEmptyMessage(1000);
            return null;

        }

        /**
         * Only forwards to the base onPostExecute, because the share is driven by message 1000
         * instead.
         */
        protected void onResult(String s) {
            super.onPostExecute(s);
        }
    }

    @Override
    public void onSelected(String finalurl) {
        // Stores the URL passed through NewsSelectCallback, and the next shareNews call uses it as
        // the target URL.
        shareUrl = finalurl;
    }
}
