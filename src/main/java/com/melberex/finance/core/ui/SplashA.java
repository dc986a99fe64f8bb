/*
 * Decides what the launch screen shows and when it hands over to MainA. onCreate starts
 * StartupTask. On the first start it marks the intro as shown and shows the intro pager, with no
 * timer. On later starts it schedules openMain after WAIT_MILLIS, and once StartupTask completes
 * it calls loadLaunchAd, which resolves a key, runs ChannelInitTask and then calls showLaunchAd to
 * show the cached image and restart the wait at AD_MILLIS. The leaving flag makes openMain act
 * once and turns late callbacks into no-ops.
 */
package com.melberex.finance.core.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.melberex.finance.R;
import com.melberex.finance.advert.loader.ChannelInitTask;
import com.melberex.finance.advert.loader.ChannelUtil;
import com.melberex.finance.advert.loader.NewsRouter;
import com.melberex.finance.advert.loader.StartupTask;
import com.melberex.finance.intro.adapter.IntroPagerAdapter;
import com.melberex.finance.network2.DoneListener;

import java.io.File;

/**
 * The launcher: fetches the ad list, shows the intro pages on the first start, otherwise the
 * launch ad for a few seconds, then the main tabs.
 */
public class SplashA extends BaseActivity {

    /**
     * AD_MILLIS counts from when the ad appears, and WAIT_MILLIS from onCreate when no ad shows.
     * For example, an ad shown 1.5 s after onCreate moves the switch from 5 s to 4.5 s.
     */
    private static final long AD_MILLIS = 3000;
    private static final long WAIT_MILLIS = 5000;

    private final Handler handler = new Handler();
    private final Runnable openMain = new Runnable() {
        @Override
        public void run() {
            openMain();
        }
    };
    /**
     * Set once the screen is leaving, by openMain or onDestroy; every later callback checks it and
     * does nothing.
     */
    private boolean leaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_a);
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        final boolean firstStart = !prefs.getBoolean("intro_shown", false);
        new StartupTask(this, new DoneListener() {
            @Override
            public void onComplete() {
                if (!firstStart && !leaving) {
                    loadLaunchAd();
                }
            }
        });
        if (firstStart) {
            // Written before the intro is shown, so the intro appears only once even if the user
            // leaves midway.
            prefs.edit().putBoolean("intro_shown", true).apply();
            ViewPager pager = (ViewPager) findViewById(R.id.a1000vPager);
            pager.setVisibility(View.VISIBLE);
            pager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager(), "splash"));
        } else {
            handler.postDelayed(openMain, WAIT_MILLIS);
        }
    }

    private void loadLaunchAd() {
        final String key = ChannelUtil.resolveLaunchKey(this);
        new ChannelInitTask(this, key, new DoneListener() {
            @Override
            public void onComplete() {
                showLaunchAd(key);
            }
        });
    }

    private void showLaunchAd(final String key) {
        final SharedPreferences sp = getSharedPreferences("com.melberex.finance.ad", MODE_PRIVATE);
        // The cached file name joins the key, "v" and the version stored for that key, e.g. key K
        // with stored version 3 gives image/Kv3.png.
        File file = new File(getFilesDir(), "image/" + key + "v" + sp.getString("v" + key, "") + ".png");
        if (leaving || !file.exists()) {
            return;
        }
        ImageView adView = (ImageView) findViewById(R.id.splash_ad);
        adView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        adView.setVisibility(View.VISIBLE);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openMain runs first, setting leaving and removing the timer, so the timer cannot
                // start MainA a second time after the ad is opened.
                openMain();
                NewsRouter.openAd(SplashA.this, key, sp.getString("url" + key, ""), sp.getString("title" + key, ""));
            }
        });
        // Replaces the pending WAIT_MILLIS switch, so the ad gets its full AD_MILLIS.
        handler.removeCallbacks(openMain);
        handler.postDelayed(openMain, AD_MILLIS);
    }

    private void openMain() {
        if (leaving) {
            return;
        }
        leaving = true;
        handler.removeCallbacks(openMain);
        startActivity(new Intent(this, MainA.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        leaving = true;
        // Removing the callback stops the handler from starting MainA after the screen is gone,
        // e.g. when the user backs out during the wait.
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
