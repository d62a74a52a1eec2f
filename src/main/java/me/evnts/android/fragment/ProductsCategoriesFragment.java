/*
 * Shows product categories as swipeable tabs, with a toolbar search action and a scanner button.
 * When the view is created it shows progress. If no categories are kept yet, it requests the full
 * category list. The listener keeps only the ids listed for the current mode, in that list's
 * order, and passes them to init, which builds the pager adapter and wires up the tabs. A listener
 * set through setProductsListActionListener reaches the pages only if it is set before init runs.
 * The action bar title depends on whether the root drawer is visible, and it is reapplied both
 * after the activity is created and when the options menu is built.
 */
package me.evnts.android.fragment;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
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

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.ScannerActivity;
import me.evnts.android.adapter.pager.ProductsCategoriesPagerAdapter;
import me.evnts.android.entity.CategoryEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.ProductCategoriesRequest;
import me.evnts.android.util.States;

import org.apache.commons.lang3.ArrayUtils;

public class ProductsCategoriesFragment
        extends BaseFragment
        implements View.OnClickListener {
    /**
     * Only EVENTS_MODE is tested in onRequestSuccess, so any other mode value, BOOKING_MODE
     * included, selects the booking id list.
     */
    public static final int EVENTS_MODE = 0x1000;
    public static final int BOOKING_MODE = 0x2000;
    private static final String CATEGORIES_MODE_EXTRA = "categories_mode_extra_key";
    /**
     * Category ids kept for each mode, in tab order. filterCategories returns categories in this
     * order, not in the order the server sends them.
     */
    private static final int[] EVENTS_CATEGORIES = { 1, 2, 3, 4, 5, 6 };
    private static final int[] BOOKING_CATEGORIES = { 9, 10, 11, 7 };
    @InjectView(R.id.tabs)
    private TabLayout mTabs;
    @InjectView(R.id.pager)
    private ViewPager mPager;
    @InjectView(R.id.progress)
    private View mProgress;
    @InjectView(R.id.scanner)
    private FloatingActionButton mScanner;
    /**
     * Holds the filtered categories across view recreation, so onViewCreated can rebuild the pager
     * without another request.
     */
    private CategoryEntity[] mCategories;
    private SearchManager mSearchManager;
    private ProductsListFragment.OnProductsListActionListener mProxyListener;
    private int mCategoriesMode;

    public static ProductsCategoriesFragment newInstance(int mode) {
        ProductsCategoriesFragment f = new ProductsCategoriesFragment();
        Bundle args = new Bundle();
        args.putInt(CATEGORIES_MODE_EXTRA, mode);
        f.setArguments(args);
        return f;
    }

    public ProductsCategoriesFragment() {
        // Default for a fragment created without arguments. onCreate overwrites it when arguments
        // exist, and getInt yields 0 if the key is absent, which then counts as booking mode.
        mCategoriesMode = EVENTS_MODE;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (null != args) {
            mCategoriesMode = args.getInt(CATEGORIES_MODE_EXTRA);
        }

        @SuppressWarnings("ConstantConditions")
        Context ctx = getBaseActivity().getApplicationContext();
        // Cached because onCreateOptionsMenu needs it to configure the SearchView.
        mSearchManager = (SearchManager) ctx.getSystemService(Context.SEARCH_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View root = inflater.inflate(
                R.layout.products_categories_fragment,
                parent, false
        );
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);

        BaseActivity atv = getBaseActivity();
        if (null != atv) {
            // The fragment's own toolbar becomes the activity's action bar, so adjustActionBar and
            // the options menu act on this toolbar.
            atv.setSupportActionBar(toolbar);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        adjustActionBar();
    }

    @Override
    public void onViewCreated(final View root, Bundle savedState) {
        super.onViewCreated(root, savedState);
        // Shows progress, then either requests the categories or, if an array is already kept,
        // rebuilds the pager from it at once.
        setState(States.PROGRESS);

        if (ArrayUtils.isEmpty(mCategories)) {
            @SuppressWarnings("ConstantConditions")
            Context ctx = getBaseActivity().getApplicationContext();

            execute(
                    new ProductCategoriesRequest(ctx),
                    new CategoriesListener()
            );
        } else {
            init(mCategories);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        boolean drawer = isRootDrawerVisible();
        inflater.inflate(R.menu.root_menu, menu);

        MenuItem search = menu.findItem(R.id.action_search);
        // The search action is hidden while the root drawer is visible.
        search.setVisible(!drawer);

        @SuppressWarnings("ConstantConditions")
        ComponentName cn = getBaseActivity().getComponentName();
        SearchView sv = (SearchView) MenuItemCompat.getActionView(search);
        // Uses the searchable configuration registered for the host activity's component, so
        // submitted queries follow the system search flow.
        sv.setSearchableInfo(mSearchManager.getSearchableInfo(cn));
        sv.setSubmitButtonEnabled(true);

        // Reapplies the title after the menu is rebuilt, because the drawer state may have
        // changed.
        adjustActionBar();
    }

    @Override
    public void onClick(View src) {
        if (R.id.scanner == src.getId()) {
            startActivity(ScannerActivity.class);
        }
    }

    public void setProductsListActionListener(
            ProductsListFragment.OnProductsListActionListener listener) {
        mProxyListener = listener;
    }

    protected void init(CategoryEntity[] categories) {
        BaseActivity atv = getBaseActivity();

        @SuppressWarnings("ConstantConditions")
        Context ctx = atv.getApplicationContext();
        // A child manager, so the category page fragments belong to this fragment's lifecycle.
        FragmentManager manager = getChildFragmentManager();
        ProductsCategoriesPagerAdapter adapter =
                new ProductsCategoriesPagerAdapter(manager, categories);

        // Passes the listener's current value. A listener set later reaches only adapters built by
        // a later init call.
        adapter.setEventsListActionListener(mProxyListener);
        final int sel = ContextCompat.getColor(ctx, R.color.white);
        final int notSel = ContextCompat.getColor(ctx, R.color.white_alpha);

        mPager.setAdapter(adapter);
        mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Builds tabs from the adapter's pages. The text colours that follow are selected white
        // and unselected white_alpha.
        mTabs.setupWithViewPager(mPager);
        mTabs.setTabTextColors(notSel, sel);

        mScanner.setOnClickListener(this);
    }

    /**
     * Indexes the categories by id, then reads them out in filter order. Example: a response with
     * ids 7, 9, 10, 11, 12 and the filter {9, 10, 11, 7} gives 9, 10, 11, 7, and 12 is dropped. A
     * filter id missing from the response puts a null at that spot, and when a response repeats an
     * id, the later entry wins.
     */
    protected CategoryEntity[] filterCategories(CategoryEntity[] categories, int[] filter) {
        SparseArray<CategoryEntity> map = new SparseArray<>(categories.length);
        ArrayList<CategoryEntity> filtered = new ArrayList<>(filter.length);

        for (final CategoryEntity category: categories) {
            map.put(category.getId(), category);
        }

        for (int id: filter) {
            filtered.add(map.get(id));
        }

        return filtered.toArray(new CategoryEntity[filtered.size()]);
    }

    protected void adjustActionBar() {
        // While the root drawer is visible the title is the app name; otherwise it is the events
        // string.
        boolean root = isRootDrawerVisible();
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (root) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(R.string.events);
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Inner classes">

    private class CategoriesListener
            implements RequestListener<CategoryEntity []> {

        @Override
        public void onRequestFailure(SpiceException except) {
            ResponseHelper.NetError error =
                    ResponseHelper.handleSpiceException(except, getBaseActivity());
            // Shows the network error as a snackbar anchored to the pager.
            Snackbar.make(mPager, error.getMessage(), Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(CategoryEntity[] categories) {
            // A null or empty response shows a generic error. mCategories stays empty, so the next
            // view creation requests the list again.
            if (!ArrayUtils.isEmpty(categories)) {
                if (EVENTS_MODE == mCategoriesMode) {
                    mCategories = filterCategories(categories, EVENTS_CATEGORIES);
                } else {
                    mCategories = filterCategories(categories, BOOKING_CATEGORIES);
                }
                init(mCategories);
            } else {
                Snackbar.make(mPager, R.string.error, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    // </editor-fold>
}
