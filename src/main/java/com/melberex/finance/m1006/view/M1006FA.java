/*
 * Hosts a five-tab ViewPager of calendar, central-bank, US, per-country and news fragments under a
 * sliding tab strip, and keeps the title text and search button in step with the current page.
 * Child fragments reach it through CalendarListener. A changed date and the search button become
 * Handler messages handled on the UI thread: one updates the button label and the other sends a
 * broadcast. A share request stores the image URL and text, then ScreenshotTask captures the
 * screen, writes a JPEG and uploads it with ShareSubmitter, whose MSG_SHARED reply opens the share
 * dialog from the fields set along the way.
 */
package com.melberex.finance.m1006.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.model.ShareUrlRes;
import com.melberex.finance.share.task.ShareSubmitter;
import com.melberex.finance.share.ShareHelper;
import com.melberex.finance.a0000.util.BitmapUtil;
import com.melberex.finance.a0000.util.ImageSaver;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1006.fragment.BankCalendarFragment;
import com.melberex.finance.m1006.fragment.CalendarFragment;
import com.melberex.finance.m1006.fragment.CalendarFragment.CalendarListener;
import com.melberex.finance.m1006.fragment.M1006CountryF;
import com.melberex.finance.m1006.fragment.UsaCalendarFragment;
import com.melberex.finance.a1024.ui.NewsFragment;
import com.melberex.finance.m1010.view.SlidingTabLayout;
import com.umeng.analytics.MobclickAgent;

/**
 * 财经日历页面，按标签页展示日历、央行动态、美国数据和各国数据
 */
public class M1006FA extends BaseActivity implements CalendarListener {

	/**
	 * This order sets the tab labels and, through getCount, the page count. getItem maps indices 0
	 * to 3 to fixed fragments and any further index to a NewsFragment, and onPageSelected keys its
	 * analytics events on the same indices.
	 */
	private String[] tabTitles = { "财经日历", "央行动态", "美国数据", "各国数据", "股票快讯" };

	TabPagerAdapter pagerAdapter;
	ViewPager viewPager;
	SlidingTabLayout tabLayout;

