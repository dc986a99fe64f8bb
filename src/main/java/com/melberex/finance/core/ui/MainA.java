/*
 * Hosts the app's seven tab screens and a six-entry options menu. onCreate builds one tab per
 * index of the parallel tab arrays, and each tab runs its own activity. The static tabHost and
 * current fields expose the live instance, so the static back helpers can switch to tab 0 or
 * finish the screen without an instance; onDestroy clears them. Menu items are keyed by their
 * index into screenTitles and screenClass.
 */
package com.melberex.finance.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.a1005.ui.InterfaceListA;
import com.melberex.finance.a1005.ui.InterfaceListRenCaiA;
import com.melberex.finance.a1005.ui.InterfaceListZhaoShangA;
import com.melberex.finance.a1006.ui.Tab_PriceListA;
import com.melberex.finance.chart.ui.M2005MainA;
import com.melberex.finance.exchange.ui.ExchangeDetail;
import com.melberex.finance.kgame.ui.M2001KGameA;
import com.melberex.finance.m1005.ui.FreshNewsFA;
import com.melberex.finance.m1006.view.M1006FA;
import com.melberex.finance.m1010.ui.M1010_NewsA;
import com.melberex.finance.m1010.ui.RssOrderedListA;
import com.melberex.finance.mxxxx.ui.MXXXXListA;
import com.melberex.finance.trading.tactivitys.RankingA;

/**
 * The main screen: a tab host whose tabs are activities, with the first tab as home, and a menu
 * that opens the screens no tab or list leads to.
 */
public class MainA extends BaseTabActivity {

    /**
     * Static so that resetToHomeTab and handleBackPressed work without an instance; it is null
     * before onCreate and after onDestroy of the instance that set it.
     */
    private static TabHost tabHost;
    private static MainA current;

    /**
     * tabTags, tabClass, tabImg and tabTxt are parallel, so index i of each describes tab i. The
     * loop runs over tabClass.length, so any shorter array throws and all four must keep the same
     * length and order.
     */
    private String[] tabTags = {"tab1", "tab2", "tab3", "tab4", "tab5", "tab6", "tab7"};
    private Class[] tabClass = {
            InterfaceListA.class,
            InterfaceListRenCaiA.class,
            InterfaceListZhaoShangA.class,
            M1010_NewsA.class,
            Tab_PriceListA.class,
            M1006FA.class,
            MXXXXListA.class
    };
    private int[] tabImg = {
            R.drawable.main_tab_01,
            R.drawable.main_tab_02,
            R.drawable.main_tab_03,
            R.drawable.main_tab_04,
            R.drawable.main_tab_05,
            R.drawable.main_tab_06,
            R.drawable.main_tab_07
    };
    private String[] tabTxt = {"资讯", "人才", "招商", "新闻", "行情", "日历", "我的"};

    /**
     * screenTitles and screenClass are parallel: the menu item id is the index into both, e.g. the
     * third title gets id 2 and opens M2001KGameA.
     */
    private String[] screenTitles = {"模拟交易排行", "二元期权", "K线游戏", "交易所", "快讯直播", "我的订阅"};
    private Class[] screenClass = {
            RankingA.class,
            M2005MainA.class,
            M2001KGameA.class,
            ExchangeDetail.class,
            FreshNewsFA.class,
            RssOrderedListA.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_a);
        current = this;
        tabHost = getTabHost();
        for (int i = 0; i < tabClass.length; i++) {
            tabHost.addTab(tabHost.newTabSpec(tabTags[i]).setIndicator(createTabIndicator(i))
                    .setContent(new Intent(this, tabClass[i])));
        }
        // Tab 0 is home, which resetToHomeTab and handleBackPressed rely on.
        tabHost.setCurrentTab(0);
    }

    private View createTabIndicator(int index) {
        View view = LayoutInflater.from(this).inflate(R.layout.tabview_img_text, null);
        ((TextView) view.findViewById(R.id.titletab)).setText(tabTxt[index]);
        ((ImageView) view.findViewById(R.id.img)).setImageResource(tabImg[index]);
        return view;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the newest intent rather than the one that created
        // the activity.
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item's id and order are both its array index, which onOptionsItemSelected reads
        // back.
        for (int i = 0; i < screenTitles.length; i++) {
            menu.add(Menu.NONE, i, i, screenTitles[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Ids outside the array belong to items not added here and go to the default handling.
        if (index < 0 || index >= screenClass.length) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(this, screenClass[index]);
        // Only the exchange screen gets an extra: "eid" set to "1".
        if (screenClass[index] == ExchangeDetail.class) {
            intent.putExtra("eid", "1");
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Only the instance that set the statics clears them, so a newer MainA created before this
        // one is destroyed keeps its references.
        if (current == this) {
            current = null;
            tabHost = null;
        }
        super.onDestroy();
    }

    /**
     * Back on a tab other than home goes to the home tab.
     */
    public static void resetToHomeTab() {
        if (tabHost != null) {
            tabHost.setCurrentTab(0);
        }
    }

    /**
     * Back on the home tab leaves the app; on any other tab it goes home.
     */
    public static void handleBackPressed() {
        // Before onCreate or after onDestroy, back does nothing here.
        if (tabHost == null) {
            return;
        }
        if (tabHost.getCurrentTab() == 0) {
            // current is non-null whenever tabHost is, because onCreate sets both and onDestroy
            // clears both.
            current.finish();
        } else {
            resetToHomeTab();
        }
    }
}
