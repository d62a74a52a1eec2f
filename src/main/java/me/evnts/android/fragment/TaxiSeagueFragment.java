/*
 * Shows a toolbar-topped ViewPager with four pages: three illustrated story pages followed by a
 * phone-entry page. The phone listener given to setTaxiMobileListener is handed to the pager
 * adapter in onViewCreated, so it has to be set before the view is created to reach the phone
 * page. The adapter keeps that listener only weakly. Options-menu creation calls adjustActionBar
 * to set the toolbar's title and home button.
 */
package me.evnts.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.inject.InjectView;

import java.lang.ref.WeakReference;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.util.Dimms;

public class TaxiSeagueFragment extends BaseFragment {
	@InjectView(R.id.pager)
	private ViewPager mPager;
	private MobilePhoneFragment.OnTaxiMobileListener mTaxiMobileListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View v = inflater.inflate(R.layout.taxi_seague_fragment, container, false);
		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		BaseActivity atv = getBaseActivity();
		if (atv != null) {
			atv.setSupportActionBar(toolbar);
			ViewCompat.setElevation(toolbar, Dimms.dpToPx(4.0F));
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The listener is captured once, when the adapter is built; a later setTaxiMobileListener
		// call updates only this fragment's field, not the adapter.
		SeagueAdapter adapter = new SeagueAdapter(getChildFragmentManager(), mTaxiMobileListener);
		mPager.setAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		adjustActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void setTaxiMobileListener(MobilePhoneFragment.OnTaxiMobileListener listener) {
		mTaxiMobileListener = listener;
	}

	protected void adjustActionBar() {
		BaseActivity atv = getBaseActivity();
		ActionBar actionBar = atv.getSupportActionBar();
		boolean isDrawerVisible = isRootDrawerVisible();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			// Unlike the orders list fragment, this screen replaces the default up indicator with
			// its own drawable.
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The title depends on whether the root drawer is visible.
			if (isDrawerVisible)
				actionBar.setTitle(R.string.mintpay);
			else
				actionBar.setTitle(R.string.taxi);
		}

	}

	private static class SeagueAdapter extends FragmentPagerAdapter {
		/**
		 * Serves as both the pager's page count and each story page's indicator count. Positions 3
		 * and above all fall through to the phone page, so a new page count needs matching
		 * branches in getItem.
		 */
		private static final int PAGES_COUNT = 4;
		/**
		 * A weak reference does not keep the listener alive; if it has been collected, get()
		 * returns null and the phone page receives a null listener.
		 */
		private WeakReference<MobilePhoneFragment.OnTaxiMobileListener> mInnerListener;

		public SeagueAdapter(FragmentManager manager, MobilePhoneFragment.OnTaxiMobileListener listener) {
			super(manager);
			mInnerListener = new WeakReference<>(listener);
		}

		@Override
		public Fragment getItem(int pos) {
			BaseFragment fragment;
			// Each story page gets its image, title and text, plus the total page count and its
			// own index so its indicator marks its position; for example, position 1 selects
			// indicator page 1 of 4.
			if (pos == 0) {
				SeaguePageFragment pageFragment = SeaguePageFragment.newInstance(R.drawable.taxi_seague_1,
						R.string.taxi_story_title_1, R.string.taxi_story_text_1);
				fragment = pageFragment;
				pageFragment.setIndicatorPagesCount(PAGES_COUNT);
				pageFragment.setIndicatorSelectedPage(0);
			} else if (1 == pos) {
				SeaguePageFragment pageFragment = SeaguePageFragment.newInstance(R.drawable.taxi_seague_2,
						R.string.taxi_story_title_2, R.string.taxi_story_text_2);
				fragment = pageFragment;
				pageFragment.setIndicatorPagesCount(PAGES_COUNT);
				pageFragment.setIndicatorSelectedPage(1);
			} else if (2 == pos) {
				SeaguePageFragment pageFragment = SeaguePageFragment.newInstance(R.drawable.taxi_seague_3,
						R.string.taxi_story_title_3, R.string.taxi_story_text_3);
				fragment = pageFragment;
				pageFragment.setIndicatorPagesCount(PAGES_COUNT);
				pageFragment.setIndicatorSelectedPage(2);
			} else {
				MobilePhoneFragment phoneFragment = MobilePhoneFragment.newInstance(true);
				fragment = phoneFragment;
				phoneFragment.setTaxiMobileListener(mInnerListener.get());
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return PAGES_COUNT;
		}
	}
}
