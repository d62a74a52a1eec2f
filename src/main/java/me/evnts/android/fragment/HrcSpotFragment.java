/*
 * Shows one spot's bill: the query passed in the arguments supplies the spot id, onViewCreated
 * shows progress and starts a GetHrcSpotRequest, and HrcSpotRequestListener fills in the total,
 * title and product count. mSpotEntity is the state shared between the request callback, the click
 * handler and adjustActionBar, and it stays null until the request succeeds. The purchase button
 * hands the query and the loaded spot to the registered listener, and the invoice button opens a
 * dialog listing the products. The query must be set through newInstance, because onViewCreated
 * reads its spot id without a null check.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.dialog.HrcInvoiceDialog;
import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.ext.hrc.HrcProductEntity;
import me.evnts.android.entity.ext.hrc.HrcQueryEntity;
import me.evnts.android.entity.ext.hrc.HrcSpotEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.ext.hrc.GetHrcSpotRequest;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

import org.apache.commons.lang3.ArrayUtils;

public class HrcSpotFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Argument key under which newInstance stores the query and onCreate reads it back.
	 */
	private static final String HRC_QUERY_EXTRA = "hrc_query_extra_key";

	@InjectView(R.id.units_count)
	private TextView mUnitsCount;

	@InjectView(R.id.total_amount)
	private TextView mTotalAmount;

	@InjectView(R.id.purchase)
	private View mPurchase;

	@InjectView(R.id.invoice)
	private View mInvoice;

	@Progress
	@InjectView(R.id.progress)
	private View mProgress;

	@Content
	@InjectView(R.id.content)
	private View mContent;

	private OnHrcSpotFragmentListener mHrcSpotFragmentListener;

	private HrcQueryEntity mQueryEntity;

	/**
	 * Spot returned by the request; it is written only in onRequestSuccess.
	 */
	private HrcSpotEntity mSpotEntity;

	/**
	 * The query is stored as a Serializable argument, so the framework keeps it across fragment
	 * recreation and onCreate restores it from there.
	 */
	public static HrcSpotFragment newInstance(HrcQueryEntity query) {
		final HrcSpotFragment fragment = new HrcSpotFragment();

		final Bundle args = new Bundle();
		args.putSerializable(HRC_QUERY_EXTRA, query);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (null != args) {
			mQueryEntity = (HrcQueryEntity) args.getSerializable(HRC_QUERY_EXTRA);
		}

		// Without this, onCreateOptionsMenu would not run, and that callback is where
		// adjustActionBar sets the toolbar title.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		final View v = inflater.inflate(R.layout.hrc_spot_fragment, container, false);

		final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		// The inflated toolbar becomes the activity's support action bar, so the bar later fetched
		// in adjustActionBar belongs to this layout.
		final BaseActivity atv = getBaseActivity();
		if (null != atv) {
			atv.setSupportActionBar(toolbar);
			ViewCompat.setElevation(toolbar, Dimms.dpToPx(4f));
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// progress state
		setState(States.PROGRESS);

		mInvoice.setOnClickListener(this);
		mPurchase.setOnClickListener(this);

		final Context ctx = getBaseActivity().getApplicationContext();
		// The application context is passed to the request, and the result arrives on
		// HrcSpotRequestListener whether it succeeds or fails.
		execute(new GetHrcSpotRequest(ctx, mQueryEntity.getSpotId()), new HrcSpotRequestListener());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		adjustActionBar();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		// Neither button does anything until a listener is set and the bill has loaded
		// (mSpotEntity stays null until the request succeeds).
		if (null != mHrcSpotFragmentListener && null != mSpotEntity) {
			if (R.id.purchase == id) {
				mHrcSpotFragmentListener.onHrcSpotPurchase(mQueryEntity, mSpotEntity);

			} else if (R.id.invoice == id) { // invoice
				if (null != mSpotEntity.getProducts() &&
						!ArrayUtils.isEmpty(mSpotEntity.getProducts().getItems())) {
					// The array's runtime type is still checked, so the items must have been created as
					// HrcProductEntity[].
					HrcInvoiceDialog.show(this, mSpotEntity.getProducts().getItems());
				}
			}
		}
	}

	public void setHrcSpotFragmentListener(OnHrcSpotFragmentListener listener) {
		mHrcSpotFragmentListener = listener;
	}

	/**
	 * Title priority: the drawer title while the root drawer is visible, then the spot's title if
	 * it has loaded and is non-empty, otherwise the generic purchase string. Because this runs
	 * when the menu is created, usually before the request returns, the first title is typically
	 * the purchase string.
	 */
	protected void adjustActionBar() {
		final ActionBar actionBar = getBaseActivity().getSupportActionBar();
		final boolean isDrawerVisible = isRootDrawerVisible();

		if (null != actionBar) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (isDrawerVisible) {
				actionBar.setTitle(R.string.mintpay);
			} else if (null != mSpotEntity &&
					!Strs.isNullOrEmpty(mSpotEntity.getTitle())) {
				actionBar.setTitle(mSpotEntity.getTitle());
			} else {
				actionBar.setTitle(R.string.purchase);
			}
		}
	}

	public interface OnHrcSpotFragmentListener {
		void onHrcSpotPurchase(HrcQueryEntity qe, HrcSpotEntity spot);
	}

	/**
	 * Both callbacks first leave the progress state, so the content view is shown whether or not
	 * the load worked.
	 */
	private class HrcSpotRequestListener implements RequestListener<HrcSpotEntity> {

		@Override
		public void onRequestFailure(SpiceException ex) {
			// content state
			setState(States.NORMAL);

			final ResponseHelper.NetError e =
					ResponseHelper.handleSpiceException(ex, getBaseActivity());

			// The message comes from ResponseHelper's handling of the exception and is shown in a
			// snackbar anchored to the content view.
			Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG)
					.show();
		}

		@Override
		public void onRequestSuccess(HrcSpotEntity entity) {
			// content state
			setState(States.NORMAL);

			// Totals are always formatted with this fixed currency code, whatever the spot itself
			// contains.
			final CurrencyEntity currency = new CurrencyEntity("BYR");

			mSpotEntity = entity;
			mTotalAmount.setText(CurrencyEntity.displayFormat(currency, entity.getTotalAmount()));
			if (!Strs.isNullOrEmpty(entity.getTitle())) {
				// An empty or null title leaves the current title unchanged.
				setTitle(entity.getTitle());
			}

			if (null != entity.getProducts() && null != entity.getProducts().getItems()) {
				final HrcProductEntity[] products = entity.getProducts().getItems();
				// Zero products hides the count. If products or its items are null, the count view
				// is left as it was.
				if (0 != products.length) {
					Views.setVisible(mUnitsCount);
					// The count is the number of product entries, not a sum of quantities; for
					// example, three entries show "3".
					mUnitsCount.setText(Long.toString(products.length));
				} else {
					Views.setInvisible(mUnitsCount);
				}
			}
		}

	}

}
