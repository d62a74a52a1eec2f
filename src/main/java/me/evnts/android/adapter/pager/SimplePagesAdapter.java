/*
 * Pages a ViewPager through a fixed set of fragments given up front, with titles supplied
 * separately through setTitles.
 */
package me.evnts.android.adapter.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import me.evnts.android.util.Strs;

public class SimplePagesAdapter extends FragmentPagerAdapter {
    
    private Fragment[] mFragments;
    private String[] mTitles;
    
    public SimplePagesAdapter(Context ctx, FragmentManager fragMan, Fragment... fragments) {
        super(fragMan);
        mFragments = fragments;
        // One null title per fragment, so every page shows empty text until setTitles runs.
        mTitles = new String[fragments.length];
    }
    
    @Override
    public Fragment getItem(int pos) {
        return mFragments[pos];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
    
    @Override
    public CharSequence getPageTitle(int pos) {
        return Strs.nullToEmpty(mTitles[pos]);
    }
    
    /**
     * Replaces the whole array; titles match fragments by position, the first naming page 0.
     */
    public void setTitles(String... titles) {
        mTitles = titles;
    }

}
