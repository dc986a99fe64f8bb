/*
 * Shows a swipeable series of news articles handed over by the launching Intent, with one
 * NewsDetailFragment per page and a menu for sharing, keeping (bookmarking) and choosing text
 * size. onCreate reads five index-aligned string lists, picks the NewsDao key, builds the pager
 * and sets up an optional ad banner from stored preferences. As the pager settles, currentNews is
 * rebuilt from the lists and the keep icon is refreshed, and each selected page's id is recorded
 * as read. Fragments report their share link back through onSelected, and shareNews uses that
 * link.
 */
package com.melberex.finance.m1010.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.WebViewLauncher;
import com.melberex.finance.share.ShareHelper;
import com.melberex.finance.news.callback.NewsSelectCallback;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.m1010.fragment.NewsDetailFragment;
import com.melberex.finance.news.storage.NewsDao;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import rx.Subscriber;

public class PushNewsDetailFA extends BaseActivity implements NewsSelectCallback {

	/**
	 * Taken from the menu by updateKeepState after the delayed handler message, so it stays null,
	 * and refreshKeepState does nothing, until the menu has been prepared once.
	 */
	private MenuItem                keepMenuItem;
	private Button                  adButton;
	private RelativeLayout          adLayout;
	private SharedPreferences       adPrefs;
	private SharedPreferences       readPrefs;
	private WebView                 adWebView;
	private RadioGroup              textSizeGroup;
	private RelativeLayout          settingSheet;
	/**
	 * Index 0 to 4 of the checked radio button, in the same order the change listener maps ids; a
	 * stored value of -1 leaves no button preselected.
	 */
	private int                     textSize;
	private NewsPagerAdapter        pagerAdapter; // 分页适配器
	private ViewPager               keepPager; // 分页滑动对象
	/**
	 * Parallel lists: index i in every list describes the same article, which is also pager page
	 * i, so each must hold at least as many entries as newsIds.
	 */
	private ArrayList<String>       newsIds, newsTitles, newsTimes, newsImages, newsColumns;
	/**
	 * Initial page index as a string; initPager parses it with Integer.parseInt, so it must be
	 * numeric.
	 */
	String                          newsPosition;
	private NewsDao                 keeper;

	private String                  newsColumn;
	private String                  comeFrom;
	private String                  orgId;
	private String                  keepedColumns = null;
	private String                  adTitle;
	private String                  adUrl;
	private String                  adImageUrl;
	/**
	 * Article on screen, used by the share and keep actions; with several pages it stays null
	 * until onPageScrolled first fires.
	 */
	private NewsModel               currentNews;
	/**
	 * Starts false, so the first settings tap slides the sheet in and sets it true; the next tap
	 * slides it out, hides it and sets it false again.
	 */
	private boolean                 settingSheetShown;
	/**
	 * Null until a fragment calls onSelected.
	 */
	private String                  shareUrl;

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent sees when this screen starts and stops being
		// active.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1010_vp_main);

		ActivityHelper.initActivity(this);

		newsIds = getIntent().getStringArrayListExtra("newsData_ids");
		newsTitles = getIntent().getStringArrayListExtra("newsData_titles");
		newsTimes = getIntent().getStringArrayListExtra("newsData_times");
		newsImages = getIntent().getStringArrayListExtra("newsData_images");
		newsColumns = getIntent().getStringArrayListExtra("newsData_columns");

		newsColumn = getIntent().getStringExtra("news_column");
		newsPosition = getIntent().getStringExtra("news_position");
		comeFrom = getIntent().getStringExtra("come4");
		orgId = getIntent().getStringExtra("oid");
		keepedColumns = getIntent().getStringExtra("news_keeped_columns");

		// Magazine items are kept in the magazine file ("3"); every other column is kept under the
		// org id.
		if (newsColumn != null && newsColumn.equals("news_column_magzine")) {
			keeper = new NewsDao(this, "3");
		} else {
			keeper = new NewsDao(this, orgId);
		}

		initPager();
		// A single article gets no page-change callbacks, and the listener skips one-item lists
		// anyway, so it is marked read here; readPrefs must already be set by initPager.
		if (newsIds != null && newsIds.size() == 1) {
			markRead(newsIds.get(0));
		}

		initAdView();
		settingSheet = (RelativeLayout) findViewById(R.id.webview_setting_sheet);
		textSizeGroup = (RadioGroup) findViewById(R.id.webviewsetting_textsize_rg);

