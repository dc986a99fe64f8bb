package com.melberex.finance.core.ui;

import android.app.TabActivity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Base of the tab hosts whose tabs are activities.
 */
public class BaseTabActivity extends TabActivity {

    public void setStatusBarColor(int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
        }
    }
}
