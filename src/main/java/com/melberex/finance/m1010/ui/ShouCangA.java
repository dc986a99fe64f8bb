/*
 * Shows saved favorites in three tabs, each backed by a new FavoriteNewsFragment given that tab's
 * oid. onCreate builds the tab table, then initRadioGroup sizes the tabs from the screen width,
 * shows tab 0 and listens for radio changes. currentTab records the shown tab. A change swaps the
 * fragment only when it moves from a different tab, and each of the three radio cases logs an
 * analytics event.
 */
package com.melberex.finance.m1010.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.m1010.fragment.FavoriteNewsFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class ShouCangA extends BaseActivity {

	/**
	 * Example: on a 1080 px screen both widths are 360, so this stays (360 − 360) / 2 = 0.
	 */
	private int startOffset = 0;
	/**
	 * List index is the tab position used by showFragment and currentTab, from 0 to 2.
	 */
	private ArrayList<HashMap<String, String>> tabs;
	private int tabWidth;
	private int currentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1010_shoucang_fa);

		initTabList();

		initRadioGroup();

	}

	public synchronized void initTabList() {
		tabs = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> m = new HashMap<String, String>();
		m.put("oid", "1");
		m.put("name", "汇通新闻");
		tabs.add(m);

		HashMap<String, String> m1 = new HashMap<String, String>();
		m1.put("oid", "2");
		m1.put("name", "行业动态");
		tabs.add(m1);

		HashMap<String, String> m2 = new HashMap<String, String>();
		m2.put("oid", "3");
		m2.put("name", "报刊杂志");
		tabs.add(m2);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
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

	public void initRadioGroup() {
		RadioGroup group = (RadioGroup) this.findViewById(R.id.rg);

		initTabWidth();
		// init
		showFragment(0);

		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// Computed once when the listener is built, after initTabWidth has run. Example: 1080
			// px gives one = 360 and two = 720.
			int one = (startOffset * 2 + tabWidth);
			int two = one * 2;

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Animation anim = null;
				switch (checkedId) {
				case R.id.btn_ht:
					MobclickAgent.onEvent(getContext2(), "COLLECT_HTNEWS");
					if (currentTab == 1) {
						anim = new TranslateAnimation(one, 0, 0, 0);
					} else if (currentTab == 2) {
						anim = new TranslateAnimation(two, 0, 0, 0);
					}
					currentTab = 0;
					break;
				case R.id.btn_otc:
					MobclickAgent.onEvent(getContext2(), "COLLECT_MELBEREX");
					if (currentTab == 0) {
						anim = new TranslateAnimation(startOffset, one, 0, 0);
					} else if (currentTab == 2) {
						anim = new TranslateAnimation(two, one, 0, 0);
					}
					currentTab = 1;
					break;
				case R.id.btn_magzine:
					MobclickAgent.onEvent(getContext2(), "COLLECT_PAPER");
					if (currentTab == 0) {
						anim = new TranslateAnimation(startOffset, two, 0, 0);
					} else if (currentTab == 1) {
						anim = new TranslateAnimation(one, two, 0, 0);
					}
					currentTab = 2;
					break;

				default:
					break;
				}
				// anim stays null when the checked button matches currentTab, so no fragment is
				// replaced in that case.
				if (anim != null) {
					showFragment(currentTab);
					anim.setFillAfter(true);
					anim.setDuration(100);
				}
			}

		});
	}

	private void initTabWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		tabWidth = (screenWidth / 3);
		// 计算偏移量
		int tabCursorWidth = screenWidth / 3;

		// tabCursorWidth and tabWidth use the same formula, so the difference here is zero.
		startOffset = (tabCursorWidth - tabWidth) / 2;

	}

	private void showFragment(int position) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// A new fragment is made on every switch; replace removes the previous one from the
		// container.
		FavoriteNewsFragment fragment = new FavoriteNewsFragment();
		Bundle bundle = new Bundle();
		// position must be 0, 1 or 2 to index tabs.
		bundle.putString("oid", tabs.get(position).get("oid"));
		fragment.setArguments(bundle);

		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

}