	TextView titleView;
	private Button searchButton;
	private String pendingTitle = "";
	private String[] weekDays = new String[] { "星期日", "星期一", "星期二", "星期三",
			"星期四", "星期五", "星期六" };

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1006_calendar_fa);
		titleView = (TextView) findViewById(R.id.title);
		searchButton = (Button) findViewById(R.id.searchbtn);
		initViews();
		NavHelper.bindAdButtonFromActivity(getContext2(), "CALENDAR");

	}

	/** searchbtn: the calendar page opens its date picker on message 884's broadcast. */
	public void onClick(View v) {
		sendMessage(884, null);
	}

	/**
	 * Posts the message instead of acting at once, so the work runs later on the thread that
	 * created handler, which is the UI thread because the field is initialised with the activity.
	 * code must be one of the what values handled below, and content becomes msg.obj.
	 */
	private void sendMessage(int code, String content) {
		Message msg = handler.obtainMessage();
		msg.what = code;
		msg.obj = content;
		handler.sendMessage(msg);
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Sent back by the ShareSubmitter started in onShareSaved, and obj must be a
			// ShareUrlRes for this cast. imageUrl and imagePath come from onShare and
			// ScreenshotTask, so this case relies on that task having run first.
			case ShareSubmitter.MSG_SHARED:
				// 截屏上传完成，弹出分享
				ShareUrlRes r = (ShareUrlRes) msg.obj;
				ShareHelper helper = new ShareHelper(getContext2(),
						10003, imageUrl, false);
				helper.setTargetUrl(r.getShareUrl());
				helper.setSubtitle(r.getImgUrl());
				helper.setImageUrl(imagePath);
				helper.showShareDialog();
				break;

			// Sent by onClick; broadcasts the select action with no extras.
			case 884:
				Intent intent = new Intent();
				intent.setAction("com.melberex.finance.m1006.receiver.select");
				sendBroadcast(intent);
				break;
			case 896:
				// 日期格式为 年-月-日
				String[] dates = ((String) msg.obj).split("-");

				// Shows month and day separated by two spaces. A string with fewer than two '-'
				// separators makes dates[1] or dates[2] throw ArrayIndexOutOfBoundsException.
				searchButton.setText(dates[1] + "  " + dates[2]);
				break;
			}

		};
	};

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// Scale depends on distance from the centre, with dis = |(|position| - 1)|. Position 0
		// gives dis 1 and scale 1.0, position ±1 gives dis 0 and scale 0.8, and position 0.5 gives
		// 0.5/5 + 0.8 = 0.9.
		viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				float dis = Math.abs(Math.abs(position) - 1.0f);
				view.setScaleX(dis / 5 + 0.8f);
				view.setScaleY(dis / 5 + 0.8f);

			}
		});
		tabLayout.setTitleOffset(getScreenWidth() / 2);
		tabLayout.setViewPager(viewPager);
		Bitmap m = BitmapFactory.decodeResource(getResources(),
				R.drawable.m1010_column_bg);
		tabLayout.setSelectedDrawable(m);

		tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the left-hand page while dragging, so the title follows it before
				// selection settles.
				titleView.setText(tabTitles[position]);
			}

			@Override
			public void onPageSelected(int position) {
				// Only the first tab shows the search button; every other tab uses GONE, so the
				// button takes no space.
				if (position == 0) {
					searchButton.setVisibility(View.VISIBLE);
				} else {
					searchButton.setVisibility(View.GONE);
				}

				// Tabs 0 to 3 each log their own event; index 4 matches no branch and logs
				// nothing.
				if (position == 0) {
					MobclickAgent.onEvent(getContext2(), "M_CALENDAR_CAL");

				} else if (position == 1) {
					MobclickAgent.onEvent(getContext2(), "M_CALENDAR_BANK");
				} else if (position == 2) {
					MobclickAgent.onEvent(getContext2(), "M_CALENDAR_US");
				} else if (position == 3) {
					MobclickAgent.onEvent(getContext2(), "M_CALENDAR_OTHER");
				}
			}
		});

		// Page 0 is already current on a new pager, so no selection change fires onPageSelected,
		// and the first tab's event is logged directly below.
		viewPager.setCurrentItem(0);

		MobclickAgent.onEvent(getContext2(), "M_CALENDAR_CAL");
	}

	private int getScreenWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * Pages away from the current one keep only saved state, and getItem builds a new fragment
	 * each time a page is created again.
	 */
	class TabPagerAdapter extends FragmentStatePagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			if (position == 0) {
				fragment = new CalendarFragment();
			} else if (position == 1) {
				fragment = new BankCalendarFragment();
			} else if (position == 2) {
				fragment = new UsaCalendarFragment();
			} else if (position == 3) {
				fragment = new M1006CountryF();
			} else {
				fragment = new NewsFragment();
			}

			return fragment;
		}

		/**
		 * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
		 * all pages are rebuilt through getItem.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Called by a child fragment with a year-month-day string. It goes through the handler, so the
	 * button text changes on the UI thread.
	 */
	@Override
	public void onDateChanged(String date) {
		sendMessage(896, date);
	}

	String imageUrl;
	String imagePath;
	String shareText;

	/**
	 * Stores the inputs in fields that ScreenshotTask and the MSG_SHARED case read later, then
	 * starts the task. From Honeycomb on, plain execute runs tasks one at a time on a shared
	 * serial executor, so the thread pool lets this task run without queuing behind others.
	 */
	@Override
	public void onShare(String imageUrl, String shareText) {
		this.imageUrl = imageUrl;
		this.shareText = shareText;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ScreenshotTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
		} else {
			new ScreenshotTask().execute(imageUrl);
		}

	}

	/**
	 * Written on the task's background thread and read in onShareSaved on the UI thread. false
	 * means no upload happens.
	 */
	boolean imageSaved;

	/**
	 * Steps run in this order: onPreExecute captures the screen on the UI thread, doInBackground
	 * writes it to imagePath, and onPostExecute uploads it only if the write worked.
	 */
	class ScreenshotTask extends AsyncTask<String, String, Void> {
		ImageSaver helper;
		Bitmap screenshot = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			helper = new ImageSaver();
			// The name comes from the current time in whole seconds. The path is kept in the
			// activity field so the MSG_SHARED case can pass it to ShareHelper.
			imagePath = ImageSaver.getSaveDir(getContext2())
					+ "/screen_share_" + System.currentTimeMillis() / 1000
					+ ".jpg";

			Toast.makeText(getContext2(), "正在截屏，请稍候...", Toast.LENGTH_SHORT)
					.show();
			// Captured before doInBackground because it reads the activity's views on the UI
			// thread. The bitmap is held in screenshot for the background write.
			screenshot = helper.takeScreenshot((Activity) getContext2());
		}

		/**
		 * Runs on the background thread via doInBackground. It writes only when storage is
		 * MEDIA_MOUNTED; an unmounted state or any exception sets imageSaved to false instead of
		 * failing the task.
		 */
		protected Void saveScreenshot(String... images) {
			imageUrl = images[0];
			try {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					BitmapUtil.saveBitmapToFile(screenshot, imagePath);
					imageSaved = true;
				} else {
					imageSaved = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				imageSaved = false;
			}
			return null;
		};

		/**
		 * Runs on the UI thread via onPostExecute. After a failed save nothing is uploaded and no
		 * message is shown. After a good save, ShareSubmitter gets handler, which receives the
		 * reply.
		 */
		protected void onShareSaved(Void result) {
			super.onPostExecute(result);
			if (imageSaved) {
				ShareSubmitter shareSubmitter = new ShareSubmitter(
						getContext2(), handler, "image", "share", imageUrl,
						imagePath, 2, shareText);
				shareSubmitter.upload();
			}
		};

		@Override
		protected Void doInBackground(String... params) {
			return saveScreenshot(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onShareSaved(result);
		}

	}

	/**
	 * super is not called, so Back does not finish this activity; MainA.resetToHomeTab() runs
	 * instead.
	 */
	@Override
	public void onBackPressed() {
		MainA.resetToHomeTab();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
