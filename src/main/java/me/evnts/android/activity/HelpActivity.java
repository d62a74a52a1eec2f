/*
 * Shows a help list and opens the selected item's HelpFragment in its place. Callers launch it
 * through start with either a title string or a string resource, which reaches
 * HelpListFragment.newInstance and sets mStack to false. Then an opened item replaces the list
 * without a back-stack entry, and the default stack is cleared first. Without a title, each item
 * is pushed on the default stack, so back returns to the list. The activity sets itself as the
 * list's click listener both on creation and whenever a list fragment attaches.
 */
package me.evnts.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import me.evnts.android.R;
import me.evnts.android.fragment.HelpFragment;
import me.evnts.android.fragment.HelpListFragment;
import me.evnts.android.util.Strs;

public class HelpActivity extends BaseActivity implements HelpListFragment.OnHelpItemClickListener {

    public static final String TITLE_EXTRA = "title_extra_key";
    public static final String TITLE_RES_EXTRA = "title_res_extra_key";

    /**
     * Decides whether opened help items go on the back stack; it stays true unless a title extra
     * is given.
     */
    private boolean mStack = true;

    public static void start(Context ctx, String title) {
        Intent intent = new Intent(ctx, HelpActivity.class);
        intent.putExtra(TITLE_EXTRA, title);

        ctx.startActivity(intent);
    }

    public static void start(Context ctx, @StringRes int titleRes) {
        Intent intent = new Intent(ctx, HelpActivity.class);
        intent.putExtra(TITLE_RES_EXTRA, titleRes);

        ctx.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_activity);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
        }

        Bundle extras = getIntent().getExtras();
        HelpListFragment fragment;

        if (extras != null) {
            String title = extras.getString(TITLE_EXTRA);
            // getInt returns 0 when the extra is missing, and 0 is treated as no resource; a
            // non-empty title string wins when both extras are present.
            int titleRes = extras.getInt(TITLE_RES_EXTRA);

            if(!Strs.isNullOrEmpty(title)) {
                mStack = false;
                fragment = HelpListFragment.newInstance(title);
            } else if(titleRes != 0) {
                mStack = false;
                fragment = HelpListFragment.newInstance(titleRes);
            } else {
                fragment = new HelpListFragment();
            }
        } else {
            fragment = new HelpListFragment();
        }

        // This fragment is only added when there is no saved state; otherwise onAttachFragment
        // sets the listener on the restored list.
        fragment.setHelpItemClickListener(this);

        // Not stacked, so the list is the base of the fragment stack. A recreated activity keeps
        // the fragments it restored.
        if (savedInstanceState == null) {
            replaceFragmentSimple(android.R.id.content, fragment);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A restored list has lost its listener.
        if (fragment instanceof HelpListFragment) {
            ((HelpListFragment) fragment).setHelpItemClickListener(this);
        }
    }

    @Override
    public void onHelpItemClick(String title, String subtitle, String asset) {
        HelpFragment helpFragment = HelpFragment.newInstance(asset, title);
        // For example, when launched with a title, mStack is false, so back from the opened item
        // leaves the activity instead of returning to the list.
        replaceFragmentSimple(android.R.id.content, helpFragment, mStack);
    }
}
