package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import io.inject.InjectView;

import java.util.List;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.adapter.list.TaxiOrdersRecyclerAdapter;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.States;
import me.evnts.android.view.EndlessRecyclerView;

public class TaxiOrdersRecyclerFragment extends BaseFragment
		implements EndlessRecyclerView.OnEndlessRecyclerShiftListener,
		TaxiOrdersRecyclerAdapter.OnTaxiOrdersRecyclerItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	@InjectView(R.id.root)
	private View mRoot;

	@InjectView(R.id.progress)
	@Progress
	private View mProgress;

	@InjectView(R.id.list_content)
	@Content
	private SwipeRefreshLayout mListContent;

	@InjectView(R.id.list)
	private EndlessRecyclerView mList;

	private TaxiOrdersRecyclerAdapter mAdapter;

	private LocalTaxiOrderDaoWrapper mOrderWrapper;

	private OnTaxiOrderClickListener mTaxiOrderClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs, which is where the action bar is set up.
		setHasOptionsMenu(true);
		Context ctx = getActivity().getApplicationContext();
		// The DAO wrapper is built from the application context, not the activity.
		mOrderWrapper = LocalTaxiOrderDaoWrapperImpl.newInstance(ctx);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View v = inflater.inflate(R.layout.taxi_orders_recycler_fragment, container, false);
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
		Context ctx = getBaseActivity().getApplicationContext();
		mListContent.setOnRefreshListener(this);
		mListContent.setColorSchemeResources(R.color.primary, R.color.accent);
		mList.setLayoutManager(new LinearLayoutManager(ctx));
		mList.setItemAnimator(new DefaultItemAnimator());
		mList.setEndlessRecyclerShiftListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		adjustActionBar();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onEndlessRecyclerStepShifted(int shift, int limit) {
		fetchOrdersAsync(shift, limit);
	}

	@Override
	public void onTaxiOrdersRecyclerItemClick(int pos, LocalTaxiOrderEntity entity) {
		if (mTaxiOrderClickListener != null)
			mTaxiOrderClickListener.onTaxiOrderClick(entity);
	}

	/**
	 * The refresh spinner is stopped and the state reset on every outcome, so a failed or empty
	 * load never leaves the spinner running. A reload that fails or brings no rows leaves the list
	 * on screen, so mAdapter points at its adapter again and later pages are appended to it.
	 */
	public void onOrdersListEmpty() {
		mListContent.setRefreshing(false);
		mAdapter = (TaxiOrdersRecyclerAdapter) mList.getAdapter();
		setState(States.NORMAL);
		Snackbar.make(mRoot, R.string.taxi_order_list_empty, Snackbar.LENGTH_LONG).show();
	}

	public void onOrdersFetchError() {
		mListContent.setRefreshing(false);
		mAdapter = (TaxiOrdersRecyclerAdapter) mList.getAdapter();
		setState(States.NORMAL);
		Snackbar.make(mRoot, R.string.taxi_order_list_error, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * The first page after a reload creates and attaches the adapter; later pages are appended to
	 * it. mList.isDone(list) decides the recycler state: STATE_DONE when it returns
	 * true, STATE_LOADING otherwise.
	 */
	public void onOrdersFetched(List<LocalTaxiOrderEntity> list) {
		if (mAdapter == null) {
			mAdapter = new TaxiOrdersRecyclerAdapter(list);
			mAdapter.setTaxiOrderItemClickListener(this);
			mList.invalidate();
			mList.setAdapter(mAdapter);
		} else {
			mAdapter.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
		mListContent.setRefreshing(false);
		setState(States.NORMAL);
		if (mList.isDone(list))
			mList.setRecyclerState(EndlessRecyclerView.STATE_DONE);
		else
			mList.setRecyclerState(EndlessRecyclerView.STATE_LOADING);
	}

	@Override
	public void onRefresh() {
		mListContent.setRefreshing(true);
		// Clearing the adapter makes the next onOrdersFetched build a fresh adapter, replacing the
		// list instead of appending to it.
		mAdapter = null;
		fetchOrdersAsync(0, 20);
	}

	public void setTaxiOrderClickListener(OnTaxiOrderClickListener listener) {
		mTaxiOrderClickListener = listener;
	}

	/**
	 * Same reload as a swipe refresh, starting from offset 0 with a page of 20. The state is
	 * switched to PROGRESS before fetching, and every fetch outcome sets it back to NORMAL.
	 */
	public void refresh() {
		setState(States.PROGRESS);
		mAdapter = null;
		fetchOrdersAsync(0, 20);
	}

	/**
	 * Loads one page of orders for the stored user, starting at row shift and returning at most
	 * limit rows. The continuation runs on the UI thread, so the handlers can touch views
	 * directly. A faulted task shows the error message. A result that Collects.isEmpty reports as
	 * empty shows the empty message when no list is on screen; an empty later page ends the list.
	 */
	protected void fetchOrdersAsync(long shift, long limit) {
		UserEntity user = getStorage().getUserEntity();
		mOrderWrapper.listAsync(shift, limit, user).continueWith(new Continuation<List<LocalTaxiOrderEntity>, Void>() {
			@Override
			public Void then(Task<List<LocalTaxiOrderEntity>> task) throws Exception {
				if (task.isFaulted()) {
					onOrdersFetchError();
				} else {
					List<LocalTaxiOrderEntity> list = task.getResult();
					if (Collects.isEmpty(list) && mAdapter == null)
						onOrdersListEmpty();
					else
						onOrdersFetched(list);
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * getBaseActivity() is not null-checked here, unlike in onCreateView. The title depends on
	 * whether the root drawer is visible.
	 */
	protected void adjustActionBar() {
		BaseActivity atv = getBaseActivity();
		ActionBar actionBar = atv.getSupportActionBar();
		boolean isDrawerVisible = isRootDrawerVisible();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (isDrawerVisible)
				actionBar.setTitle(R.string.mintpay);
			else
				actionBar.setTitle(R.string.taxi);
		}
	}

	public interface OnTaxiOrderClickListener {
		void onTaxiOrderClick(LocalTaxiOrderEntity order);
	}
}
