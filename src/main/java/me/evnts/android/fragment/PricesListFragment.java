/*
 * Shows the prices of one product as a tappable list, built either from a product id or from
 * prices handed in as arguments. Once its view exists it shows progress and loads the product
 * first. When the product arrives, it either requests the prices over the network or feeds the
 * passed prices straight into the same success handler. That handler works out each price's first
 * available date from the product's schedule layout and the price's schedule entries, then fills
 * the list. Tapping a row passes that price to the registered listener.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.util.Arrays;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.adapter.list.PricesListAdapter;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.IaEntity;
import me.evnts.android.entity.product.PriceEntity;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.product.ScheduleLayoutEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.PricesRequest;
import me.evnts.android.net.request.get.ProductRequest;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;

import org.apache.commons.lang3.ArrayUtils;

public class PricesListFragment extends BaseFragment implements RequestListener<PriceEntity[]>, AdapterView.OnItemClickListener
{
	/**
	 * Argument key for the product id. A missing id reads back as 0, which means no id was given.
	 */
	public static final String PRODUCT_ID_EXTRA = "product_id_extra_key";
	
	public static final String PRODUCT_PRICES_EXTRA = "product_prices_extra_key";
	
	private long mProductId;
	
	/**
	 * Holds the prices passed in the arguments until a price result replaces them.
	 */
	private PriceEntity[] mPrices;
	
	@InjectView(R.id.progress) @Progress private View mProgress;
	
	@InjectView(R.id.prices_list) @Content private ListView mList;
	
	private PricesListAdapter mPricesAdapter;
	
	private OnPriceSelectedListener mOnPriceSelectedListener;
	
	/**
	 * Set by ProductListener before any price result is handled, because onRequestSuccess looks up
	 * schedule layouts on it.
	 */
	private ProductEntity mProduct;
	
	/**
	 * Sets only the id key, so the prices are fetched by request after the product loads.
	 */
	public static PricesListFragment newInstance(long pProduct)
	{
		final PricesListFragment f = new PricesListFragment();
		final Bundle args = new Bundle();
		args.putLong(PRODUCT_ID_EXTRA, pProduct);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Sets only the prices key, so the id stays 0 and the passed prices are shown without a price
	 * request.
	 */
	public static PricesListFragment newInstance(PriceEntity[] pPrices)
	{
		final PricesListFragment f = new PricesListFragment();
		final Bundle args = new Bundle();
		args.putSerializable(PRODUCT_PRICES_EXTRA, pPrices);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		final Bundle args = getArguments();
		if (args != null)
		{
			// 0 here later selects reusing mPrices instead of requesting prices.
			mProductId = args.getLong(PRODUCT_ID_EXTRA, 0);
			mPrices = (PriceEntity[])args.getSerializable(PRODUCT_PRICES_EXTRA);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater pInflater,
			ViewGroup pContainer,
			Bundle pState)
	{
		return pInflater.inflate(R.layout.prices_list_fragment, pContainer, false);
	}
	
	@Override
	public void onViewCreated(View pView,
			Bundle pSavedInstanceState)
	{
		super.onViewCreated(pView, pSavedInstanceState);
		// Progress stays up until a price result arrives or either request fails.
		setState(States.PROGRESS);
		setTitle(R.string.prices);
		final Context ctx = getBaseActivity().getApplicationContext();
		// Passed prices name the product they belong to.
		final long product = 0 == mProductId && !ArrayUtils.isEmpty(mPrices) ? mPrices[0].getProductId() : mProductId;
		// The product must load before any prices are processed. ProductListener then chains on to
		// the price step.
		execute(new ProductRequest(ctx, product), new ProductListener());
	}

	@Override
	public void onRequestFailure(SpiceException pSpiceException)
	{
		setState(States.NORMAL);
		final ResponseHelper.NetError e = ResponseHelper.handleSpiceException(pSpiceException, getBaseActivity());
		Snackbar.make(mList, e.getMessage(), Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void onRequestSuccess(PriceEntity[] pResult)
	{
		setState(States.NORMAL);
		mPrices = pResult;
		final Context ctx = getBaseActivity().getApplicationContext();
		// Both a null and an empty result show the generic error and leave the list without an
		// adapter.
		if (ArrayUtils.isEmpty(mPrices))
		{
			Snackbar.make(mList, R.string.error, Snackbar.LENGTH_LONG).show();
		}
		else
		{
			for (PriceEntity p : mPrices)
			{
				// Prices with no layout uuid, or whose uuid has no matching layout, keep their
				// first-available value untouched.
				if (!Strs.isNullOrEmpty(p.getScheduleLayoutUuid()))
				{
					final ScheduleLayoutEntity s = mProduct.getScheduleLayout(p.getScheduleLayoutUuid());
					if (s != null)
					{
						final IaEntity<String> sched = p.getScheduleEntries();
						// Missing or empty schedule entries both reach the layout filter as null
						// rather than as an empty list.
						if (sched != null && !ArrayUtils.isEmpty(sched.getItems()))
						{
							final List<String> exList = Arrays.asList(sched.getItems());
							p.setFirstAvailableAt(s.filterFirstDateAvailable(exList));
						}
						else
						{
							p.setFirstAvailableAt(s.filterFirstDateAvailable(null));
						}
					}
				}
			}
			mPricesAdapter = PricesListAdapter.newInstance(ctx, mPrices);
			mList.setAdapter(mPricesAdapter);
			// The click listener is attached only once rows exist.
			mList.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> pParent, View pView, int pPos, long pId)
	{
		// Taps are ignored until a listener is registered and the adapter has been built.
		if (mOnPriceSelectedListener != null && mPricesAdapter != null)
		{
			final PriceEntity p = mPricesAdapter.getItem(pPos);
			mOnPriceSelectedListener.onPriceSelected(p);
		}
	}
	
	public void setOnPriceSelectedListener(OnPriceSelectedListener pOnPriceSelectedListener)
	{
		mOnPriceSelectedListener = pOnPriceSelectedListener;
	}
	
	private class ProductListener implements RequestListener<ProductEntity>
	{
		@Override
	    public void onRequestFailure(SpiceException pSpiceException)
		{
			setState(States.NORMAL);
			final ResponseHelper.NetError e = ResponseHelper.handleSpiceException(pSpiceException, getBaseActivity());
			Snackbar.make(mList, e.getMessage(), Snackbar.LENGTH_LONG).show();
	    }

	    @Override
	    public void onRequestSuccess(ProductEntity pResult)
	    {
	    	mProduct = pResult;
	    	final Context ctx = getBaseActivity().getApplicationContext();
			// With id 0, the passed prices go through the price success handler directly. If none
			// were passed, that handler shows the error.
			if (0 != mProductId)
			{ 
				execute(new PricesRequest(ctx, mProductId), PricesListFragment.this);
			}
			else
			{
				PricesListFragment.this.onRequestSuccess(mPrices);
			}
	    }
	}
	
	/**
	 * Implemented by the host to receive the price the user tapped.
	 */
	public interface OnPriceSelectedListener
	{
		
		public void onPriceSelected(PriceEntity pPrice);
	}
}