		textSize = ThemeUtil.getTextSizeIndex(this);
		if (textSize > -1) {
			((RadioButton) textSizeGroup.getChildAt(textSize)).setChecked(true);
		}

		// The listener is attached only after the saved size is restored, so restoring the checked
		// button does not save the index again.
		textSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.textsize_smallest:
						textSize = 0;
						break;
					case R.id.textsize_smaller:
						textSize = 1;
						break;
					case R.id.textsize_normal:
						textSize = 2;
						break;
					case R.id.textsize_larger:
						textSize = 3;
						break;
					case R.id.textsize_largest:
						textSize = 4;
						break;
				}
				// Saves the index, then notifyDataSetChanged; because getItemPosition returns
				// POSITION_NONE, every page is recreated.
				if (pagerAdapter != null && keepPager != null) {
					ThemeUtil.saveTextSizeIndex(PushNewsDetailFA.this, textSize);
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	// 广告位
	private void initAdView() {

		adButton = (Button) findViewById(R.id.openAD);
		adButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty title is swapped for a single space, so the launcher never receives an
				// empty string.
				if ("".equals(adTitle)) {
					adTitle = " ";
				}
				WebViewLauncher launcher = new WebViewLauncher();
				launcher.open(getContext2(), adUrl, adTitle);
			}
		});

		adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
		adWebView = (WebView) findViewById(R.id.ad_wv);
		// Multi-process mode makes the preferences reread values written from another process.
		adPrefs = getSharedPreferences("com.melberex.finance.ad", Context.MODE_MULTI_PROCESS);
		adLayout.setVisibility(View.GONE);
		adTitle = "";

		// Example: with column "abc", the entry "keyADVERT_abc_DETAIL" must equal
		// "ADVERT_abc_DETAIL"; launches from "home2015" and unknown columns never show the banner.
		if (newsColumn != null && !"home2015".equals(comeFrom)) {
			if (("ADVERT_" + newsColumn + "_DETAIL").equals(adPrefs.getString("key" + "ADVERT_" + newsColumn + "_DETAIL", ""))) {

				if (!"NEWS_SHOU_CANG".equals(keepedColumns)) { // 不是全部新闻里的"收藏"新闻, 则显示广告位
					adLayout.setVisibility(View.VISIBLE);

					// The url, image and title share the same key suffix, and the title falls back
					// to "广告位" when none is stored.
					adUrl = adPrefs.getString("url" + "ADVERT_" + newsColumn + "_DETAIL", "");
					adImageUrl = adPrefs.getString("image_url" + "ADVERT_" + newsColumn + "_DETAIL", "");
					adTitle = adPrefs.getString("title" + "ADVERT_" + newsColumn + "_DETAIL", "广告位");

					try {
						// The ad image address is loaded into the WebView; an exception here is
						// only logged, and the banner stays visible.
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

	}

	@Override
	protected void onStop() {
		super.onStop();
		// JavaScript is switched off whenever the screen stops.
		if (adWebView != null) {
			adWebView.getSettings().setJavaScriptEnabled(false);
		}
	}

	/**
	 * Handles the ad button the same way as its listener, and finishes on the back view.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.openAD: {

				if ("".equals(adTitle)) {
					adTitle = " ";
				}

				WebViewLauncher launcher = new WebViewLauncher();
				launcher.open(this, adUrl, adTitle);
			}
			break;
			case R.id.back: {
				finish();
			}
			break;
		}

	}

	private void initPager() {
		// readPrefs is first assigned here, which is why markRead can only run after initPager.
		readPrefs = getSharedPreferences("prefs_read_news", Context.MODE_MULTI_PROCESS);
		pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager());
		keepPager = (ViewPager) findViewById(R.id.keepvPager);
		keepPager.setAdapter(pagerAdapter); // 更换滑动适配器
		// A null or non-numeric newsPosition throws NumberFormatException here, before the
		// listener is attached.
		keepPager.setCurrentItem(Integer.parseInt(newsPosition));
		keepPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				if (newsTitles.size() != 1) {
					// currentNews is rebuilt only within 1% of a page boundary, not on every
					// scroll frame, always from the lists at index position.
					if (positionOffset > 0.99 || positionOffset < 0.01) {
						currentNews = new NewsModel();
						currentNews.setOid(orgId);
						currentNews.setNews_id(newsIds.get(position));
						currentNews.setNews_title(newsTitles.get(position));
						currentNews.setNews_time(newsTimes.get(position));
						currentNews.setNews_image(newsImages.get(position));
						currentNews.setNews_column(newsColumns.get(position));

						refreshKeepState();
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Single-article lists are marked read once in onCreate instead.
				if (newsTitles.size() != 1) {
					markRead(newsIds.get(position));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (newsTitles.size() == 1) {

				}
			}
		});

		// 初始化新闻
		if (newsIds != null && newsIds.size() == 1) {
			currentNews = new NewsModel();
			currentNews.setOid(orgId);
			currentNews.setNews_id(newsIds.get(0));
			currentNews.setNews_title(newsTitles.get(0));
			currentNews.setNews_time(newsTimes.get(0));
			currentNews.setNews_image(newsImages.get(0));
			currentNews.setNews_column(newsColumns.get(0));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.m1010_detail_vp, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean backConsumed = true;

		switch (item.getItemId()) {
			case android.R.id.home:
					// When MainA is on top, just close; otherwise open MainA first, so leaving
					// this screen lands on the main tabs.
					if (QuoteUtils.isTopActivity(getContext2(), "MainA")) {
						finish();
					} else {
						Intent mainTabIntent = new Intent(getContext2(), MainA.class);
						startActivity(mainTabIntent);
						finish();
					}
				break;

			case R.id.menu_share_news: {
				// From Android M on, storage permission is checked at runtime before sharing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkSharePermission();
				} else {
					shareNews(currentNews);
				}
			}
			break;
			case R.id.menu_keep_news: {
				onKeepClicked(item);
			}
			break;
			case R.id.menu_webview_setting: {
				if (settingSheet != null) {
					// ObjectAnimator needs API 11, so older devices toggle visibility directly and
					// flip the flag themselves.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						animateSettingSheet(settingSheet, settingSheetShown);
					} else {
						settingSheet.setVisibility(settingSheetShown ? View.INVISIBLE : View.VISIBLE);
						settingSheetShown = !settingSheetShown;
					}
				}
			}
			break;
			default:
				backConsumed = super.onOptionsItemSelected(item);
		}
		return backConsumed;
	}

	private void checkSharePermission() {
		// When write access is missing, read and write are requested with request code 1 and
		// nothing is shared in this call.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		} else {
			shareNews(currentNews);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			shareNews(currentNews);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The keep state is applied 100 ms later through message 935, which carries the menu, so
		// the handler can find the keep item.
		Message msg = handler.obtainMessage();
		msg.obj = menu;
		msg.what = 935;
		handler.sendMessageDelayed(msg, 100);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Created with the activity, so it runs messages on the thread that built the activity, where
	 * menu items can be touched.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 935:
					updateKeepState((Menu) msg.obj);
					break;
				default:
					break;
			}
		}
	};

	private void setKeepIcon(MenuItem menuItem, boolean done) {
		menuItem.setIcon(done ? (getResources().getDrawable(R.drawable.m1010_icon_webview_keep_on)) : (getResources().getDrawable(R.drawable.m1010_icon_webview_keep_off)));
		// The title doubles as state: onKeepClicked compares it with "收藏" and "取消收藏" to decide
		// whether to add or remove.
		menuItem.setTitle(done ? "取消收藏" : "收藏");
	}

	/**
	 * Stores keepMenuItem for later refreshes; the icon changes only when currentNews has an id.
	 */
	private void updateKeepState(Menu menu) {
		keepMenuItem = menu.findItem(R.id.menu_keep_news);
		ArrayList<String> ids = keeper.getKeptNewsIds();
		if (currentNews != null && currentNews.getNews_id() != null) {
			setKeepIcon(keepMenuItem, ids.contains(currentNews.getNews_id()));
		}
	}

	private void refreshKeepState() {
		if (keepMenuItem != null && keeper != null) {
			ArrayList<String> ids = keeper.getKeptNewsIds();
			if (currentNews != null && currentNews.getNews_id() != null) {
				setKeepIcon(keepMenuItem, ids.contains(currentNews.getNews_id()));
			}
		}
	}

	public void onKeepClicked(MenuItem item) {
		if (item != null && currentNews != null) {
			if ("收藏".equals(item.getTitle().toString())) {
				// A missing or empty title means the Intent carried no article details, so they are fetched
				// from the server before storing.
				if (TextUtils.isEmpty(currentNews.getNews_title())) {
					keepNewsFromServer();
				} else {
					keeper.insertKeptNews(currentNews);
					setKeepIcon(item, true);
					Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
				}
			} else if ("取消收藏".equals(item.getTitle().toString())) {
				keeper.deleteKeptNews(currentNews.getNews_id());
				setKeepIcon(item, false);
				Toast.makeText(this, "取消收藏成功", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void shareNews(NewsModel newsModel) {
		// The share title comes from the model, and the target link is whatever the last fragment
		// reported through onSelected.
		ShareHelper helper = new ShareHelper(this, 10003, newsModel.getNews_title(), false);
		helper.setTargetUrl(shareUrl);
		helper.setSubtitle(null);
		helper.setImageUrl(null);
		helper.showShareDialog();
	}

	// 实现新闻详情回调分享链接接口
	@Override
	public void onSelected(String url) {
		this.shareUrl = url;
	}

	class NewsPagerAdapter extends FragmentStatePagerAdapter {

		public NewsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return createPage(position);
		}

		public NewsDetailFragment createPage(final int position) {
			NewsDetailFragment fragment = new NewsDetailFragment();
			Bundle b = new Bundle();
			// Each page gets the metadata at its own index plus the shared origin and org id.
			b.putString("news_id", newsIds.get(position));
			b.putString("news_title", newsTitles.get(position));
			b.putString("news_time", newsTimes.get(position));
			b.putString("news_image", newsImages.get(position));
			b.putString("news_column", newsColumns.get(position));
			b.putString("come4", comeFrom);
			b.putString("oid", orgId);
			fragment.setArguments(b);
			return fragment;
		}

		@Override
		public int getCount() {
			// Zero pages when the Intent carried no id list.
			return newsIds != null ? newsIds.size() : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager discard and rebuild every page on
			// notifyDataSetChanged, which the text-size change relies on.
			return POSITION_NONE;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Read ids build up as one comma-joined string: starting from "", id 42 gives ",42" and then
	 * id 57 gives ",42,57"; nothing is written when the title list is null or empty.
	 */
	public void markRead(String newsId) {
		if (newsTitles != null && newsTitles.size() > 0) {
			String oldIds = readPrefs.getString("read_news_id", "");
			if (!(oldIds + ",").contains("," + newsId + ",")) {
				String newIds = oldIds + "," + newsId;
				readPrefs.edit().putString("read_news_id", newIds).commit();
			}
		}
	}

	/**
	 * 伸/缩动画
	 */
	public void animateSettingSheet(final View view, final Boolean show) {
		// Passing false slides the view from its own height up to 0 after making it visible;
		// passing true slides it from 0 down by its height.
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", show ? 0 : view.getHeight(), show ? view.getHeight() : 0).setDuration(300);

		if (!show) {
			view.setVisibility(View.VISIBLE);
		}
		settingSheetShown = !settingSheetShown;
		anim.start();
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationStart(animation);
				// The flag was flipped as the slide started; if it is now false the sheet is
				// hidden at the end of the animation.
				if (!settingSheetShown) {
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/* 从服务器端获取收藏新闻内容 */
	public void keepNewsFromServer() {
		// The request carries a timestamp and a signature of the id, and RxUtils.subscribeTo
		// delivers the reply to the Subscriber below.
		String time = RequestSigner.getTimestamp(getContext2());
		String sign = RequestSigner.sign(currentNews.getNews_id());
		RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext2()).getLiveNews("YOUR_API_KEY", currentNews.getNews_id(), time, sign), new Subscriber() {
			@Override
			public void onNext(Object result) {
				handleNewsModel((RestModel.NewsModel) result);
			}

			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {

			}

			public void handleNewsModel(RestModel.NewsModel response) {
				// Only code "0" fills in the title, publish time and image, then stores the item
				// and turns the icon on; any other reply leaves it unkept.
				if (response.code.equals("0")) {
					currentNews.setNews_title(response.title);
					currentNews.setNews_time(response.publish);
					currentNews.setNews_image(response.image);

					keeper.insertKeptNews(currentNews);
					setKeepIcon(keepMenuItem, true);
					Toast.makeText(getContext2(), "收藏成功", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Same routing as the home button: return to MainA when it is not already on top.
		if (QuoteUtils.isTopActivity(getContext2(), "MainA")) {
			finish();
		} else {
			Intent mainTabIntent = new Intent(getContext2(), MainA.class);
			startActivity(mainTabIntent);
			finish();
		}

		super.onBackPressed();
	}
}
