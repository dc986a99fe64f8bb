/*
 * Shows a titled screen whose only content is a PositionListFragment, which gets the activity's
 * intent extras as its arguments. The fragment goes in the second container, while the first
 * container and the order label are hidden. Back switches TMainA to its first tab. onDestroy
 * unregisters the market-open receiver when one is set.
 */
package com.melberex.finance.trading.tactivitys;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.trading.fragment.PositionListFragment;
import com.umeng.analytics.MobclickAgent;

public class Tab_LimitedataA extends BaseActivity {

    private TMainA.BR_MarketOpenOK marketOpenReceiver;

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void onDestroy() {
        super.onDestroy();

        if (marketOpenReceiver != null) {
            unregisterReceiver(marketOpenReceiver);
            // The field is cleared after unregistering, so a later call cannot unregister the same
            // receiver twice.
            marketOpenReceiver = null;
        }
    }

    private View placeholderView = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, hence this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_tab_torderdata);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText("委托明细");
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
        findViewById(R.id.tv_order).setVisibility(View.GONE);
        PositionListFragment positionListFragment = new PositionListFragment();
        positionListFragment.setArguments(getIntent().getExtras());
        // This replaces rather than adds on every creation, so a fragment restored into that
        // container is swapped for a fresh one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container2, positionListFragment).commit();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backbtn:
                getParent().onBackPressed();
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        TMainA.selectFirstTab();
    }

}
