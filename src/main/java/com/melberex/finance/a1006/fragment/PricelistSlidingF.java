/*
 * Builds a tabbed price-list screen: a ViewPager whose pages are PriceListFragment instances, one
 * for each entry of a hard-coded market list, with a sliding tab strip on top and, outside
 * "flag_yb" mode, a left drawer of shortcut buttons that jump to pages. The static pageFlag picks
 * which list and layout onCreateView uses, so it must be set before the view is created;
 * onDestroyView resets it to "hq". onCreateView finds the pager and tabs, onViewCreated wires the
 * adapter, page listener and drawer, and onResume applies day or night colours. Page changes are
 * reported to the host Activity through the NewsCallback listener and logged as analytics events.
 * Drawer references and state live in static fields so the nested broadcast receiver can toggle
 * the drawer without a fragment reference.
 */
package com.melberex.finance.a1006.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.melberex.finance.R;
import com.melberex.finance.a1004.db.CustomPriceDao;
import com.melberex.finance.news.callback.NewsCallback;
import com.melberex.finance.m1010.view.SlidingTabLayout;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PricelistSlidingF extends Fragment implements View.OnClickListener {

    /**
     * Passed to the drawer toggle in setupDrawer, so it has to be assigned by outside code before
     * onViewCreated runs.
     */
    public static Toolbar toolbar;
    /**
     * "flag_yb" selects the second market list, the yb layout and the "WEN" event prefixes, and
     * disables the drawer; any other value selects the full market list. It is static, so it is
     * shared by every instance and by the receiver.
     */
    public static String pageFlag = "";
    public static boolean showDetails = false;
    /**
     * Static so PriceListDrawReceiver can reach the drawer; onDestroyView clears this field and
     * leftDrawer.
     */
    private static DrawerLayout drawerLayout;
    private static ScrollView leftDrawer;
    /**
     * Tracked by hand rather than read from the DrawerLayout; it is flipped by the toggle
     * callbacks, by onClick and by the receiver, and it starts as true.
     */
    private static boolean drawerOpen = true;

    /**
     * The host Activity itself, cast in onAttach; it receives title, ad-key and back-handling
     * updates.
     */
    NewsCallback listener;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Each map holds "_key", which is used in page arguments and event names, and "_name", the tab
     * title; list index equals pager position.
     */
    private ArrayList<Map<String, String>> markets;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Starts at -1 so the first onPageScrolled call always reports a title, whatever the position.
     */
    int currentPage = -1;

    /**
     * Entry i opens pager page i + 1, because page 0 is the custom list; the 29 ids reach pages 1
     * to 29 of the 30-entry market list.
     */
    private int[] drawerItemIds = {
            R.id.marketlist_draw_01,
            R.id.marketlist_draw_02,
            R.id.marketlist_draw_03,
            R.id.marketlist_draw_04,
            R.id.marketlist_draw_05,
            R.id.marketlist_draw_06,
            R.id.marketlist_draw_07,
            R.id.marketlist_draw_08,
            R.id.marketlist_draw_09,
            R.id.marketlist_draw_10,
            R.id.marketlist_draw_11,
            R.id.marketlist_draw_12,
            R.id.marketlist_draw_13,
            R.id.marketlist_draw_14,
            R.id.marketlist_draw_15,
            R.id.marketlist_draw_16,
            R.id.marketlist_draw_17,
            R.id.marketlist_draw_18,
            R.id.marketlist_draw_19,
            R.id.marketlist_draw_20,
            R.id.marketlist_draw_21,
            R.id.marketlist_draw_22,
            R.id.marketlist_draw_23,
            R.id.marketlist_draw_25,
            R.id.marketlist_draw_26,
            R.id.marketlist_draw_27,
            R.id.marketlist_draw_28,
            R.id.marketlist_draw_29,
            R.id.marketlist_draw_34,
    };

    /**
     * Any failure of the cast is rethrown as ClassCastException, so a host that does not implement
     * NewsCallback fails at attach time rather than on the first page scroll.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (NewsCallback) activity;
        } catch (Exception ex) {
            throw new ClassCastException(activity.toString() + " must implement ConfigNewsListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The list is rebuilt before inflating so the adapter set in onViewCreated sees it; both
     * layouts must contain the viewpager and sliding_tabs ids.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (pageFlag.equals("flag_yb")) {
            initWenList();
            root = inflater.inflate(R.layout.a1006_yb_sliding_fragment, container, false);
        } else {
            initMarketList();
            root = inflater.inflate(R.layout.a1006_sliding_f, container, false);
        }
        viewPager = ((ViewPager) root.findViewById(R.id.viewpager));
        tabLayout = ((SlidingTabLayout) root.findViewById(R.id.sliding_tabs));
        return root;
    }

    /**
     * Replaces markets with 30 entries in a fixed order; entry 0 has key "CUSTOM", which getItem
     * turns into the saved custom selection.
     */
    public synchronized void initMarketList() {
        markets = new ArrayList<Map<String, String>>();
        HashMap<String, String> item0 = new HashMap<String, String>();  //自选
        item0.put("_key", "CUSTOM");
        item0.put("_name", "自选");
        markets.add(item0);

        HashMap<String, String> item1 = new HashMap<String, String>();
        item1.put("_key", "WGJS");
        item1.put("_name", "黄金");
        markets.add(item1);

        HashMap<String, String> item2 = new HashMap<String, String>();  //外汇
        item2.put("_key", "WH");
        item2.put("_name", "外汇");
        markets.add(item2);

        HashMap<String, String> item3 = new HashMap<String, String>();  //国际指数
        item3.put("_key", "GJZS");
        item3.put("_name", "股指");
        markets.add(item3);

        HashMap<String, String> item4 = new HashMap<String, String>();  //LME
        item4.put("_key", "LME");
        item4.put("_name", "LME");
        markets.add(item4);

        HashMap<String, String> item5 = new HashMap<String, String>();  //NYMEX
        item5.put("_key", "NYMEX");
        item5.put("_name", "NYMEX");
        markets.add(item5);

        HashMap<String, String> item6 = new HashMap<String, String>();  //Comex
        item6.put("_key", "COMEX");
        item6.put("_name", "COMEX");
        markets.add(item6);

        HashMap<String, String> item7 = new HashMap<String, String>();  //IPE
        item7.put("_key", "IPE");
        item7.put("_name", "IPE");
        markets.add(item7);

        HashMap<String, String> item8 = new HashMap<String, String>();  //NYBOT
        item8.put("_key", "NYBOT");
        item8.put("_name", "纽约期货");
        markets.add(item8);

        HashMap<String, String> item9 = new HashMap<String, String>();   //上海黄金
        item9.put("_key", "SGE");
        item9.put("_name", "上海黄金");
        markets.add(item9);

        HashMap<String, String> item10 = new HashMap<String, String>();   //上海期货
        item10.put("_key", "SHFE");
        item10.put("_name", "上海期货");
        markets.add(item10);

        HashMap<String, String> item11 = new HashMap<String, String>();
        item11.put("_key", "TJPME");
        item11.put("_name", "津贵所");
        markets.add(item11);
        HashMap<String, String> item12 = new HashMap<String, String>();
        item12.put("_key", "TMRE");
        item12.put("_name", "天矿所");
        markets.add(item12);
        HashMap<String, String> item13 = new HashMap<String, String>();
        item13.put("_key", "SHXME");
        item13.put("_name", "陕金所");
        markets.add(item13);
        HashMap<String, String> item14 = new HashMap<String, String>();
        item14.put("_key", "HBOT");
        item14.put("_name", "新华大宗");
        markets.add(item14);

        HashMap<String, String> item15 = new HashMap<String, String>();
        item15.put("_key", "BLJYZX");
        item15.put("_name", "保利商品");
        markets.add(item15);

        HashMap<String, String> item16 = new HashMap<String, String>();
        item16.put("_key", "SJCTM");
        item16.put("_name", "上海金山");
        markets.add(item16);
        HashMap<String, String> item17 = new HashMap<String, String>();
        item17.put("_key", "PMEC");
        item17.put("_name", "广贵所");
        markets.add(item17);
        HashMap<String, String> item18 = new HashMap<String, String>();
        item18.put("_key", "JZCEC");
        item18.put("_name", "九州商品");
        markets.add(item18);

        // There is no item19, but positions come from the order of add calls, so this entry is
        // position 19.
        HashMap<String, String> item20 = new HashMap<String, String>();  //宁波
        item20.put("_key", "CCDPT");
        item20.put("_name", "甬交所");
        markets.add(item20);
        HashMap<String, String> item21 = new HashMap<String, String>();
        item21.put("_key", "HJ");
        item21.put("_name", "汇金所");
        markets.add(item21);
        HashMap<String, String> item22 = new HashMap<String, String>();
        item22.put("_key", "DLPMEC");
        item22.put("_name", "大交所");
        markets.add(item22);

        HashMap<String, String> item23 = new HashMap<String, String>();  //BECCT
        item23.put("_key", "BECCT");
        item23.put("_name", "北文青铜");
        markets.add(item23);

        HashMap<String, String> item24 = new HashMap<String, String>();  //DZCE
        item24.put("_key", "DZCE");
        item24.put("_name", "电交所");
        markets.add(item24);

        HashMap<String, String> item25 = new HashMap<String, String>();  //HNCEC
        item25.put("_key", "HNCEC");
        item25.put("_name", "海南大宗");
        markets.add(item25);

        HashMap<String, String> item26 = new HashMap<String, String>();
        item26.put("_key", "NCCE");
        item26.put("_name", "东盟所");
        markets.add(item26);
        HashMap<String, String> item27 = new HashMap<String, String>();  //DYYCE
        item27.put("_key", "DYYCE");
        item27.put("_name", "大圆银泰");
        markets.add(item27);

        HashMap<String, String> item28 = new HashMap<String, String>();  //QILUCE
        item28.put("_key", "QILUCE");
        item28.put("_name", "齐鲁所");
        markets.add(item28);

        HashMap<String, String> item29 = new HashMap<String, String>();  //JZMEX
        item29.put("_key", "JZMEX");
        item29.put("_name", "江阴周庄");
        markets.add(item29);

        HashMap<String, String> item30 = new HashMap<String, String>();  //QDGJ
        item30.put("_key", "QDGJ");
        item30.put("_name", "青岛国金");
        markets.add(item30);
    }


    /**
     * Replaces markets with 10 entries for "flag_yb" mode, again with the custom entry at position
     * 0.
     */
    private void initWenList() {
        markets = new ArrayList<Map<String, String>>();
        HashMap<String, String> item0 = new HashMap<String, String>();//自选
        item0.put("_key", "CUSTOM");
        item0.put("_name", "自选");
        markets.add(item0);

        HashMap<String, String> item1 = new HashMap<String, String>();
        item1.put("_key", "NJSCAE");
        item1.put("_name", "南京");
        markets.add(item1);
        HashMap<String, String> item2 = new HashMap<String, String>();// 中南
        item2.put("_key", "ZNYPJY");
        item2.put("_name", "中南");
        markets.add(item2);

        HashMap<String, String> item3 = new HashMap<String, String>();// 金马甲
        item3.put("_key", "JINMAJIA");
        item3.put("_name", "金马甲");
        markets.add(item3);
        HashMap<String, String> item4 = new HashMap<String, String>();// 南方
        item4.put("_key", "CNSCEE");
        item4.put("_name", "南方");
        markets.add(item4);

        HashMap<String, String> item5 = new HashMap<String, String>();// 江苏
        item5.put("_key", "JSCAEE");
        item5.put("_name", "江苏");
        markets.add(item5);
        HashMap<String, String> item6 = new HashMap<String, String>();// 福丽特
        item6.put("_key", "WJYBK");
        item6.put("_name", "福丽特");
        markets.add(item6);

        HashMap<String, String> item7 = new HashMap<String, String>();
        item7.put("_key", "HUAXIACAE");
        item7.put("_name", "华夏");
        markets.add(item7);
        HashMap<String, String> item8 = new HashMap<String, String>();
        item8.put("_key", "HBCPRE");
        item8.put("_name", "华中");
        markets.add(item8);

        HashMap<String, String> item9 = new HashMap<String, String>();
        item9.put("_key", "LNDDWJS");
        item9.put("_name", "辽宁当代");
        markets.add(item9);
    }


    /**
     * Width in pixels from the default display; it needs an attached Activity, so call it only
     * after onAttach.
     */
    private int getScreenWidth() {
        return getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Reapplies the theme on every resume, so a night-mode change made while the fragment was
     * paused takes effect; the null check covers a resume before onCreateView has assigned the
     * views.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (tabLayout != null && viewPager != null) {
            if (ThemeUtil.isNightMode(getActivity())) {
                tabLayout.setNightMode(true);
                tabLayout.setBackgroundColor(getResources().getColor(R.color.activity_bg_night));
                viewPager.setBackgroundColor(getResources().getColor(R.color.activity_bg_night));
            } else {
                tabLayout.setNightMode(false);
                tabLayout.setBackgroundColor(getResources().getColor(R.color.activity_bg));
                viewPager.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            }
            tabLayout.setViewPager(viewPager);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter is attached before the tab strip is bound to the pager below.
        viewPager.setAdapter(new MarketPagerAdapter(PricelistSlidingF.this));
        // ViewPager treats a limit below 1 as 1, so the pages next to the current one are still
        // created.
        viewPager.setOffscreenPageLimit(0);
        // Provisional only; onResume runs after this method and sets the real mode from ThemeUtil.
        tabLayout.setNightMode(true);
        // Half the screen width, for example 540 on a 1080-pixel-wide screen.
        tabLayout.setTitleOffset(getScreenWidth() / 2);
        tabLayout.setViewPager(viewPager);
        //滑动时回调页面顶部的标题
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Logs one event per selected page; for example, position 2 in market mode logs
            // "M_MARKET_WH".
            @Override
            public void onPageSelected(int position) {
                // The position indexes markets directly, so the adapter and list must stay the same
                // size.
                if (pageFlag.equals("flag_yb")) {
                    MobclickAgent.onEvent(getContext(), "M_WEN_" + markets.get(position).get("_key"));
                } else {
                    MobclickAgent.onEvent(getContext(), "M_MARKET_" + markets.get(position).get("_key"));
                }
            }

            // Called many times during every drag; the currentPage guard reports title and ad key
            // only when the position changes. The position is the leftmost visible page, so
            // dragging back toward page 1 from page 2 reports page 1 as soon as it becomes
            // leftmost.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (currentPage != position) {
                    listener.onTitleChanged(markets.get(position).get("_name"));
                    if (pageFlag.equals("flag_yb")) {
                        listener.onAdKeyChanged("WEN_" + markets.get(position).get("_key"));
                    } else {
                        listener.onAdKeyChanged("MARKET_" + markets.get(position).get("_key"));
                    }
                    currentPage = position;
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Page 0 is logged directly here rather than left to onPageSelected, since the opening
        // page is already current.
        tabLayout.setCurrentItem(0);
        if (pageFlag.equals("flag_yb")) {
            MobclickAgent.onEvent(getContext(), "M_WEN_CUSTOM");
        } else {
            MobclickAgent.onEvent(getContext(), "M_MARKET_CUSTOM");
        }
        // Runs last because the toggle callbacks use listener, and onClick needs the pager already
        // set up.
        setupDrawer(view);
    }

    /**
     * Holds the last selection loaded by getItem for the custom page.
     */
    String customSelection;

    /**
     * Opens a CustomPriceDao for the current pageFlag, reads the saved selection as one string and
     * closes the DAO before returning; it runs each time the adapter builds page 0.
     */
    private String loadCustomSelection() {
        CustomPriceDao dao = new CustomPriceDao(getActivity(), pageFlag);
        String selection = dao.joinExAndCode();
        dao.close();
        return selection;
    }




    /**
     * Only runs outside "flag_yb" mode; every id in drawerItemIds must exist in the layout, or
     * setOnClickListener fails on a null view.
     */
    private void setupDrawer(View v) {
        if (!pageFlag.equals("flag_yb")) {
            for (int i = 0; i < drawerItemIds.length; i++) {
                v.findViewById(drawerItemIds[i]).setOnClickListener(this);
            }

            leftDrawer = (ScrollView) v.findViewById(R.id.left_drawer);
            drawerLayout = (DrawerLayout) v.findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            drawerToggle = new ActionBarDrawerToggle(getActivity(),                    /* host Activity */
                    drawerLayout,                    /* DrawerLayout object */
                    toolbar,                            /* Toolbar */
                    R.string.navigation_drawer_open,    /* "open drawer" description for accessibility */
                    R.string.navigation_drawer_close    /* "close drawer" description for accessibility */
            ) {
                // Keeps drawerOpen in step with user swipes and tells the host whether Back should
                // close the drawer.
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    drawerOpen = false;
                    listener.setCloseOnBack(drawerOpen);
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    drawerOpen = true;
                    listener.setCloseOnBack(drawerOpen);
                }
            };
            // Aligns the toolbar indicator with the drawer's current state before the toggle
            // starts receiving drawer events.
            drawerToggle.syncState();
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    /**
     * Maps the clicked id to its position in drawerItemIds; for example marketlist_draw_03 is
     * index 2 and opens page 3. An unmatched id leaves index at -1 and opens page 0.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        int index=-1;

        for (int i = 0; i < drawerItemIds.length; i++) {
            if (viewId ==drawerItemIds[i]) {
                index=i;
            }
        }
        int slidePageCurrent = index + 1;
        // Toggles the drawer from the tracked flag rather than from the DrawerLayout; in "flag_yb"
        // mode only the page changes.
        if (!pageFlag.equals("flag_yb")) {
            if (drawerOpen) {
                drawerLayout.closeDrawer(leftDrawer);
            } else {
                drawerLayout.openDrawer(leftDrawer);
            }
            drawerOpen=!drawerOpen;
        }
        viewPager.setCurrentItem(slidePageCurrent);
    }


    /**
     * Resetting pageFlag makes the next view creation use the market list unless a caller sets the
     * flag again first.
     */
    @Override
    public void onDestroyView() {
        pageFlag = "hq";
        // Clears the static references only if they point into this fragment's view, so a newer
        // instance that has set them is left intact.
        if (getView() != null && drawerLayout == getView().findViewById(R.id.drawer_layout)) {
            drawerLayout = null;
            leftDrawer = null;
        }
        super.onDestroyView();
    }

    /**
     * Reads markets at call time, so the count and titles follow whichever list onCreateView
     * built.
     */
    class MarketPagerAdapter extends FragmentPagerAdapter {

        public MarketPagerAdapter(Fragment fragment) {
            super(fragment.getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return markets == null ? 0 : markets.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return markets.get(position).get("_name");
        }

        /**
         * FragmentPagerAdapter reuses fragments already held by the child FragmentManager, so this
         * runs only when a position's fragment does not exist yet; the custom selection is read
         * then, not on every page switch.
         */
        @Override
        public Fragment getItem(int position) {
            PriceListFragment fragment = new PriceListFragment();
            Bundle bundle = new Bundle();
            //1006 flag  "hq"  "flag_yb"
            bundle.putString("flag", pageFlag);
            // Position 0 or a "CUSTOM" key gets the saved selection with ex "0" and controller
            // "custom"; any other position uses its key for both selected and ex, for example "WH"
            // with controller "list".
            if (position == 0 || "CUSTOM".equals(markets.get(position).get("_key"))) {
                customSelection = loadCustomSelection();
                bundle.putString("selected", customSelection);
                bundle.putString("ex", "0");
                bundle.putString("controller", "custom");
            } else {
                bundle.putString("selected", markets.get(position).get("_key"));
                bundle.putString("ex", markets.get(position).get("_key"));
                bundle.putString("controller", "list");
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * The default return is POSITION_UNCHANGED, so notifyDataSetChanged keeps the existing
         * page fragments rather than rebuilding them.
         */
        @Override
        public int getItemPosition(Object item) {
            return super.getItemPosition(item);
        }
    }


    /**
     * Toggles the market drawer when the close broadcast arrives
     */
    public static class PriceListDrawReceiver extends BroadcastReceiver {

        /**
         * Acts only on the close action, outside "flag_yb" mode, and while a drawer is registered;
         * like onClick, it opens or closes the drawer according to the static flag and then flips
         * it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.melberex.finance.a1006.receiver.close".equals(intent.getAction()) && !pageFlag.equals("flag_yb")
                    && drawerLayout != null) {
                if (drawerOpen) {
                    drawerLayout.closeDrawer(leftDrawer);
                } else {
                    drawerLayout.openDrawer(leftDrawer);
                }
                drawerOpen =!drawerOpen;
            }
        }
    }

}
