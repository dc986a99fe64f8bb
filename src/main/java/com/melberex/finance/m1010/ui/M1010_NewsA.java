/*
 * Hosts the tabbed news fragment and serves as its ActionListener and NewsFlagCallback. onCreate
 * reads the OID_SUB_MELBEREX extra, defaulting to "1", hands it to SlidingTabsBasicFragment through
 * a static field before committing the fragment, then sets up the ad button. onSuccess and
 * onFailure show and hide the progress bar, while title and ad updates are posted through
 * uiHandler. Back handling depends on whether the activity runs inside a parent activity.
 */
package com.melberex.finance.m1010.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.WebViewLauncher;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.news.callback.NewsFlagCallback;
import com.melberex.finance.m1010.fragment.SlidingTabsBasicFragment;
import com.umeng.analytics.MobclickAgent;

public class M1010_NewsA extends BaseActivity implements ActionListener,NewsFlagCallback {
	private TextView titleView;
	private ProgressBar progressBar;
	/**
	 * Set through setCloseOnBack; when back is pressed inside a parent it chooses between
	 * broadcasting the close action and resetting MainA.
	 */
	boolean closeOnBack;

	@Override
	public void onSuccess() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFailure() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1010_tab_news);

		titleView = (TextView) findViewById(R.id.title);
		progressBar = (ProgressBar) findViewById(R.id.pb);

		oidSub = getIntent().getStringExtra("OID_SUB_MELBEREX");
		if (oidSub == null) {
			oidSub = "1";
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		SlidingTabsBasicFragment tabsFragment = new SlidingTabsBasicFragment();
		// Static field, so it is set before the commit and applies to every
		// SlidingTabsBasicFragment instance.
		SlidingTabsBasicFragment.oid = oidSub;

		ft.replace(R.id.fragment_container, tabsFragment);
		ft.commit();

		initAd();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			oidSub = "1";
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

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
	protected void onSaveInstanceState(Bundle outState) {

	}

	/* start 广告相关 */
	private SharedPreferences adPrefs;

	private Button adButton;

	private WebViewLauncher adManager;

	public String oidSub;

	private void initAd() {
		adManager = new WebViewLauncher();
		adButton = (Button) findViewById(R.id.btn_ad);
		adPrefs = getSharedPreferences("com.melberex.finance.ad", Context.MODE_MULTI_PROCESS);
	}

	/* end */

	@Override
	protected void onDestroy() {
		oidSub = "1";
		super.onDestroy();
	}

	/**
	 * Created on the activity's thread, so messages from onTitleChanged and onAdKeyChanged are
	 * handled there: 936 sets the title text, 937 binds the ad button to the ad key.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 936:// 设置title
				titleView.setText((String) msg.obj);
				break;
			case 937:// 设置广告
				NavHelper.setupAdButton(getContext2(), adButton, (String) msg.obj);
				break;
			}
		}

	};

	@Override
	public void onTitleChanged(String title) {
		// Posting hands the title to uiHandler, so the text is set on the handler's thread
		// whichever thread calls this.
		Message msg = new Message();
		msg.obj = title;
		msg.what = 936;// 设置title
		uiHandler.sendMessage(msg);
	}

	@Override
	public void onAdKeyChanged(String adKey) {
		// Binds now and again when message 937 is handled.
		NavHelper.setupAdButton(getContext2(), adButton, adKey);

		Message msg = new Message();
		msg.obj = adKey;
		msg.what = 937;// 设置广告
		uiHandler.sendMessage(msg);
	}

	@Override
	public void setCloseOnBack(boolean closeOnBack) {
		this.closeOnBack = closeOnBack;
	}

	@Override
	public void onBackPressed(){
		// getParent is non-null when embedded in a parent activity; then back either broadcasts
		// the close action or switches MainA to its home tab instead of finishing.
		if(getParent() != null){
			if(closeOnBack){
				Intent closeIntent = new Intent();
				closeIntent.setAction("com.melberex.finance.m1010.receiver.close");
				sendBroadcast(closeIntent);
			}else{
				MainA.resetToHomeTab();
			}
		}else{
			super.onBackPressed();
		}

	}

	@Override
	public void onFlagChanged(boolean hasLeft){
		
	}
}
