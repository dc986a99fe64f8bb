/*
 * Supplies the intro pages, one IntroFragment per position, with IntroFragment.pageCount pages in
 * all.
 */
package com.melberex.finance.intro.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melberex.finance.intro.ui.IntroFragment;

public class IntroPagerAdapter extends FragmentPagerAdapter {
    private String sourceTag;

    public IntroPagerAdapter(FragmentManager fm, String sourceTag) {
        super(fm);
        this.sourceTag = sourceTag;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment that carries its page index, plus the source tag under
        // come4. FragmentPagerAdapter calls this only when that page's fragment is not already in
        // the FragmentManager.
        Fragment fragment = new IntroFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("come4", sourceTag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return IntroFragment.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

}
