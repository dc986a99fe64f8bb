/*
 * Feature-introduction screen: a ViewPager backed by a FragmentPagerAdapter shows
 * IntroFragment.pageCount pages. Each fragment receives its page index as a "position"
 * argument.
 */
package com.melberex.finance.m1011.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.intro.ui.IntroFragment;

/**
 * 版本新功能介绍
 *
 */
public class FunctionIntroFA extends BaseActivity {
    /**
     * 分页适配器
     */
    private IntroPagerAdapter introAdapter;
    /**
     * 分页视图
     */
    private ViewPager viewPager;

    /**
     * Both of these lifecycle overrides only defer to the base class.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1011_vp_fa);
        setupViewPager();
    }


    /**
     * 初始化分页显示
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.a1000vPager);
        introAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(introAdapter);
        // Starts on the first page.
        viewPager.setCurrentItem(0);
    }

    /**
     * ViewPager的Fragment适配器
     */
    class IntroPagerAdapter extends FragmentPagerAdapter {

        // 构造方法
        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager does not already hold a
         * fragment for the position, so each page is usually built once.
         */
        @Override
        public Fragment getItem(int position) {
            // 每当viewpager要显示某一页时候
            Fragment fragment = new IntroFragment();
            Bundle args = new Bundle();
            // The page index is passed as an argument, so it survives when the system re-creates
            // the fragment.
            args.putInt("position",position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return IntroFragment.pageCount;// 总共页面数量
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are supplied for the pages.
            return null;
        }
    }
}
