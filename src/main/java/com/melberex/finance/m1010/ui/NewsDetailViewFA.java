/*
 * Shows a swipeable series of news articles handed in as parallel string lists on the launching
 * intent, with one NewsDetailFragment per page, plus a bookmark toggle, a text-size bottom sheet
 * and an optional ad banner. onCreate reads the lists, chooses the bookmark store, builds the
 * pager and sets up the ad. The pager listener keeps newsModel in step with the visible page, and
 * the bookmark menu reads and writes that model through keepStore. The handler runs deferred UI
 * work on the main thread: message 935 refreshes the bookmark icon after the menu is prepared, and
 * message 1000 drives the repeating ad-status check. settingSheetShown is shared by the toggle
 * handlers and the animation end listeners, which flip it.
 */
package com.melberex.finance.m1010.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.WebViewLauncher;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.network.ShareApi;
import com.melberex.finance.share.ShareHelper;
import com.melberex.finance.news.callback.NewsSelectCallback;
import com.melberex.finance.m1010.fragment.NewsDetailFragment;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.news.storage.NewsDao;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 新闻详情页面：分页显示新闻，负责收藏、底部设置面板和广告的显示
 */
public class NewsDetailViewFA extends BaseActivity implements NewsSelectCallback {

    /**
     * Cached bookmark menu item, set when the menu is prepared; refreshKeepState does nothing
     * while this is still null.
     */
    private MenuItem keepMenuItem;
    /**
     * Bookmark storage, scoped in onCreate either by the magazine column name or by oid.
     */
    private NewsDao keepStore;
    /**
     * Holds the read-news ids as one comma-joined string under "read_news_id"; opened in
     * initPager, so markNewsRead must not run before initPager.
     */
    private SharedPreferences readPrefs;




    private ViewPager viewPager;

    private NewsPagerAdapter pagerAdapter;

    private String callbackValue;
    /**
     * The five lists are parallel: index i in each of them describes page i of the pager, so they
     * must all have the same length.
     */
    private ArrayList<String> newsIds;

    private ArrayList<String> newsTitles;

    private ArrayList<String> newsTimes;

    private ArrayList<String> newsImages;

    private ArrayList<String> newsColumns;

    /**
     * Starting page as a decimal string; initPager parses it with Integer.parseInt, so a null or
     * non-numeric value throws there.
     */
    String newsPosition;
    private String fromSource;
    /**
     * Article on the current page; stays null until initPager sets it for a single-item list or a
     * scroll callback builds it.
     */
    private NewsModel newsModel;

    private boolean settingSheetShown;     //底部滑动面板是否在展开状态
    private RadioGroup textSizeGroup;
    private RelativeLayout settingSheet;
    private RelativeLayout webviewSpace;
    /**
     * Text size as 0..4 in radio-button order; a negative stored value leaves no button checked.
     */
    private int textSizeIndex;


    private RelativeLayout adLayout;
    private Button adButton;
    private WebView adWebView;

    private String column;
    private String pid;
    private String oid;
    private String nc;
    private String adUrl;
    private String adImageUrl;
    private String adTitle;
    private SharedPreferences adPrefs;
    /**
     * Written on the StatusCheckTask worker thread and read by the handler when message 1000
     * arrives.
     */
    private boolean adAllowed = false;
    /**
     * When this equals "NEWS_SHOU_CANG" the ad banner stays hidden.
     */
    private String keptColumns = null;




    @Override
    public void onResume() {
        super.onResume();
        //数据统计，页面开始
        MobclickAgent.onResume(this);
    }

    // 页面Pause的时候调用
    @Override
    public void onPause() {
        super.onPause();
        //数据统计，页面结束
        MobclickAgent.onPause(this);
    }

    /**
     * Runs checkAdStatus off the main thread; the outcome is passed through adAllowed and message
     * 1000 rather than through the task result, which is always null.
     */
    class StatusCheckTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return checkAdStatus(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onStatusResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String checkAdStatus(String... params) {
            // adAllowed is written before the message is sent, so the handler sees the new value
            // when it runs on the main thread.
            adAllowed = ShareApi.saveShareLogo(NewsDetailViewFA.this);
            handler.sendEmptyMessage(1000);
            return null;
        }

        /**
         * Only forwards to the base onPostExecute; nothing reacts to the result.
         */
        protected void onStatusResult(String result) {
            super.onPostExecute(result);
        }

    }


