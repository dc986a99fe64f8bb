/*
 * Hosts a price-list fragment under a toolbar and relays its callbacks. Title and ad-key changes
 * are posted through a Handler and applied to the title view and the ad button, while a selected
 * price is forwarded with its quote fields to PriceFA. The static currentFlag passes the page to
 * show into PricelistSlidingF through that fragment's static pageFlag. It is set to "flag_yb" only
 * while still null, and home navigation or onDestroy sets it to "hq", so later creations in the
 * same process start from "hq".
 */
package com.melberex.finance.a1006.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.WebViewLauncher;
import com.melberex.finance.a1006.fragment.PriceListFragment;
import com.melberex.finance.a1006.fragment.PricelistSlidingF;
import com.melberex.finance.news.callback.NewsCallback;
import com.umeng.analytics.MobclickAgent;

public class Tab_PriceListA extends BaseActivity implements ActionListener,PriceListFragment.PriceSelectListener,
        NewsCallback {
	private Toolbar toolbar;
	private WebViewLauncher adManager;
	private Button adButton;
	private TextView titleView;
	private SharedPreferences adPrefs;
	private boolean closeOnExit;
	/**
	 * Static, so it outlives this activity and is shared by every instance.
	 */
	public static String currentFlag;
	private ProgressBar progressBar;
	/**
	 * Created on the thread that builds the activity, so title and ad updates posted from fragment
	 * callbacks run there; 936 sets the title text and 937 loads the ad image.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 936:
				titleView.setText((String) msg.obj);
				break;
			case 937:
				String titlePic = (String) msg.obj;
				showAdImage(titlePic);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onSuccess(){
		// onSuccess makes the progress bar visible and onFailure hides it.
		progressBar.setVisibility(View.VISIBLE);
	}
	@Override
	public void onFailure(){
		progressBar.setVisibility(View.GONE);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a1006_pricelist_a);
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		titleView = (TextView) findViewById(R.id.title);
		progressBar=(ProgressBar)findViewById(R.id.pb);

		// 首次进入时使用默认标志
		if (currentFlag == null) {
			 currentFlag = "flag_yb";
		}
		setStatusBarColor(R.color.top_notify_night);
		toolbar.setBackgroundResource(R.drawable.toolbar_bg_night);
		titleView.setTextColor(getResources().getColor(R.color.title_color_night));
		// Stores add_edit_view as true in the edit_custom_view preferences each time this screen
		// is created.
		SharedPreferences custom_view = getSharedPreferences("edit_custom_view", Context.MODE_MULTI_PROCESS);
		custom_view.edit().putBoolean("add_edit_view", true).commit();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		PricelistSlidingF pricelistSlidingF = new PricelistSlidingF();
		// Both static fields are set before the transaction commits, so the fragment can read them
		// when it is created.
		PricelistSlidingF.toolbar = toolbar;
		PricelistSlidingF.pageFlag = currentFlag;
		
		transaction.replace(R.id.fragment_container,pricelistSlidingF);
        transaction.commit();
		initAd();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			currentFlag = "hq";
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	@Override
    protected void onDestroy() {
        // Resets the shared flag, so the next creation skips the default.
        currentFlag = "hq";
        super.onDestroy();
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
	public void setCloseOnBack(boolean on) {
		// onBackPressed reads this flag when the screen has a parent.
		closeOnExit = on;
	}
	/**
	 * Skips the superclass call, so no state is saved, fragment state included; a recreated
	 * activity builds its fragment again in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	private void showAdImage(String picUrl) {
		NavHelper.setupAdButton(getContext2(), adButton, picUrl);
	}

	

	private void initAd() {
		adManager = new WebViewLauncher();
		// Looks up the same title view that onCreate already assigned.
		titleView = (TextView) findViewById(R.id.title);
		adButton = (Button) findViewById(R.id.btn_ad);
		adPrefs = getSharedPreferences("com.melberex.finance.ad", MODE_MULTI_PROCESS);
	}
	@Override
	public void onTitleChanged(String text) {
		// Posted rather than applied directly, so the change runs on the handler's thread.
		Message msg = new Message();
		msg.obj = text;
		msg.what = 936;
		handler.sendMessage(msg);
	}
	@Override
	public void onAdKeyChanged(String adKey) {
		Message msg = new Message();
		msg.obj = adKey;
		msg.what = 937;
		handler.sendMessage(msg);
	}
	@Override
	public void onPriceSelected(String flag, String code, String name, String market,
			String excode_name,
			String decimal, String last, String open, String high, String low,
			String lastClose, String updown, String updownrate, String time,
			String p_start, String p_middle, String p_end, String p_draw) {
		Intent intent = new Intent(this, PriceFA.class);
		intent.putExtra("flag", flag);
		intent.putExtra("code", code);
		intent.putExtra("name", name);
		// The market travels under the key "selected", excode_name under "ex" and lastClose under
		// "lastclose"; anything reading this intent must use these keys.
		intent.putExtra("selected", market);
		intent.putExtra("ex", excode_name);
		// When the title reads "自选", the exchange name comes from QuoteUtils for the instrument's
		// exchange code; with any other title, the title text itself is used.
		if(titleView.getText().toString().equals("自选")){
			intent.putExtra("ex_name", QuoteUtils.exchangeName(excode_name));
		}else{
			intent.putExtra("ex_name", titleView.getText().toString());
		}
		
		intent.putExtra("decimal", decimal);
		intent.putExtra("last", last);
		intent.putExtra("open", open);
		intent.putExtra("high", high);
		intent.putExtra("low", low);
		intent.putExtra("lastclose", lastClose);
		intent.putExtra("updown", updown);
		intent.putExtra("updownrate", updownrate);
		intent.putExtra("time", time);
		intent.putExtra("p_start", p_start);
		intent.putExtra("p_middle", p_middle);
		intent.putExtra("p_end", p_end);
		intent.putExtra("p_draw", p_draw);
		this.startActivity(intent);
	}
	/**
	 * When this screen is hosted inside a parent, back either broadcasts a close request or
	 * switches to the home tab, depending on the flag set through setCloseOnBack. It only
	 * falls through to the default handling when the screen stands alone.
	 */
	@Override
	public void onBackPressed() {
		if (getParent() != null) {
			if (closeOnExit) {
				Intent intent = new Intent();
				intent.setAction("com.melberex.finance.a1006.receiver.close");
				sendBroadcast(intent);
			} else {
				MainA.resetToHomeTab();
			}
		} else {
			super.onBackPressed();
		}
	
	}

}
