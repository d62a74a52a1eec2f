/*
 * Home screen made of section tiles that the host turns into navigation. A tap is mapped from its
 * view id to a SECTION_ code and passed to OnWallFragmentActionListener; the credit-card tile
 * first shows a dialog, and only DIALOG_APPLY in onSimpleDialogClick sends SECTION_CREDIT_CARD.
 * The fragment installs its own toolbar as the activity's action bar and adds a search item wired
 * to the system SearchManager. Each resume refreshes two badges: taxi from a local count computed
 * on a Bolts task, and purchases from a network page of receipts.
 */
package me.evnts.android.fragment;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bolts.Task;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.adapter.pager.WallAdsAdapter;
import me.evnts.android.dialog.SimpleDialogFragment;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.net.request.get.ReceiptsRequest;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Dimms;
import me.evnts.android.view.SectionView;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A simple {@link BaseFragment} subclass.
 */
public class WallFragment extends BaseFragment implements View.OnClickListener, WallAdsAdapter.OnWallAdsListener,
        SimpleDialogFragment.OnSimpleDialogFragmentListener {

    /**
     * Receives one of the SECTION_ codes below for each navigation.
     */
    public interface OnWallFragmentActionListener {
        void onWallNavigateToSection(int section);
    }

    public static final int SECTION_PURCHASES = 0x01;

    public static final int SECTION_EVENTS = 0x1000;

    /**
     * Worked out, TAXI is 0x1000 << 1 = 0x2000 and BOOKING is 0x2001; with 0x01, 0x1000, 0x3000
     * and 0x4000 all six codes are distinct.
     */
    public static final int SECTION_TAXI = SECTION_EVENTS << 0x1;

    public static final int SECTION_BOOKING = SECTION_TAXI + 0x1;

    public static final int SECTION_SCANNER = 0x3000;

    public static final int SECTION_CREDIT_CARD = 0x4000;

    @InjectView(R.id.purchases)
    private SectionView mPurchases;

    @InjectView(R.id.events)
    private SectionView mEvents;

    @InjectView(R.id.taxi)
    private SectionView mTaxi;

    @InjectView(R.id.booking)
    private SectionView mBooking;

    @InjectView(R.id.scanner)
    private SectionView mScanner;

    @InjectView(R.id.credit_card)
    private SectionView mCreditCard;

    @InjectView(R.id.content)
    private View mContent;

    /**
     * Fetched once in onCreate and used each time the options menu is built.
     */
    private SearchManager mSearchManager;

    private OnWallFragmentActionListener mWallFragmentActionListener;

    /**
     * Created in onCreate from the application context; read by updateTaxiPendingBadge.
     */
    private LocalTaxiOrderDaoWrapper mOrderWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for the framework to call onCreateOptionsMenu, which builds the search item and
        // the action bar title.
        setHasOptionsMenu(true);

        final Context ctx = getActivity().getApplicationContext();

        mSearchManager = (SearchManager) ctx.getSystemService(Context.SEARCH_SERVICE);

        mOrderWrapper = LocalTaxiOrderDaoWrapperImpl.newInstance(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.wall_fragment, container, false);

        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        final BaseActivity atv = getBaseActivity();

        // The toolbar becomes the action bar only when an activity is attached; the 4 dp elevation
        // is converted to pixels first.
        if (null != atv) {
            atv.setSupportActionBar(toolbar);

            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4f));
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPurchases.setOnClickListener(this);
        mEvents.setOnClickListener(this);
        mTaxi.setOnClickListener(this);
        mBooking.setOnClickListener(this);
        mScanner.setOnClickListener(this);
        mCreditCard.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTaxiPendingBadge();
        updatePurchasesBadge();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Read once and used to hide search while the drawer is visible.
        final boolean isDrawerVisible = isRootDrawerVisible();

        inflater.inflate(R.menu.root_menu, menu);

        final MenuItem item = menu.findItem(R.id.action_search);

        item.setVisible(!isDrawerVisible);

        final ComponentName name = getBaseActivity().getComponentName();
        final SearchView sv = (SearchView) MenuItemCompat.getActionView(item);

        // The searchable configuration comes from the hosting activity's component, so submitted
        // queries go where that activity declares.
        sv.setSearchableInfo(mSearchManager.getSearchableInfo(name));
        sv.setSubmitButtonEnabled(true);

        // Run each time the menu is built, so the title follows the drawer state.
        adjustActionBar();
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        // With no listener every tap is ignored, including the credit-card tile, whose dialog is
        // then never shown.
        if (null != mWallFragmentActionListener) {
            if (R.id.purchases == id) {
                mWallFragmentActionListener.onWallNavigateToSection(SECTION_PURCHASES);
            } else if (R.id.events == id) {
                mWallFragmentActionListener.onWallNavigateToSection(SECTION_EVENTS);
            } else if (R.id.taxi == id) {
                mWallFragmentActionListener.onWallNavigateToSection(SECTION_TAXI);
            } else if (R.id.booking == id) {
                mWallFragmentActionListener.onWallNavigateToSection(SECTION_BOOKING);
            } else if (R.id.scanner == id) {
                mWallFragmentActionListener.onWallNavigateToSection(SECTION_SCANNER);
            } else if (R.id.credit_card == id) {

                final String title = getString(R.string.wall_credit_card_title);

                final String notice = getString(R.string.credit_card_link_notice);

                final String apply = getString(android.R.string.ok);

                // This fragment is passed as the dialog's listener, so the answer comes back
                // through onSimpleDialogClick.
                SimpleDialogFragment.show(this, title, notice, this, apply, false);
            }
        }
    }

    @Override
    public void onWallAdsClick(WallAdsAdapter.AdsItem item) {
        if (null != mWallFragmentActionListener) {
        }
    }

    @Override
    public void onSimpleDialogClick(int code, DialogInterface dialog) {
        // Only DIALOG_APPLY leads to the credit-card section. Any other code closes the dialog
        // without navigating.
        if (DIALOG_APPLY == code) {
            if (null != mWallFragmentActionListener) {
                mWallFragmentActionListener.onWallNavigateToSection(SECTION_CREDIT_CARD);
            }
        }
    }

    public void setWallFragmentActionListener(OnWallFragmentActionListener listener) {
        mWallFragmentActionListener = listener;
    }

    /**
     * Shows the menu icon as home-as-up and picks the title from the drawer's visibility.
     */
    protected void adjustActionBar() {
        final ActionBar actionBar = getBaseActivity().getSupportActionBar();

        final boolean isDrawerVisible = isRootDrawerVisible();

        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (isDrawerVisible) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(R.string.wall);
            }
        }
    }

    /**
     * Counts the stored user's local taxi orders whose count the DAO wrapper calls pending.
     */
    protected void updateTaxiPendingBadge() {

        final UserEntity user = getStorage().getUserEntity();

        // The count is computed asynchronously, and the result is applied on
        // Task.UI_THREAD_EXECUTOR because it updates a view. A count of zero hides the badge.
        // The cast to int wraps above Integer.MAX_VALUE.
        mOrderWrapper.countPendingAsync(user).onSuccess(task -> {
            // Only onSuccess is chained, so a failed count leaves the badge as it was.
            final long res = task.getResult();

            mTaxi.setBadgeCount((int) res);

            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    protected void updatePurchasesBadge() {
        // Requests one page of receipts from shift 0 with a limit of 90; the badge shows the
        // length of that page, not a total over later pages.
        final Context ctx = getActivity().getApplicationContext();

        final ReceiptsRequest req = new ReceiptsRequest(ctx, 0L, 90);

        subscribe(execute(req).subscribe(receipts -> {
            // A null or empty result skips the update, so the badge keeps its previous count.
            if (!ArrayUtils.isEmpty(receipts)) {
                mPurchases.setBadgeCount(receipts.length);
            }
        }, error -> {
            // A failed request (offline, 401) leaves it unchanged too.
        }));
    }
}
