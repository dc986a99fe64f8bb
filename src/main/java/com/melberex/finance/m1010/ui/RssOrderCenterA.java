/*
 * Shows a fixed "订阅中心" title and places a single NewsListFragment4 in the fragment container,
 * reporting resume and pause to Umeng's MobclickAgent analytics.
 */
package com.melberex.finance.m1010.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.m1010.fragment.NewsListFragment4;
import com.umeng.analytics.MobclickAgent;

public class RssOrderCenterA extends BaseActivity implements
		ActionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.m1010_tab_news);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("订阅中心");

		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		NewsListFragment4 fragment = new NewsListFragment4();
		// replace puts this fragment into the container in place of any fragment already there.
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		fragmentTransaction.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Both ActionListener callbacks are empty, so success and failure reports have no effect here.
	 */
	@Override
	public void onSuccess() {

	}

	@Override
	public void onFailure() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home (up) button closes the screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
