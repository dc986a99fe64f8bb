/*
 * Hosts one news-list fragment chosen from the launching intent's extras and titles the screen
 * with the "name" extra. The chosen fragment goes into fragment_container and receives a
 * "news_column" value that differs for each branch. Resume and pause are reported to the Umeng
 * analytics agent.
 */
package com.melberex.finance.a1005.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.m1010.fragment.NewsListFragment;
import com.melberex.finance.m1010.fragment.NewsListFragment2;
import com.melberex.finance.m1010.fragment.NewsListFragment3;
import com.umeng.analytics.MobclickAgent;

public class RssNewsA extends BaseActivity implements ActionListener {

	private String channelOid;
	private String columnName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1010_tab_news);
		TextView titleView=(TextView)findViewById(R.id.title);
		String excode=getIntent().getStringExtra("excode");
		columnName = getIntent().getStringExtra("name");
		titleView.setText(columnName);
		
		// Selection order is: an excode extra gives NewsListFragment, otherwise a cid extra gives
		// NewsListFragment2, otherwise NewsListFragment3 is built from oid alone.
		if(excode==null){
			if(getIntent().getStringExtra("cid")!=null){
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				NewsListFragment2 newsFragment = new NewsListFragment2();
				// The fragment gets the intent's extras plus a news_column value.
				Bundle bundle = getIntent().getExtras();  
				bundle.putString("news_column", "column_hq_news_yb");
				newsFragment.setArguments(bundle);
				transaction.replace(R.id.fragment_container, newsFragment);
				transaction.commit();				
			}else{
				channelOid=getIntent().getStringExtra("oid");
				// A new bundle, so only oid and news_column "0" reach this fragment.
				Bundle bundle = new Bundle();  
				bundle.putString("oid", channelOid);
				bundle.putString("news_column", "0");

				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				NewsListFragment3 newsFragment = new NewsListFragment3();
				newsFragment.setArguments(bundle);
				transaction.replace(R.id.fragment_container, newsFragment);
				transaction.commit();						
			}
		}else{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			NewsListFragment newsFragment = new NewsListFragment();
			Bundle bundle = getIntent().getExtras();  
			bundle.putString("news_column", "column_hq_news");
			newsFragment.setArguments(bundle);
			transaction.replace(R.id.fragment_container, newsFragment);
			transaction.commit();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	

	@Override
	public void onResume() {
	    super.onResume();
	    // Umeng session tracking, paired with the onPause call below.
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
	
	@Override
	public void onSuccess() {
	}

	@Override
	public void onFailure() {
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

}
