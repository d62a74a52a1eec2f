package me.evnts.android.util;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Action bar tabs for a ViewPager
 */
@SuppressWarnings("deprecation")
public class Tabs {

    /**
     * Adds one action bar tab per pager page, titled by the adapter, and keeps tabs and pages in
     * step. Call after the adapter is set.
     * @param activity activity owning the support action bar
     * @param pager    pager with its adapter set
     */
    public static void forPagerSimple(AppCompatActivity activity, final ViewPager pager) {
        final ActionBar actionBar = activity.getSupportActionBar();
        final PagerAdapter adapter = pager.getAdapter();
        if (actionBar == null || adapter == null) {
            return;
        }

        clean(actionBar);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener listener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        for (int i = 0; i < adapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(adapter.getPageTitle(i))
                    .setTabListener(listener));
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        });
    }

    /**
     * Removes all tabs and restores the standard navigation mode.
     * @param actionBar support action bar, may be null
     */
    public static void clean(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.removeAllTabs();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }
}
