/*
 * Ties the navigation drawer's open and close events to RootActivity. The toggle is built on the
 * activity's drawer with open/close accessibility strings. Each open or close refreshes the
 * options menu, and opening also retitles the action bar.
 */
package me.evnts.android.listener;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import me.evnts.android.R;
import me.evnts.android.activity.RootActivity;

public class RootDrawerListener extends ActionBarDrawerToggle {

    private RootActivity mActivity;

    public RootDrawerListener(RootActivity atv) {
        super(atv, atv.getDrawer(), R.string.nav_open, R.string.nav_close);
        mActivity = atv;
    }

    @Override
    public void onDrawerOpened(View v) {
        super.onDrawerOpened(v);
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mintpay);
        }

        // Without this the menu would keep the items built for the previous drawer state.
        mActivity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View v) {
        super.onDrawerClosed(v);
        mActivity.invalidateOptionsMenu();
    }

}
