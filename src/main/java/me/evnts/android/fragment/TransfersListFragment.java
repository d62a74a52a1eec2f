/*
 * Shows the user's receipt transfers as a paged list with pull-to-refresh and endless scrolling.
 * onViewCreated either reattaches an adapter kept from an earlier view or fetches the first page.
 * Scrolling further calls onEndlessRecyclerStepShifted, and a swipe calls onRefresh; both go
 * through fetchTransfers, and every response comes back to this fragment as its RequestListener.
 * onRequestSuccess uses mAdapter and the refreshing flag to decide whether a page is appended or
 * replaces the list. Item taps from the adapter are passed on to the listener set with
 * setTransferItemClickListener.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.evnts.android.R;
import me.evnts.android.adapter.list.TransfersRecyclerAdapter;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.TransfersRequest;
import me.evnts.android.util.States;
import me.evnts.android.view.EndlessRecyclerView;

import org.apache.commons.lang3.ArrayUtils;

public class TransfersListFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerView.OnEndlessRecyclerShiftListener,
        RequestListener<ReceiptTransferEntity[]>, View.OnClickListener,
        TransfersRecyclerAdapter.OnTransferRecyclerItemClickListener {

    /**
     * Lets the host react to a tapped transfer; it receives only the entity, not its position.
     */
    public interface OnTransferItemClickListener {
        void onTransferItemClick(ReceiptTransferEntity transfer);
    }

    @InjectView(R.id.list)
    private EndlessRecyclerView mList;

    @Content
    @InjectView(R.id.content)
    private SwipeRefreshLayout mContent;

    @Progress
    @InjectView(R.id.progress)
    private View mProgress;

    /**
     * Null until the first non-empty page arrives. The field outlives a destroyed view, so
     * onViewCreated can reattach it without fetching again.
     */
    private TransfersRecyclerAdapter mAdapter;

    /**
     * May stay null, in which case item taps are dropped.
     */
    private OnTransferItemClickListener mItemClickListener;

    public static TransfersListFragment newInstance() {
        return new TransfersListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.transfers_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before choosing a branch; it returns to NORMAL right away on reattach, or later in a
        // request callback.
        setState(States.PROGRESS);

        final Context ctx = getBaseActivity().getApplicationContext();

        mList.setLayoutManager(new LinearLayoutManager(ctx));
        mList.setEndlessRecyclerShiftListener(this);
        mContent.setColorSchemeResources(R.color.primary, R.color.accent);
        mContent.setOnRefreshListener(this);

        if (null != mAdapter) {
            mList.setAdapter(mAdapter);
            setState(States.NORMAL);
        } else {
            // The first page always starts at shift 0, with the list's own step as the page size.
            fetchTransfers(0, mList.getShiftStep());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // On every start, a list that reports itself done gets STATE_DONE again. This is the same
        // value onRequestSuccess sets for a finished list.
        if (mList.isDone()) {
            mList.setRecyclerState(EndlessRecyclerView.STATE_DONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.transfers);
    }

    @Override
    public void onEndlessRecyclerStepShifted(int shift, int limit) {
        fetchTransfers(shift, limit);
    }

    @Override
    public void onRefresh() {
        // The flag is set explicitly because onRequestSuccess reads isRefreshing to choose
        // replacement over appending; with 40 items loaded, a refresh swaps them for the first
        // page alone.
        mContent.setRefreshing(true);
        fetchTransfers(0, mList.getShiftStep());
    }

    @Override
    public void onRequestFailure(SpiceException ex) {
        // Both the progress state and the swipe spinner are reset, so a failed page or refresh
        // does not leave the screen stuck loading.
        setState(States.NORMAL);
        mContent.setRefreshing(false);

        final ResponseHelper.NetError e = ResponseHelper.handleSpiceException(ex, getBaseActivity());

        Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onRequestSuccess(ReceiptTransferEntity[] entities) {
        // ArrayUtils.isEmpty is true for null or length 0. The message is shown only when nothing
        // has been loaded yet; once an adapter exists, an empty page falls through to the else
        // branch and only updates the done state.
        if (null == mAdapter && ArrayUtils.isEmpty(entities)) {

            setState(States.NORMAL);
            mContent.setRefreshing(false);

            Snackbar.make(mContent, R.string.no_transactions, Snackbar.LENGTH_LONG).show();
        } else {

            // A resizable copy, since Arrays.asList returns a fixed-size view over the array.
            final List<ReceiptTransferEntity> diff = new ArrayList<>(Arrays.asList(entities));

            // Appending happens only for a later page with no refresh in progress; the first page
            // and any refresh build a new adapter instead.
            if (null != mAdapter && !mContent.isRefreshing()) {

                mAdapter.addAll(diff);
                mAdapter.notifyDataSetChanged();
            } else {

                // Replacing the adapter discards every page loaded before, so after a refresh the
                // list holds just the first page.
                mAdapter = new TransfersRecyclerAdapter(diff);
                mAdapter.setTransferItemClickListener(this);

                mList.setAdapter(mAdapter);
                mList.invalidate();
                mContent.setRefreshing(false);
            }
            
            setState(States.NORMAL);

            // Recomputed for every page, so a refresh that returns a non-final page sets
            // STATE_LOADING again after an earlier STATE_DONE.
            if (mList.isDone(entities)) {
                mList.setRecyclerState(EndlessRecyclerView.STATE_DONE);
            } else {
                mList.setRecyclerState(EndlessRecyclerView.STATE_LOADING);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onTransferRecyclerItemClick(int pos, ReceiptTransferEntity t) {
        if (null != mItemClickListener) {
            mItemClickListener.onTransferItemClick(t);
        }
    }

    public void setTransferItemClickListener(OnTransferItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Every request uses this fragment as its listener, so first pages, later pages and refreshes
     * all land in the same two callbacks and are told apart only by mAdapter and isRefreshing.
     */
    protected void fetchTransfers(int shift, int limit) {
        final Context ctx = getBaseActivity().getApplicationContext();

        final TransfersRequest request = new TransfersRequest(ctx, shift, limit);
        execute(request, this);
    }
}
