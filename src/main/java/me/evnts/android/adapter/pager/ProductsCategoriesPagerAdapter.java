/*
 * Pages a ViewPager through an array of categories, one ProductsListFragment per category, titled
 * with the category's name. FragmentPagerAdapter calls getItem only for a position whose fragment
 * does not exist yet, so setEventsListActionListener must run before the pager builds its pages.
 */
package me.evnts.android.adapter.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import me.evnts.android.entity.CategoryEntity;
import me.evnts.android.fragment.ProductsListFragment;

public class ProductsCategoriesPagerAdapter extends FragmentPagerAdapter {
    
    private CategoryEntity[] mCategories;
    private ProductsListFragment.OnProductsListActionListener mProxyListener;
    
    public ProductsCategoriesPagerAdapter(FragmentManager fragMan, CategoryEntity[] categories) {
        super(fragMan);
        mCategories = categories;
    }
    
    @Override
    public Fragment getItem(int pos) {
        // Runs once per position; later visits reuse this fragment, which keeps whatever listener
        // was set at this moment.
        final ProductsListFragment fragment = ProductsListFragment.newInstance(mCategories[pos]);
        fragment.setOnFragmentActionListener(mProxyListener);
        return fragment;
    }

    @Override
    public int getCount() {
        return mCategories.length;
    }
    
    @Override
    public CharSequence getPageTitle(int pos) {
        return mCategories[pos].getName();
    }
    
    public void setEventsListActionListener(ProductsListFragment.OnProductsListActionListener listener) {
        mProxyListener = listener;
    }

}
