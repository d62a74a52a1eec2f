/*
 * Hosts the account screens in one container. The profile fragment is shown first and reports
 * actions through onProfileAction: logout ends the activity with RESULT_LOGOUT, while the
 * transfers list and the password form replace the profile. A transfer tap opens its details. A
 * payment redirect opens a web page, and closing that page pops back to the transfer. A completed
 * password change puts the same profile instance back.
 */
package me.evnts.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import me.evnts.android.R;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.fragment.AssistWebViewFragment;
import me.evnts.android.fragment.ChangePasswordFragment;
import me.evnts.android.fragment.TransferFragment;
import me.evnts.android.fragment.TransfersListFragment;
import me.evnts.android.fragment.UserProfileFragment;

/**
 * User data screen
 */
public class UserActivity
        extends BaseActivity
        implements UserProfileFragment.OnProfileActionListener, ChangePasswordFragment.OnPasswordChangeListener,
        TransfersListFragment.OnTransferItemClickListener, TransferFragment.OnTransferActionListener,
        AssistWebViewFragment.OnAssistWebViewFragmentListener {

    /**
     * Intent extra key read in onCreate. It carries the boolean passed to start() and is forwarded
     * to UserProfileFragment.newInstance.
     */
    public static final String OPEN_TRANSFERS_EXTRA = "open_transfers_extra_key";

    /**
     * Result code set on logout so the caller can tell a logout apart from a normal close.
     */
    public static final int RESULT_LOGOUT = 272;

    private boolean mOpenTransfers;
    /**
     * Kept so that onPasswordChange can put this same instance back instead of building a new
     * profile.
     */
    private UserProfileFragment mProfileFragment;

    public static void start(final BaseActivity ctx, boolean openTransfers) {
        final Intent intent = new Intent(ctx, UserActivity.class);
        intent.putExtra(OPEN_TRANSFERS_EXTRA, openTransfers);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity);
        final ActionBar actionBar = getSupportActionBar();
        final Bundle extras = getIntent().getExtras();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
        }

        if (extras != null) {
            // A missing extra leaves mOpenTransfers false, and extras that lack the key also give
            // false.
            mOpenTransfers = extras.getBoolean(OPEN_TRANSFERS_EXTRA, false);
        }

        // On a new activity instance the field is null, so the profile is built here once with the
        // listener attached.
        if (mProfileFragment == null) {
            mProfileFragment = UserProfileFragment.newInstance(mOpenTransfers);
            mProfileFragment.setOnProfileActionListener(this);
        }

        // The profile is added without the true flag that the pushed screens below pass.
        replaceFragmentSimple(R.id.container, mProfileFragment);
    }

    @Override
    public void onProfileAction(int action) {
        if (UserProfileFragment.ACTION_LOGOUT == action) {
            setResult(RESULT_LOGOUT);
            finish();
        } else if (UserProfileFragment.ACTION_TRANSFERS == action) {
            final TransfersListFragment fragment = TransfersListFragment.newInstance();

            fragment.setTransferItemClickListener(this);
            replaceFragmentSimple(R.id.container, fragment, true);
        } else if (UserProfileFragment.ACTION_CHANGE_PASSWORD == action) {
            final ChangePasswordFragment f = new ChangePasswordFragment();

            f.setPasswordChangeListener(this);
            replaceFragmentSimple(R.id.container, f, true);
        }
    }

    @Override
    public void onPasswordChange(UserEntity usr) {
        // The updated user is not used here; the profile screen simply replaces the password form.
        replaceFragmentSimple(R.id.container, mProfileFragment);
    }

    @Override
    public void onTransferItemClick(ReceiptTransferEntity t) {
        // Opens the transfer by its inner number with the flag false; this activity receives its
        // redirect callback.
        final TransferFragment fragment = TransferFragment.newInstance(t.getInnerNumber(), false);
        fragment.setTransferActionListener(this);
        replaceFragmentSimple(R.id.container, fragment, true);
    }

    @Override
    public void onTransferRendered(ReceiptTransferEntity t) {
    }

    /**
     * Pay on a pending transfer opens the payment page over it; closing the page returns to it.
     */
    @Override
    public void onTransferRedirect(String url) {
        final AssistWebViewFragment fragment = AssistWebViewFragment.newInstance(url);
        fragment.setWebViewFragmentListener(this);
        replaceFragmentSimple(R.id.container, fragment, true);
    }

    @Override
    public void onAssistWebViewFragmentClose() {
        popFragmentFromDefaultStack();
    }

    @Override
    public void onAssistWebViewFragmentRenderResult() {
    }
}
