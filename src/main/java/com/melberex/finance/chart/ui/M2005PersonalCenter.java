/*
 * Shows the account's name and balance above a two-page ViewPager of PositionFragment pages, with
 * page 0 for opened positions and page 1 for closed ones. The order list and the starting balance
 * come from the launching intent. After that, LoadBalanceTask refreshes the balance on every
 * resume and every tab click. The task fetches off the main thread, stores the result in the
 * balance field and sends message 5, so handler writes it to balanceText. Both the tab click
 * handlers and the page listener set in setupPager keep the tab backgrounds in step with the
 * current page.
 */
package com.melberex.finance.chart.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.m2005.model.BinaryOption;
import com.melberex.finance.m2005.data.OrderRepository;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class M2005PersonalCenter extends BaseActivity {
    /**
     * Balance text on display; it starts from the intent and is replaced by each LoadBalanceTask
     * result, becoming "10000" on any error.
     */
    String balance;
    OrderRepository accountRepository;
    TextView usernameText,openedTab, closedTab,balanceText;
    ViewPager pager;
    ArrayList<BinaryOption> binaryList;
    ProgressBar progressBar;

    /**
     * Reports pause and resume to the Umeng analytics agent for session tracking.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Refreshes the balance each time the screen comes back to the foreground.
        loadBalance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m2005_personal);
        accountRepository=new OrderRepository(this);
        binaryList = getIntent().getParcelableArrayListExtra("binary");
        balance=getIntent().getStringExtra("balance");

        usernameText= (TextView) findViewById(R.id.m2005_username);
        balanceText= (TextView) findViewById(R.id.m2005_balance);
        usernameText.setText(accountRepository.getUsername());
        // Shows the intent's balance until the first fetch ends; concatenating with "" turns a
        // missing extra into the text null.
        balanceText.setText(balance + "");
        progressBar=(ProgressBar)findViewById(R.id.pb);
        pager = (ViewPager) findViewById(R.id.m2005_vpager_positions);
        closedTab = (TextView) findViewById(R.id.m2005_positions_closed);
        openedTab = (TextView) findViewById(R.id.m2005_positions_opened);
        setupPager();
        closedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Installs a new adapter before switching pages, then highlights this tab and
                // gives the other tab the shape drawable.
                setupPager();
                pager.setCurrentItem(1);
                openedTab.setBackgroundResource(R.drawable.m2005_main_shape);
                closedTab.setBackgroundResource(R.color.blue_100);
               loadBalance();
            }
        });
        openedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupPager();
                pager.setCurrentItem(0);
                openedTab.setBackgroundResource(R.color.blue_100);
                closedTab.setBackgroundResource(R.drawable.m2005_main_shape);
                loadBalance();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Each call sets a new adapter and page listener on pager; every page fragment gets its
     * position as position_state, and all pages get the same binary list.
     */
    public synchronized void setupPager() {
        pager.setAdapter(new android.support.v4.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = new PositionFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("position_state", position);
                bundle.putParcelableArrayList("binary", binaryList);
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Page 0 highlights the opened tab and any other page highlights the closed tab,
                // matching the click handlers.
                if (position == 0) {
                    openedTab.setBackgroundResource(R.color.blue_100);
                    closedTab.setBackgroundResource(R.drawable.m2005_main_shape);
                } else {
                    closedTab.setBackgroundResource(R.color.blue_100);
                    openedTab.setBackgroundResource(R.drawable.m2005_main_shape);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }

        });

    }
    Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 5:
                    // An empty balance leaves the text already shown in place.
                    if(!balance.equals("")) {
                        balanceText.setText(balance + "");
                    }

                    break;
                default:
                    break;

            }
        }
    };
    /**
     * Each call starts a new task on the thread pool, so quick repeated calls can have several
     * fetches running at once; synchronized guards only the start of the task.
     */
    public  synchronized void loadBalance(){
        LoadBalanceTask task = new LoadBalanceTask();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new Void[] {});
        } else {
            task.execute(new Void[]{});
        }
    }
    class LoadBalanceTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return  fetchBalance(params);
        }

        @Override
        protected void onPostExecute(String result) {

            applyResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        protected String fetchBalance(Void... params) {
            return accountRepository.requestBalance();
        }
        /**
         * Any result other than the literal "error" is parsed; a nonzero code from parseCode falls
         * back to a balance of "10000", the same as "error" does. The view is then updated through
         * handler rather than directly.
         */
        protected void applyResult(String json){
            super.onPostExecute(json);
            progressBar.setVisibility(View.GONE);
            if (!json.equals("error")) {
                int result = accountRepository.parseCode(json);
                if (result == 0) {
                    balance = accountRepository.parseBalance(json);

                } else {
                    balance = "10000";

                }
            } else {
                balance = "10000";

            }
            handler.sendEmptyMessage(5);
        }
    }
}
