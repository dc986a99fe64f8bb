/*
 * Shows a price list for one fixed exchange code inside a PriceListFragment, and acts as that
 * fragment's host for its callbacks. onCreate builds the fragment with its argument bundle, then
 * initViews wires the ad button. Title updates from the fragment arrive through onTitleChanged and
 * are posted to a Handler before the view is touched. Tapping a price opens PriceFA with every
 * quote field copied into the intent. Back switches TMainA to its first tab instead of finishing.
 */
package com.melberex.finance.trading.tactivitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.WebViewLauncher;
import com.melberex.finance.a1006.fragment.PriceListFragment;
import com.melberex.finance.a1006.ui.PriceFA;
import com.melberex.finance.news.callback.NewsCallback;
import com.umeng.analytics.MobclickAgent;

public class TPriceListA extends BaseActivity implements ActionListener, PriceListFragment.PriceSelectListener, NewsCallback {

    private WebViewLauncher webViewLauncher;
    private TextView titleView;
    private Button adButton;

    /**
     * Shows the progress bar; onFailure is the matching call that hides it again.
     */
    @Override
    public void onSuccess() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only what 936 is acted on; messages with what 937 from onAdKeyChanged fall through the switch
     * and are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 936:
                    titleView.setText((String) msg.obj);
                    break;
            }
        }
    };

    private ProgressBar progressBar;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_pricelist_a);
        titleView = (TextView) findViewById(R.id.title);
        progressBar = (ProgressBar) findViewById(R.id.pb);

        setStatusBarColor(R.color.top_notify_night);
        titleView.setTextColor(getResources().getColor(R.color.title_color_night));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        PriceListFragment fragment = new PriceListFragment();
        // PriceListFragment reads these keys. "selected" and "ex" both carry the same exchange
        // code that loadAd uses for its ad key.
        Bundle bdl = new Bundle();
        bdl.putString("flag", "hq");
        bdl.putString("selected", "TJPME");
        bdl.putString("ex", "TJPME");
        bdl.putString("controller", "list");
        bdl.putString("come4", "trading");
        fragment.setArguments(bdl);
        ft.replace(R.id.fragment_container, fragment);

        // commit only schedules the transaction, so the fragment is attached after onCreate
        // returns, not at this line.
        ft.commit();

        initViews();
    }

    /**
     * The Up arrow finishes this activity; any other item is passed to super, and super's result
     * is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void onResume() {
        super.onResume();
        // The Umeng analytics calls in onResume and onPause must stay paired so each visit is
        // recorded as one session.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void loadAd() {
        // The ad key is built from the same exchange code that is given to the fragment in
        // onCreate.
        NavHelper.setupAdButton(getContext2(), adButton, "MARKET_TJPME");
    }

    private void initViews() {
        webViewLauncher = new WebViewLauncher();
        titleView = (TextView) findViewById(R.id.title);
        adButton = (Button) findViewById(R.id.btn_ad);
        loadAd();
    }

    @Override
    public void onTitleChanged(String msg) {
        // The message wraps the new title. 936 is the code that handleMessage turns into a setText
        // call.
        Message msgObj = new Message();
        msgObj.obj = msg;
        msgObj.what = 936;
        handler.sendMessage(msgObj);
    }

    @Override
    public void onAdKeyChanged(String adKey) {
        Message msgObj = new Message();
        msgObj.obj = adKey;
        msgObj.what = 937;
        handler.sendMessage(msgObj);
    }

    @Override
    public void setCloseOnBack(boolean enabled) {

    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes this activity; it only switches TMainA to
        // its first tab.
        TMainA.selectFirstTab();
    }

    @Override
    public void onPriceSelected(String flag, String code, String name, String selected, String ex, String decimal, String last, String open, String high, String low, String lastClose, String upDown, String upDownRate, String time, String pStart, String pMiddle, String pEnd, String pDraw) {
        // Extra keys are lowercased or snake-cased from the parameter names, for example lastClose
        // becomes "lastclose" and pStart becomes "p_start". PriceFA must read these exact keys.
        // ex_name is a fixed string, not taken from the arguments.
        Intent itn = new Intent(this, PriceFA.class);
        itn.putExtra("flag", flag);
        itn.putExtra("code", code);
        itn.putExtra("name", name);
        itn.putExtra("selected", selected);
        itn.putExtra("ex", ex);
        itn.putExtra("ex_name", "津贵所");
        itn.putExtra("decimal", decimal);
        itn.putExtra("last", last);
        itn.putExtra("open", open);
        itn.putExtra("high", high);
        itn.putExtra("low", low);
        itn.putExtra("lastclose", lastClose);
        itn.putExtra("updown", upDown);
        itn.putExtra("updownrate", upDownRate);
        itn.putExtra("time", time);
        itn.putExtra("p_start", pStart);
        itn.putExtra("p_middle", pMiddle);
        itn.putExtra("p_end", pEnd);
        itn.putExtra("p_draw", pDraw);
        startActivity(itn);
    }
}
