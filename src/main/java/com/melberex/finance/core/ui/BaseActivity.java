package com.melberex.finance.core.ui;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Base of the app's screens: the context getters its subclasses use, a toast, the status bar
 * colour and the toolbar's home arrow.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set by a screen that draws under the status bar (the landscape chart), which keeps its own
     * colour there.
     */
    protected boolean skipStatusBarTint = false;

    public Context getContext2() {
        return this;
    }

    public Context getActivityContext() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void setStatusBarColor(int colorRes) {
        if (skipStatusBarTint || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    public void initToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Re-creates the screen so that it reads the day or night setting again.
     */
    public void applyNightMode() {
        recreate();
    }
}
