/*
 * Shows the user's receipts in a paged grid that is fetched over the network one page at a time.
 * The first page is requested when the view is built and no adapter exists yet. Later pages come
 * from the grid's shift callback, and pull-to-refresh starts again from offset zero. Each request
 * reports back to onRequestSuccess or onRequestFailure, which replace the adapter on a first page
 * or refresh and otherwise append to it, then switch the view from progress to normal. The adapter
 * is kept in a field, so a rebuilt view reuses it instead of fetching again. Item clicks are
 * passed to the registered action listener as a product and a receipt.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.HelpActivity;
import me.evnts.android.adapter.list.ReceiptsGridAdapter;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.receipt.ReceiptEntity;
import me.evnts.android.entity.receipt.ReceiptProductEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.ReceiptsRequest;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.States;
import me.evnts.android.view.EndlessRecyclerView;

import org.apache.commons.lang3.ArrayUtils;

public class ReceiptsListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        EndlessRecyclerView.OnEndlessRecyclerShiftListener, ReceiptsGridAdapter.OnReceiptsListItemClickListener,
        RequestListener<ReceiptProductEntity[]> {

    @InjectView(R.id.progress)
    @Progress
    private View mProgress;

    @InjectView(R.id.content)
    @Content
    private SwipeRefreshLayout mContent;

    @InjectView(R.id.grid)
    private EndlessRecyclerView mGrid;

    /**
     * Kept across view rebuilds and null until the first non-empty page arrives. Whether it is set
     * decides if onViewCreated fetches the first page and if a result is appended or replaces the
     * list.
     */
    private ReceiptsGridAdapter mAdapter;


    /**
     * Receipt action listener.
     */
    public interface OnReceiptListActionListener {
        /**
         * Receipt list click listener
         * @param v clicked view
         * @param product {@link ProductEntity}
         * @param receipt {@link me.evnts.android.entity.receipt.ReceiptEntity}
         */
        public void onReceiptListProductClick(final View v,
                                              final ProductEntity product,
                                              final ReceiptEntity receipt);
    }
    /**
     * May be null, and then item clicks are dropped.
     */
    private OnReceiptListActionListener mReceiptActionListener;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.receipts_list_fragment, container, false);
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        final BaseActivity atv = getBaseActivity();
        // The toolbar becomes the action bar only while the fragment has an activity. The options
        // menu and adjustActionBar then act on it.
        if (atv != null) {
            atv.setSupportActionBar(toolbar);
            toolbar.setBackgroundResource(R.color.primary);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4.0f));
        }

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set view state
        setState(States.PROGRESS);

        final Context ctx = getBaseActivity().getApplicationContext();
        // The column count comes from a resource, so it can differ by screen configuration.
        final int cols = getResources().getInteger(R.integer.grid_view_num_columns);

        // Refresh layout
        mContent.setOnRefreshListener(this);
        mContent.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // Recycler view
        mGrid.addItemDecoration(new EndlessRecyclerView.MarginDecorator(ctx));
        mGrid.setLayoutManager(new GridLayoutManager(ctx, cols));
        // The grid reports paging through onEndlessRecyclerStepShifted, which fetches the next
        // page.
        mGrid.setEndlessRecyclerShiftListener(this);

        // Adapter
        if (mAdapter != null) {
            // Reusing the kept adapter shows the receipts already loaded at once and skips the
            // network.
            mGrid.setAdapter(mAdapter);
            setState(States.NORMAL);
        } else {
            // First page: offset 0 and a limit of one shift step, so the grid's step size is also
            // the page size.
            fetchReceipts(0, mGrid.getShiftStep());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a grid that already reports done gets STATE_DONE again after its
        // view is rebuilt.
        if (mGrid.isDone()) {
            mGrid.setRecyclerState(EndlessRecyclerView.STATE_DONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.simple_help_menu, menu);

        // Hide help action button while the drawer is visible
        final boolean isDrawerVisible = isRootDrawerVisible();
        final MenuItem item = menu.findItem(R.id.action_help);
        item.setVisible(!isDrawerVisible);

        // Reinitialize action bar
        adjustActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean handled;
        if (R.id.action_help == id) {
            HelpActivity.start(getBaseActivity(), R.string.help_etk_title);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestFailure(final SpiceException spiceException) {
        // Both the first-load progress and the pull-to-refresh spinner are cleared, so neither
        // stays up after a failed request. ResponseHelper turns the exception into a message,
        // which is shown in a long snackbar.
        setState(States.NORMAL);
        mContent.setRefreshing(false);
        final ResponseHelper.NetError error
                = ResponseHelper.handleSpiceException(spiceException, getBaseActivity());

        Snackbar.make(mContent, error.getMessage(), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onRequestSuccess(final ReceiptProductEntity[] tickets) {
        // Only an empty first page shows the no-receipts message. An empty page after receipts
        // have loaded takes the else branch: it appends nothing, or during a refresh a new empty
        // adapter replaces the grid.
        if (mAdapter == null && ArrayUtils.isEmpty(tickets)) {
            setState(States.NORMAL);
            mContent.setRefreshing(false);
            Snackbar.make(mContent, R.string.no_receipts, Snackbar.LENGTH_LONG).show();
        } else {
            // Copied into an ArrayList because Arrays.asList returns a fixed-size view backed by
            // the array.
            final List<ReceiptProductEntity> diff = new ArrayList<ReceiptProductEntity>(Arrays.asList(tickets));
            // isRefreshing is read here, before it is cleared further down in this branch. A
            // refresh starts from offset 0, so its page replaces the old list instead of being
            // added to it.
            if (mAdapter == null || mContent.isRefreshing()) {
                mAdapter = new ReceiptsGridAdapter(diff);
                mAdapter.setReceiptsListItemClickListener(this);
                mGrid.setAdapter(mAdapter);
                mGrid.invalidate();
                mContent.setRefreshing(false);
            } else {
                // A later page from the endless grid goes after the items already shown.
                mAdapter.addAll(diff);
                mAdapter.notifyDataSetChanged();
            }

            setState(States.NORMAL);
            // The grid judges from the returned page whether anything is left to load, and its
            // state is set to STATE_DONE or STATE_LOADING to match.
            if (mGrid.isDone(tickets)) {
                mGrid.setRecyclerState(EndlessRecyclerView.STATE_DONE);
            } else {
                mGrid.setRecyclerState(EndlessRecyclerView.STATE_LOADING);
            }
        }
    }

    @Override
    public void onReceiptsListItemClick(final View v, final int pos,
                                        final ReceiptProductEntity entity) {
        if (mReceiptActionListener != null) {
            // Only the product and receipt of the clicked entry are passed on. The position is
            // not.
            mReceiptActionListener.onReceiptListProductClick(v, entity.getProduct(), entity.getReceipt());
        }
    }


    @Override
    public void onEndlessRecyclerStepShifted(final int shift, final int limit) {
        // shift is the number of receipts already fetched and serves as the request offset; limit
        // is the page size.
        fetchReceipts(shift, limit);
    }

    @Override
    public void onRefresh() {
        // onRequestSuccess checks this flag to decide between replacing the adapter and appending,
        // so it is set before the fetch starts.
        mContent.setRefreshing(true);
        fetchReceipts(0, mGrid.getShiftStep());
    }

    /**
     * Listener for receipt list product clicks.
     * @param listener {@link me.evnts.android.fragment.ReceiptsListFragment.OnReceiptListActionListener}
     */
    public void setReceiptListActionListener(final OnReceiptListActionListener listener) {
        mReceiptActionListener = listener;
    }

    /**
     * Fetch receipts
     * @param shift count of already fetched elements (also could be used as `OFFSET` for request)
     * @param limit count of receipts to fetch
     */
    protected void fetchReceipts(final int shift, final int limit) {
        final Context ctx = getBaseActivity().getApplicationContext();
        // The request runs with this fragment as its RequestListener, and its outcome arrives in
        // onRequestSuccess or onRequestFailure.
        execute(new ReceiptsRequest(ctx, shift, limit), this);
    }

    /**
     * Called each time the options menu is built, so the title follows the drawer: the app title
     * while the drawer is visible, the purchases title otherwise.
     */
    protected void adjustActionBar() {
        final boolean isDrawerVisible = isRootDrawerVisible();
        final ActionBar actionBar = getBaseActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isDrawerVisible) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(R.string.nav_purchases);
            }
        }
    }
}
