/*
 * Shows two fragments, both given the launching intent's extras as arguments: a UserDataFragment
 * in the first container and a PositionFragment in the second. The first is added only on a fresh
 * start, while the second is replaced on every creation. Back switches TMainA to its first tab.
 * onDestroy unregisters the market-open receiver when one is set.
 */
package com.melberex.finance.trading.tactivitys;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.trading.fragment.PositionFragment;
import com.melberex.finance.trading.fragment.UserDataFragment;
import com.umeng.analytics.MobclickAgent;

public class Tab_TOrderdataA extends BaseActivity {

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
            // The field is cleared after unregistering, so the same receiver is not unregistered
            // twice.
            marketOpenReceiver = null;
        }
    }

    private View placeholderView = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_tab_torderdata);

        // On recreation the FragmentManager restores the earlier UserDataFragment, so adding
        // another here would put a second one in the same container.
        if (savedInstanceState == null) {
            UserDataFragment userDataFragment = new UserDataFragment();
            userDataFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, userDataFragment).commit();
        }

        PositionFragment positionFragment = new PositionFragment();
        positionFragment.setArguments(getIntent().getExtras());
        // replace removes any restored PositionFragment first, so this container ends up with one
        // fresh instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container2, positionFragment).commit();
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
