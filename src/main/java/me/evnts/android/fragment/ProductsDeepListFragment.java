/*
 * Hosts a single ProductsListFragment under its own toolbar and passes through the mode, entity id
 * and option it was created with. newInstance stores these values in arguments, and onCreate reads
 * them back. onViewCreated then places a new child list in the content container, together with
 * the stored listener. The option string also serves as the action bar title when the root drawer
 * is not visible.
 */
package me.evnts.android.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Strs;

public class ProductsDeepListFragment
        extends BaseFragment {
    public static final String TYPE_EXTRA = "type_or_mode_extra_key";
    public static final String ENTITY_EXTRA = "entity_extra_key";
    public static final String OPTION_EXTRA = "option_extra_key";
    /**
     * Forwarded unchanged to ProductsListFragment, which compares it with its MODE_ constants to
     * pick the request.
     */
    private int mTypeMode;
    private long mEntityId;
    private String mOption;
    private ProductsListFragment.OnProductsListActionListener mProxyListener;

    public static ProductsDeepListFragment newInstance(int mode, long entity, @Nullable String opt) {
        ProductsDeepListFragment f = new ProductsDeepListFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_EXTRA, mode);
        args.putLong(ENTITY_EXTRA, entity);
        args.putString(OPTION_EXTRA, opt);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle args = getArguments();
        if (null != args) {
            mTypeMode = args.getInt(TYPE_EXTRA);
            mEntityId = args.getLong(ENTITY_EXTRA);
            mOption = args.getString(OPTION_EXTRA);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View root = inflater.inflate(
                R.layout.products_deep_list_fragment,
                parent, false
        );
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);

        BaseActivity atv = getBaseActivity();
        if (null != atv) {
            atv.setSupportActionBar(toolbar);
            // The background and the 4dp elevation are applied only when a host activity exists.
            toolbar.setBackgroundResource(R.color.primary);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4f));
        }
        return root;
    }

    @Override
    public void onViewCreated(final View root, Bundle savedState) {
        super.onViewCreated(root, savedState);

        FragmentManager manager = getChildFragmentManager();
        // Each view creation builds a new child list, and replace swaps it into R.id.content
        // instead of stacking it on top of an earlier one.
        FragmentTransaction t = manager.beginTransaction();

        ProductsListFragment f = ProductsListFragment.newInstance(mTypeMode, mEntityId, mOption);
        // The child keeps the reference it is given here, so a listener set after onViewCreated
        // does not reach it.
        f.setOnFragmentActionListener(mProxyListener);

        t.replace(R.id.content, f);
        t.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated; this only refreshes the title.
        adjustActionBar();
    }

    public void setProductsListActionListener(
            ProductsListFragment.OnProductsListActionListener listener) {
        mProxyListener = listener;
    }

    protected void adjustActionBar() {
        boolean root = isRootDrawerVisible();
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (root) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                // A null option becomes an empty title.
                actionBar.setTitle(Strs.nullToEmpty(mOption));
            }
        }
    }
}
