package com.melberex.finance.core.ui;

import android.app.TabActivity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.TabHost;

/**
 * Base of the tab hosts whose tabs are activities.
 */
public class BaseTabActivity extends TabActivity {

    public void setStatusBarColor(int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
        }
    }

    /**
     * The TabHost of the content view (android.R.id.tabhost), the one TabActivity set up; a host
     * without that content gets TabActivity's own.
     */
    @Override
    public TabHost getTabHost() {
        TabHost host = (TabHost) findViewById(android.R.id.tabhost);
        return host != null ? host : super.getTabHost();
    }
}
