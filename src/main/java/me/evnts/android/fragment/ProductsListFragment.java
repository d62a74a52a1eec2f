/*
 * Shows products in a grid with pull-to-refresh and endless paging. The fragment itself handles
 * the request results, grid item clicks, page-shift callbacks and refreshes. It is created either
 * from a category or from a mode with a subject id and option. fetchProducts turns these into a
 * filtered products request (by category, spot, merchant or free) or a search request, each for
 * one shift/limit page. A result is appended to the existing adapter, or it replaces the adapter
 * on the first load and on refresh, and the grid is then marked done or still loading. The adapter
 * survives view recreation, so a rebuilt view reuses the items already loaded.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.adapter.list.ProductsGridAdapter;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.CategoryEntity;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.product.QueryFilterEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.ProductsRequest;
import me.evnts.android.net.request.get.SearchProductsRequest;
import me.evnts.android.util.Dates;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.view.EndlessRecyclerView;

import org.apache.commons.lang3.ArrayUtils;

public class ProductsListFragment
        extends BaseFragment
        implements RequestListener<ProductEntity[]>, ProductsGridAdapter.OnProductsListItemClickListener,
        EndlessRecyclerView.OnEndlessRecyclerShiftListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String MODE_EXTRA = "mode_extra_key";
    public static final String CATEGORY_EXTRA = "category_extra_key";
    public static final String OPTION_EXTRA = "option_extra_key";
    public static final String SUBJECT_ID_EXTRA = "subject_id_extra_key";
    public static final int MODE_BY_SPOT = 0x7771;
    public static final int MODE_BY_MERCHANT = 0x7772;
    public static final int ENTITY_SEARCH = 0x1122;
    public static final int MODE_FREE = 0x7776;
    public static final int MODE_SEARCH = 0x7775;
    /**
     * Upper bound on the end time in every products filter. If parsing fails, the end time is
     * simply left unset.
     */
    private static final String FILTER_END_DATE = "2019-01-01 00:00:00";
    @InjectView(R.id.content)
    @Content
    private SwipeRefreshLayout mContent;
    @InjectView(R.id.grid)
    private EndlessRecyclerView mGrid;
    @InjectView(R.id.progress)
    @Progress
    private View mProgress;
    /**
     * When set, the category takes priority over the mode in fetchProducts.
     */
    private CategoryEntity mCategory;
    private OnProductsListActionListener mActionListener;
    /**
     * Kept across view recreation. Whether it is null decides between reusing it and fetching the
     * first page.
     */
    private ProductsGridAdapter mAdapter;
    private String mOption;
    private int mMode;
    private long mSubjectId;

    public static ProductsListFragment newInstance(CategoryEntity category) {
        ProductsListFragment f = new ProductsListFragment();
        Bundle args = new Bundle();
        args.putSerializable(CATEGORY_EXTRA, category);
        f.setArguments(args);
        return f;
    }

    public static ProductsListFragment newInstance(int mode, long subjectId, @Nullable String option) {
        ProductsListFragment f = new ProductsListFragment();
        Bundle args = new Bundle();
        args.putInt(MODE_EXTRA, mode);
        args.putLong(SUBJECT_ID_EXTRA, subjectId);
        args.putString(OPTION_EXTRA, option);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle args = getArguments();
        if (null != args) {
            mCategory = (CategoryEntity) args.getSerializable(CATEGORY_EXTRA);
            // A fragment built from a category has no MODE_EXTRA, so getInt yields 0, which
            // matches no mode constant. The category branch covers that case.
            mMode = args.getInt(MODE_EXTRA);
            mSubjectId = args.getLong(SUBJECT_ID_EXTRA);
            mOption = args.getString(OPTION_EXTRA);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        return inflater.inflate(
                R.layout.products_list_fragment,
                parent, false
        );
    }

    @Override
    public void onViewCreated(final View root, Bundle savedState) {
        super.onViewCreated(root, savedState);
        setState(States.PROGRESS);

        @SuppressWarnings("ConstantConditions")
        Context ctx = getBaseActivity().getApplicationContext();
        // The column count comes from resources, so it can vary by configuration.
        final int cols = getResources().getInteger(R.integer.grid_view_num_columns);

        mContent.setOnRefreshListener(this);
        mContent.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        mGrid.addItemDecoration(new EndlessRecyclerView.MarginDecorator(ctx));
        mGrid.setLayoutManager(new GridLayoutManager(ctx, cols));
        mGrid.setEndlessRecyclerShiftListener(this);

        if (null != mAdapter) {
            mGrid.setAdapter(mAdapter);
            setState(States.NORMAL);
        } else {
            // With no adapter, fetches the first page: offset 0 with the grid's step size as the
            // limit.
            fetchProducts(0, mGrid.getShiftStep());
        }
        adjustActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the done state on start, so a finished list does not resume paging.
        if (mGrid.isDone()) {
            mGrid.setRecyclerState(EndlessRecyclerView.STATE_DONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        adjustActionBar();
    }

    @Override
    public void onRequestFailure(SpiceException except) {
        // Restores the normal state and stops the refresh spinner before reporting the error.
        setState(States.NORMAL);
        mContent.setRefreshing(false);
        ResponseHelper.NetError error =
                ResponseHelper.handleSpiceException(except, getBaseActivity());
        Snackbar.make(mContent, error.getMessage(), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onRequestSuccess(ProductEntity [] events) {
        // Proceeds if an adapter exists or the response is non-empty. An empty first response only
        // updates the state and stops the spinner, and creates no adapter.
        if (null == mAdapter && !ArrayUtils.isEmpty(events) ||
                null != mAdapter) {
            // Copied into a resizable list, because Arrays.asList alone is fixed-size.
            List<ProductEntity> diff = new ArrayList<>(Arrays.asList(events));
            // Appends only when an adapter exists and no refresh is running. Otherwise a new
            // adapter replaces the old one, dropping earlier pages. Example: after pages 0–19 and
            // 20–39 are loaded, a refresh fetches 0–19 and the grid shows only those 20 items.
            if (null != mAdapter &&
                    !mContent.isRefreshing()) {
                mAdapter.addAll(diff);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter = new ProductsGridAdapter(diff);
                mAdapter.setProductsListItemClickListener(this);
                mGrid.setAdapter(mAdapter);
                mGrid.invalidate();
                mContent.setRefreshing(false);
            }
            setState(States.NORMAL);
            // The grid judges from this page whether more pages remain and is marked done or
            // loading to match.
            if (mGrid.isDone(events)) {
                mGrid.setRecyclerState(EndlessRecyclerView.STATE_DONE);
            } else {
                mGrid.setRecyclerState(EndlessRecyclerView.STATE_LOADING);
            }
        } else {
            setState(States.NORMAL);
            mContent.setRefreshing(false);
        }
    }

    @Override
    public void onProductListItemClick(View src, int position, ProductEntity model) {
        if (null != mActionListener) {
            mActionListener.onProductItemClick(src, model);
        }
    }

    @Override
    public void onEndlessRecyclerStepShifted(int shift, int limit) {
        fetchProducts(shift, limit);
    }

    @Override
    public void onRefresh() {
        // The refreshing flag is set before the fetch so that onRequestSuccess replaces the
        // adapter instead of appending.
        mContent.setRefreshing(true);
        fetchProducts(0, mGrid.getShiftStep());
    }

    /**
     * Sets the on fragment action listener.
     *
     * @param listener The listener.
     */
    public void setOnFragmentActionListener(OnProductsListActionListener listener) {
        mActionListener = listener;
    }

    protected void fetchProducts(int shift, int limit) {
        @SuppressWarnings("ConstantConditions")
        Context ctx = getBaseActivity().getApplicationContext();
        QueryFilterEntity filter = new QueryFilterEntity();

        if (null != mCategory) {
            filter.setCategory(mCategory.getId());
        }

        // Every products request is limited to opened, published items starting from the current
        // time.
        filter.setOpened(true);
        filter.setPublished(true);
        filter.setStartTs(new Date());

        try {
            filter.setEndTs(Dates.parse(FILTER_END_DATE));
        } catch (ParseException ignored) { /* NOP */ }

        // Checked in this order: category, spot, merchant, free, search. If nothing matches, no
        // request is sent.
        if (null != mCategory) {
            execute(
                    new ProductsRequest(ctx, filter, shift, limit),
                    this
            );
        } else if (MODE_BY_SPOT == mMode) {
            filter.setSpotId(mSubjectId);
            execute (
                    new ProductsRequest(ctx, filter, shift, limit),
                    this
            );
        } else if (MODE_BY_MERCHANT == mMode) {
            filter.setMerchantId(mSubjectId);
            execute (
                    new ProductsRequest(ctx, filter, shift, limit),
                    this
            );
        } else if (MODE_FREE == mMode) {
            filter.setFree(true);

            execute (
                    new ProductsRequest(ctx, filter, shift, limit),
                    this
            );
        } else if (MODE_SEARCH == mMode) {
            // Search sends the typed query (the option) and no filter, as the suggestions do: the
            // server's defaults (opened and published) apply, with no category or time range.
            execute (
                    new SearchProductsRequest(ctx, mOption, null, shift, limit),
                    this
            );
        }
    }

    protected void adjustActionBar() {
        boolean root = isRootDrawerVisible();
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        // The title changes only when the option is non-empty, so category lists keep the title
        // already shown.
        if (null != actionBar && !Strs.isNullOrEmpty(mOption)) {
            actionBar.setDisplayShowTitleEnabled(true);
            if (root) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(mOption);
            }
        }
    }
    // <editor-fold defaultstate="collapsed" desc="Inner classes">

    public interface OnProductsListActionListener {

        /**
         * Is called when any item in list is clicked.
         *
         * @param v    The view.
         * @param item The product.
         */
        abstract void onProductItemClick(View v, ProductEntity item);
    }

    // </editor-fold>
}