    //消息处理
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what selects the job: 935 carries the options Menu in msg.obj, 1000 follows an
            // ad-status check.
            switch (msg.what) {
                // Posted by onPrepareOptionsMenu with a 100 ms delay.
                case 935://更新收藏状态
                    updateKeepState((Menu) msg.obj);
                    break;

                // If the check allowed it, showNewsModel runs; a failed check is not repeated.
                case 1000:
                    if (adAllowed) {

                            showNewsModel(newsModel);

                    }
                    break;
            }
        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this precedes the layout
        // inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //隐藏标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1010_vp_main);
        ActivityHelper.initActivity(this);

        ImageView back = (ImageView) findViewById(R.id.backbtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        //toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);

        // These extras fill the parallel page lists; newsColumns must be non-null and non-empty
        // because its first entry is read right away.
        newsIds = getIntent().getStringArrayListExtra("newsData_ids");
        newsTitles = getIntent().getStringArrayListExtra("newsData_titles");
        newsTimes = getIntent().getStringArrayListExtra("newsData_times");
        newsImages = getIntent().getStringArrayListExtra("newsData_images");
        newsColumns = getIntent().getStringArrayListExtra("newsData_columns");
        // The first page's column drives the ad preference keys, the bookmark store scope and
        // whether the bookmark item is shown.
        column = newsColumns.get(0);
        newsPosition = getIntent().getStringExtra("news_position");
        fromSource = getIntent().getStringExtra("come4");
        oid = getIntent().getStringExtra("oid");
        pid = getIntent().getStringExtra("pid");
        nc = getIntent().getStringExtra("nc");
        keptColumns = getIntent().getStringExtra("news_keeped_columns");
        // Magazine items keep bookmarks in the magazine file ("3"); every other column keys them
        // by oid.
        if (column != null && column.equals("news_column_magzine")) {
            keepStore = new NewsDao(this, "3");
        } else {
            keepStore = new NewsDao(this, oid);
        }


        // initPager must run before markNewsRead below, because it opens readPrefs.
        initPager();

        // onPageSelected skips single-item lists, so the only article of such a list is marked
        // read here instead.
        if (newsIds != null && newsIds.size() == 1) {
            markNewsRead(newsIds.get(0));
        }

        setupAd();


        settingSheet = (RelativeLayout) findViewById(R.id.webview_setting_sheet);
        webviewSpace = (RelativeLayout) findViewById(R.id.webview_space);


        textSizeGroup = (RadioGroup) findViewById(R.id.webviewsetting_textsize_rg);
        textSizeIndex = ThemeUtil.getTextSizeIndex(this);
        // Checks the stored size's radio button; this runs before the listener is attached, so
        // restoring the choice does not trigger a save or a page rebuild.
        if (textSizeIndex > -1) {
            ((RadioButton) textSizeGroup.getChildAt(textSizeIndex)).setChecked(true);
        }

        // Maps the checked radio id to an index 0..4; an unknown id keeps the previous index.
        textSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.textsize_smallest:
                        textSizeIndex = 0;
                        break;
                    case R.id.textsize_smaller:
                        textSizeIndex = 1;
                        break;
                    case R.id.textsize_normal:
                        textSizeIndex = 2;
                        break;
                    case R.id.textsize_larger:
                        textSizeIndex = 3;
                        break;
                    case R.id.textsize_largest:
                        textSizeIndex = 4;
                        break;
                }
                // After saving, notifyDataSetChanged together with POSITION_NONE in the adapter
                // makes every page fragment be rebuilt.
                if (pagerAdapter != null  && viewPager != null) {
                    ThemeUtil.saveTextSizeIndex(NewsDetailViewFA.this, textSizeIndex);
                    pagerAdapter.notifyDataSetChanged();
                }
            }

        });

        // Tapping the dim area behind the sheet toggles the sheet the same way the settings menu
        // item does.
        webviewSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingSheet != null) {
                    // ObjectAnimator needs API 11, so older devices switch visibility directly and
                    // flip the flag here; the animated path flips it in slideView's end listener
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        fadeView(webviewSpace, settingSheetShown);
                        slideView(settingSheet, settingSheetShown);
                    } else {
                        webviewSpace.setVisibility(settingSheetShown ? View.INVISIBLE : View.VISIBLE);
                        settingSheet.setVisibility(settingSheetShown ? View.INVISIBLE : View.VISIBLE);
                        settingSheetShown = settingSheetShown ? false : true;
                    }
                }
            }
        });
    }

    /**
     * The banner is hidden by default and shown only when the stored key for "ADVERT_" + column +
     * "_DETAIL" holds that same string; for column "abc" the value under "keyADVERT_abc_DETAIL"
     * must be "ADVERT_abc_DETAIL".
     */
    private void setupAd() {
        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        adLayout.setVisibility(View.GONE);
        if (column != null) {
            adButton = (Button) findViewById(R.id.openAD);
            adButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty title becomes a single space before the page opens.
                    if ("".equals(adTitle)) {
                        adTitle = " ";
                    }
                    new WebViewLauncher().open(getContext2(), adUrl, adTitle);

                    MobclickAgent.onEvent(getContext2(), "ADVERT_" + column + "_DETAIL");
                }
            });
            adWebView = (WebView) findViewById(R.id.ad_wv);
            // MODE_MULTI_PROCESS makes SharedPreferences reload the file from disk, so values
            // written by another process are seen.
            adPrefs = getSharedPreferences("com.melberex.finance.ad", MODE_MULTI_PROCESS);
            // Reset to empty so that, when no ad is configured, the click handler still passes a
            // non-null title.
            adTitle = "";
            if (("ADVERT_" + column + "_DETAIL").equals(adPrefs.getString("keyADVERT_" + column + "_DETAIL", ""))
                    && !"NEWS_SHOU_CANG".equals(keptColumns)
                    ) {
                adLayout.setVisibility(View.VISIBLE);
                adUrl = adPrefs.getString("urlADVERT_" + column + "_DETAIL", "");
                adImageUrl = adPrefs.getString("image_urlADVERT_" + column + "_DETAIL", "");
                // Missing title falls back to "广告位"; missing URLs fall back to empty strings.
                adTitle = adPrefs.getString("titleADVERT_" + column + "_DETAIL", "广告位");
                // A failure while configuring or loading the ad view is only printed; the banner
                // stays visible.
                try {
                    adWebView.getSettings().setJavaScriptEnabled(true);
                    adWebView.getSettings().setSupportZoom(true);
                    adWebView.getSettings().setBuiltInZoomControls(true);
                    adWebView.loadUrl(adImageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    @Override
    protected void onStop() {
        // JavaScript in the ad view is switched off whenever the activity stops.
        super.onStop();
        if (adWebView != null)
            adWebView.getSettings().setJavaScriptEnabled(false);
    }

    /**
     * Only the view with id back is handled, by closing the page; other ids are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }

    }

    /**
     * readPrefs is opened first, since scroll and selection callbacks registered below call
     * markNewsRead.
     */
    private void initPager() {
        readPrefs = getSharedPreferences("prefs_read_news", MODE_MULTI_PROCESS);
        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.keepvPager);
        viewPager.setAdapter(pagerAdapter);
        // setCurrentItem must follow setAdapter; before that the pager has no pages to move to.
        viewPager.setCurrentItem(Integer.parseInt(newsPosition));
        // Rebuilds newsModel only when a scroll is almost settled (offset under 0.01 or over
        // 0.99), using the left-hand page index; swiping from page 2 to 3 reports position 2 near
        // offset 1, then position 3 at offset 0, so the model ends on page 3.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (newsTitles.size() != 1) {
                    if (positionOffset > 0.99 || positionOffset < 0.01) {
                        newsModel = new NewsModel();
                        newsModel.setOid(oid);
                        newsModel.setPid(pid);
                        newsModel.setNews_id(newsIds.get(position));
                        newsModel.setNews_title(newsTitles.get(position));
                        newsModel.setNews_time(newsTimes.get(position));
                        newsModel.setNews_image(newsImages.get(position));
                        newsModel.setNews_column(newsColumns.get(position));
                        newsModel.setNc(nc);

                        // Brings the bookmark icon in line with the newly built model.
                        refreshKeepState();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Single-item lists are marked read in onCreate instead.
                if (newsTitles.size() != 1) {
                    markNewsRead(newsIds.get(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (newsTitles.size() == 1) {
                }
            }
        });

        // A single-item list never reaches the multi-page scroll branch, so its model is built
        // once here.
        if (newsIds != null && newsIds.size() == 1) {
            newsModel = new NewsModel();
            newsModel.setOid(oid);
            newsModel.setPid(pid);
            newsModel.setNews_id(newsIds.get(0));
            newsModel.setNews_title(newsTitles.get(0));
            newsModel.setNews_time(newsTimes.get(0));
            newsModel.setNews_image(newsImages.get(0));
            newsModel.setNews_column(newsColumns.get(0));
            newsModel.setNc(nc);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.m1010_detail_vp, menu);
        // Bookmark and text-size items come from this menu resource and are handled in
        // onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOK = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When opened from a "xg_push" notification, the main screen is started first
                // unless it is already on top, so leaving here does not close the app.
                if (fromSource != null && fromSource.equals("xg_push")) {
                    if (!QuoteUtils.isTopActivity(getContext2(),"MainA")){
                        startActivity(new Intent(getContext2(), MainA.class));
                    }
                }
                finish();
                break;
            // From Android M on, storage permission is checked at runtime before sharing.
            case R.id.menu_share_news: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    ShareHelper helper = new ShareHelper(this, 10003, newsModel.getNews_title(), false);
                    helper.setTargetUrl(callbackValue);
                    helper.showShareDialog();
                }
            }
            break;
            // toggleKeep decides between add and remove from the item's current title.
            case R.id.menu_keep_news: {
                toggleKeep(item);
            }
            break;
            // Same sheet toggle as tapping the dim area.
            case R.id.menu_webview_setting: {
                if (settingSheet != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        fadeView(webviewSpace, settingSheetShown);
                        slideView(settingSheet, settingSheetShown);
                    } else {
                        webviewSpace.setVisibility(settingSheetShown ? View.INVISIBLE : View.VISIBLE);
                        settingSheet.setVisibility(settingSheetShown ? View.INVISIBLE : View.VISIBLE);
                        settingSheetShown = settingSheetShown ? false : true;
                    }
                }
            }
            break;
            default:
                isOK = super.onOptionsItemSelected(item);
        }

        return isOK;
    }

    /**
     * Request code 1 opens the share dialog and starts the ad-status task once the permission is
     * granted, and otherwise shows a toast asking for permission to save images.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShareHelper helper = new ShareHelper(this, 10003, newsModel.getNews_title(), false);
                    helper.setTargetUrl(callbackValue);
                    helper.showShareDialog();
                    StatusCheckTask checkTask = new StatusCheckTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        checkTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        checkTask.execute();
                    }
                } else {
                    Toast.makeText(this, "需要保存图片，请授权", Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Hides the bookmark item for the quote-news columns, then posts message 935 with the menu so
     * the icon is updated 100 ms later on the main thread.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        keepMenuItem = menu.findItem(R.id.menu_keep_news);
        if (column.equals("column_hq_news") || column.equals("column_hq_news_yb")) {
            keepMenuItem.setVisible(false);
        }


        Message message = handler.obtainMessage();
        message.obj = menu;
        message.what = 935;
        handler.sendMessageDelayed(message, 100);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The title doubles as the bookmark state that toggleKeep compares against, so these two
     * strings must match those in toggleKeep.
     */
    private void updateKeepIcon(MenuItem item, boolean isKept) {
        item.setIcon(isKept ? getResources().getDrawable(R.drawable.m1010_icon_webview_keep_on) :
                getResources().getDrawable(R.drawable.m1010_icon_webview_keep_off));
        item.setTitle(isKept ? "取消收藏" : "收藏");
    }

    /**
     * Reads every kept id from the store and checks whether the current article's id is among
     * them.
     */
    private void updateKeepState(Menu menu) {
        keepMenuItem = menu.findItem(R.id.menu_keep_news);
        ArrayList<String> keptNewsIds = keepStore.getKeptNewsIds();

        if (newsModel != null && newsModel.getNews_id() != null) {
            MyApplication.tracker.log(newsModel.getNews_id());
            updateKeepIcon(keepMenuItem, keptNewsIds.contains(newsModel.getNews_id()));
        } else {
            MyApplication.tracker.log(newsModel == null);
        }
    }

    /**
     * Quietly does nothing until the menu has been prepared and the store exists.
     */
    private void refreshKeepState() {
        if (keepMenuItem != null && keepStore != null) {
            ArrayList<String> keptNewsIds = keepStore.getKeptNewsIds();
            if (newsModel != null && newsModel.getNews_id() != null) {
                updateKeepIcon(keepMenuItem, keptNewsIds.contains(newsModel.getNews_id()));
            }
        }
    }

    /**
     * Has no body, so reaching it from message 1000 has no visible effect.
     */
    public void showNewsModel(NewsModel m) {
    }

    /**
     * Inserts or deletes the current article by comparing the item title; nothing happens if
     * newsModel is null or the title is neither string.
     */
    public void toggleKeep(MenuItem item) {
        if (item == null) {
            return;
        }
        if (newsModel != null) {
            if ("收藏".equals(item.getTitle().toString())) {
                keepStore.insertKeptNews(newsModel);
                updateKeepIcon(item, true);
                Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
            } else if ("取消收藏".equals(item.getTitle().toString())) {
                keepStore.deleteKeptNews(newsModel.getNews_id());
                updateKeepIcon(item, false);
                Toast.makeText(this, "取消收藏成功", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSelected(String value) {
        // The share link of the page reported last; the share item sends it.
        callbackValue = value;
    }

    /**
     * Appends "," + id when the id is not yet found in the stored string; starting from "", ids
     * "7" then "9" give ",7,9".
     */
    public void markNewsRead(String id) {
        if (newsTitles != null && newsTitles.size() > 0) {
            String readIds = readPrefs.getString("read_news_id", "");
            if (!("," + readIds + ",").contains("," + id + ",")) {
                readIds += ("," + id);
                // commit writes synchronously, so the new list is on disk before the next page is
                // marked.
                readPrefs.edit().putString("read_news_id", readIds).commit();
            }
        }
    }

    /**
     * One fragment per entry of newsIds; the state adapter keeps only nearby fragments and
     * rebuilds the others from position.
     */
    class NewsPagerAdapter extends FragmentStatePagerAdapter {

        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        @Override
        public int getCount() {
            return newsIds != null ? newsIds.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged recreate all pages, which is how a
            // text-size change reaches them.
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Copies page position's values from the parallel lists plus the shared ids into the
         * fragment's arguments.
         */
        public NewsDetailFragment createFragment(int position) {
            NewsDetailFragment fragment = new NewsDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("news_id", newsIds.get(position));
            bundle.putString("news_title", newsTitles.get(position));
            bundle.putString("news_time", newsTimes.get(position));
            bundle.putString("news_image", newsImages.get(position));
            bundle.putString("news_column", newsColumns.get(position));
            bundle.putString("come4", fromSource);
            bundle.putString("oid", oid);
            bundle.putString("pid", pid);
            bundle.putString("nc", nc);
            fragment.setArguments(bundle);
            fragment.setReloadListener(new NewsDetailFragment.OnReloadListener() {
                @Override
                public void onReload(boolean reload) {
                    // When a page asks for a reload, the ad image is loaded again too.
                    if (reload) {
                        adWebView.loadUrl(adImageUrl);
                    }
                }
            });
            return fragment;
        }
    }

    /**
     * Moves the sheet along translationY from its height to 0 to show it, or from 0 to its height
     * to hide it, over 200 ms; with height 300 and shown false it runs 300 to 0.
     */
    public void slideView(final View view, final Boolean shown) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, "translationY",
                shown ? 0 : view.getHeight(),
                shown ? view.getHeight() : 0).setDuration(200);
        // The sheet must be visible before it slides in, or the animation runs unseen.
        if (!shown) {
            view.setVisibility(View.VISIBLE);
        }
        settingSheetShown = !settingSheetShown;
        animation.start();

        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                // settingSheetShown was flipped as the slide started, which is the only place the
                // animated toggle changes the flag; the sheet is hidden once it has slid out.
                if (!settingSheetShown)
                    view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Fades the overlay to 0.5 alpha when showing and to 0 when hiding, over 200 ms; unlike
     * slideView it reads settingSheetShown but never flips it.
     */
    public void fadeView(final View view, final Boolean shown) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, "alpha", shown ? 0f : 0.5f).setDuration(200);
        if (!shown) {
            view.setVisibility(View.VISIBLE);
        }
        animation.start();
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                // Makes the overlay invisible only when the sheet counts as closed at the time the
                // fade ends.
                if (!settingSheetShown) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default handling, so the activity always closes on back.
        finish();
        super.onBackPressed();
    }
}
