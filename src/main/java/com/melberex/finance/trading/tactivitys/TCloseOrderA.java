/*
 * Hosts two tabs for closing an order, a market-close fragment and a limit-close fragment, each
 * given the launching intent's extras as its arguments. The second tab is selected when the
 * intent's "type" extra is "limitclose". A broadcast receiver registered in onCreate finishes the
 * screen when the custom close action arrives, and onDestroy unregisters it. Analytics sessions
 * follow onResume and onPause.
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
import com.melberex.finance.trading.fragment.LimitCloseFragment;
import com.melberex.finance.trading.fragment.MarketCloseFragment;
import com.umeng.analytics.MobclickAgent;

public class TCloseOrderA extends BaseActivity {

    private FragmentTabHost tabHost;
    private BR_TabHostClose closeReceiver;
    private IntentFilter intentFilter;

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
        // Unregisters the receiver registered in onCreate and clears the field, so it is never
        // unregistered twice.
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);

                break;

        }
        return result;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView adds content, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_placeorder);

        closeReceiver = new BR_TabHostClose();
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.fx678trading.tmainclose");
        registerReceiver(closeReceiver, intentFilter);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup has to come before addTab; R.id.realtabcontent is the container where the selected
        // fragment is placed.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(createTabIndicator("市价平仓")),
                MarketCloseFragment.class, getIntent().getExtras());
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(createTabIndicator("指价平仓")),
                LimitCloseFragment.class, getIntent().getExtras());
        if ("limitclose".equals(getIntent().getStringExtra("type"))) {
            // Index 1 is the limit-close tab, added second; otherwise the first tab stays
            // selected.
            tabHost.setCurrentTab(1);
        }
    }

    /**
     * Builds a tab header from the indicator layout with the given title text.
     */
    private View createTabIndicator(String title) {
        View v = LayoutInflater.from(this).inflate(R.layout.t_fhost_tabindicator, null);
        TextView titletab = (TextView) v.findViewById(R.id.t_titletab);
        ImageView img = (ImageView) v.findViewById(R.id.img);
        titletab.setText(title);
        return v;
    }

    /**
     * Finishes the activity on any broadcast that matches the registered filter.
     */
    public class BR_TabHostClose extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            TCloseOrderA.this.finish();
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
