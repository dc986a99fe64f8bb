/*
 * A screen that hosts the FreshNewsf fragment together with an ad button, a loading GIF and a beep
 * on/off checkbox. The checkbox value is stored through ThemeUtil. The activity's intent extras
 * are handed to the fragment as its arguments. Umeng analytics are told about each resume and
 * pause.
 */
package com.melberex.finance.m1005.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.ActivityHelper;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.a1024.gif.GifView;
import com.melberex.finance.m1005.fragment.FreshNewsf;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class FreshNewsFA extends BaseActivity {

	private CheckBox beepBox;

	private Button adButton;

	private Fragment newsFragment;

	GifView loadingView;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called in pairs so the analytics library can
		// measure time on this screen.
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

		setContentView(R.layout.m1005_freshnews_a);

		ActivityHelper.initActivity(this);
		initAdButton();
		initLoadingView();

		beepBox = (CheckBox) findViewById(R.id.beep);
		// The stored value is applied before the listener is attached, so restoring it neither
		// saves again nor shows the toast.
		beepBox.setChecked(ThemeUtil.isBeepOn(this));

		beepBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ThemeUtil.setBeepOn(FreshNewsFA.this, isChecked);
				String msg = (isChecked ? "已打开设置铃声" : "已打开静音");

				Toast.makeText(FreshNewsFA.this, msg, Toast.LENGTH_SHORT).show();
			}
		});

		Fragment fragment = new FreshNewsf();
		// After a recreation this field holds the newly built fragment, which is not added; the
		// fragment on screen is the one restored by the fragment manager.
		newsFragment = fragment;
		
		// 从activity 传值到fragment 把intent 中所有的bundle 传过去
		Bundle bundlePassed = getIntent().getExtras();
		// All intent extras are passed on as-is; with no extras the fragment's arguments are null.
		fragment.setArguments(bundlePassed);
		
		// The fragment is added only on first creation; after recreation the restored one is kept.
		if (savedInstanceState == null) {
			// The fragment is added without a back-stack entry, so pressing back leaves the
			// activity rather than removing the fragment.
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 加载广告按钮
	 */
	private void initAdButton() {
		adButton = (Button) findViewById(R.id.openAD);
		NavHelper.setupAdButton(getActivityContext(), adButton, "LIVE");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The up/home button closes this activity and reports the event as handled.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private void initLoadingView() {
		loadingView = (GifView) findViewById(R.id.gifview_refresh);
		loadingView.setGifImageType(GifView.GifType.COVER);
		// The GIF size of 45 by 9 dp is converted to pixels for the current screen density.
		loadingView.setGifSize(ScreenUtil.dpToPx(this, 45f), ScreenUtil.dpToPx(this, 9f));
		loadingView.setGifImage(R.drawable.a1024_progresbar);
	}
}
