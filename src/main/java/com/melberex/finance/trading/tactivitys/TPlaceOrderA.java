/*
 * Order-entry screen with two fragment tabs, market order and limit order. Both fragments get this
 * activity's intent extras as arguments. It registers for the same close broadcast as TMainA, so
 * sending that action closes it as well.
 */
package com.melberex.finance.trading.tactivitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.trading.fragment.LimitOpenFragment;
import com.melberex.finance.trading.fragment.MarketOpenFragment;
import com.umeng.analytics.MobclickAgent;

public class TPlaceOrderA extends BaseActivity {	
	
	private FragmentTabHost tabHost;	
	
    /**
     * Closes this screen when the close broadcast arrives, whichever tab is shown.
     */
    public class BR_TabHostClose extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
     	finish();      	   
        }
    }
    private BR_TabHostClose tabHostCloseBroadcastReceiver;
    private IntentFilter tabHostCloseIntentFilter;
   
   //友盟统计sdk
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
    protected void onDestroy() {
    	super.onDestroy();
    	// Unregisters only if still registered, then nulls the field so it is never unregistered
    	// twice.
    	if (tabHostCloseBroadcastReceiver != null) {
			this.unregisterReceiver(tabHostCloseBroadcastReceiver);
			tabHostCloseBroadcastReceiver=null;
		}
    }    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 处理按钮事件
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.t_placeorder);	
		
		// Must use the same action string as TMainA's close receiver for one broadcast to close
		// both screens.
		tabHostCloseBroadcastReceiver = new BR_TabHostClose();
		tabHostCloseIntentFilter = new IntentFilter(); 
		tabHostCloseIntentFilter.addAction("android.intent.action.fx678trading.tmainclose");
		this.registerReceiver(tabHostCloseBroadcastReceiver, tabHostCloseIntentFilter);		
		
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must run before addTab, and binds fragment content to the realtabcontent
		// container.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		// Both tabs receive the full extras bundle, for example the credentials and marketcode
		// passed on from TMainA's tabs.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(createTabIndicator("市价建仓")), MarketOpenFragment.class, getIntent().getExtras());
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(createTabIndicator("指价建仓")), LimitOpenFragment.class, getIntent().getExtras());
	}
	
	// <----- 顶部indicator
    private View placeholderView = null;
    /**
     * Builds a tab indicator that shows only the given title.
     */
    private View createTabIndicator(String name) {
        View view = LayoutInflater.from(this).inflate(R.layout.t_fhost_tabindicator, null);
        TextView titletab = (TextView) view.findViewById(R.id.t_titletab);
        ImageView imgtab = (ImageView)view.findViewById(R.id.img);
        titletab.setText(name);  
        return view;
    }      
}
