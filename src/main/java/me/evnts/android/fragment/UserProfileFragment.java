/*
 * Shows the signed-in user's profile and turns taps into action codes for the host. Each start
 * reloads the user through UserListener, which stores the entity, fills the views and, when the
 * fragment was created with the open-transfers flag, asks the host once for ACTION_TRANSFERS. Each
 * resume fetches a page of transfers and puts the number whose status is 3 on the transfers
 * section badge. Logout sends a token deletion request, and LogoutListener reports ACTION_LOGOUT
 * whether that request succeeds or fails.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.util.List;

import me.evnts.android.R;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.listener.NopFailureRequestListener;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.delete.DeleteAccessTokenRequest;
import me.evnts.android.net.request.get.TransfersRequest;
import me.evnts.android.net.request.get.UserRequest;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Roles;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Uris;
import me.evnts.android.util.Views;
import me.evnts.android.view.SectionView;

import org.apache.commons.lang3.ArrayUtils;

public class UserProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key written by newInstance and read in onCreate.
     */
    private static final String OPEN_TRANSFERS_EXTRA = "open_transfers_key";

    /**
     * Codes passed to OnProfileActionListener.onProfileAction; the receiver tells them apart only
     * by value.
     */
    public static final int ACTION_LOGOUT = 4096;

    public static final int ACTION_TRANSFERS = 12288;

    public static final int ACTION_CHANGE_PASSWORD = 16384;

    public interface OnProfileActionListener {
        void onProfileAction(int profileAction);
    }

    @Content
    @InjectView(R.id.content)
    private ScrollView mContent;

    @Progress
    @InjectView(R.id.progress)
    private View mProgress;

    @InjectView(R.id.image)
    private ImageView mImage;

    @InjectView(R.id.name)
    private TextView mName;

    @InjectView(R.id.email)
    private TextView mEmail;

    @InjectView(R.id.role)
    private SectionView mRole;

    @InjectView(R.id.transfers)
    private SectionView mTransfers;

    @InjectView(R.id.change_password)
    private Button mChangePassword;

    @InjectView(R.id.logout)
    private Button mLogout;

    /**
     * UserListener and LogoutListener check this for null before calling it.
     */
    private OnProfileActionListener mOnProfileActionListener;

    /**
     * Starts from the arguments and is cleared right after it fires, so although the user is
     * reloaded on every start, ACTION_TRANSFERS is requested at most once per instance.
     */
    private boolean mPendingTransfers;

    /**
     * Use this factory method to create a new
     * instance of this fragment using the provided
     * parameters.
     * @return A new instance of fragment UserProfileFragment.
     */
    public static UserProfileFragment newInstance(boolean isOpenTransfers) {
        UserProfileFragment fragment = new UserProfileFragment();

        final Bundle args = new Bundle();
        // Kept in the arguments bundle rather than a field, so onCreate reads it back.
        args.putBoolean(OPEN_TRANSFERS_EXTRA, isOpenTransfers);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments the flag keeps its default of false.
        if (null != args) {
            mPendingTransfers = args.getBoolean(OPEN_TRANSFERS_EXTRA, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.user_profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All three views share onClick, which tells them apart by view id.
        mTransfers.setOnClickListener(this);
        mChangePassword.setOnClickListener(this);
        mLogout.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        setState(States.PROGRESS);

        // The user is requested on every start, not once, so coming back to the screen reloads the
        // data. PROGRESS holds until UserListener sets NORMAL.
        execute(new UserRequest(getContext()), new UserListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.profile);

        // Re-run on every resume, so the badge follows transfers that changed while the screen was
        // away.
        updatePendingTransfersBadge();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        if (R.id.logout == id) {
            // Progress covers the screen while the token request runs; LogoutListener only reports
            // ACTION_LOGOUT and does not set NORMAL itself.
            setState(States.PROGRESS);
            execute(new DeleteAccessTokenRequest(getContext()), new LogoutListener());
        } else if (R.id.transfers == id) {
            mOnProfileActionListener.onProfileAction(ACTION_TRANSFERS);
        } else if (R.id.change_password == id) {
            mOnProfileActionListener.onProfileAction(ACTION_CHANGE_PASSWORD);
        }
    }

    public void setOnProfileActionListener(OnProfileActionListener listener) {
        mOnProfileActionListener = listener;
    }

    /**
     * Requests one page from shift 0 with a limit of 16 and counts only the entries in it whose
     * status is 3; statuses 3, 1, 3 give a badge of 2. Only onRequestSuccess is overridden here.
     */
    protected void updatePendingTransfersBadge() {
        final Context ctx = getBaseActivity().getApplicationContext();
        final TransfersRequest request = new TransfersRequest(ctx, 0L, 16);

        execute(request, new NopFailureRequestListener<ReceiptTransferEntity[]>() {
            @Override
            public void onRequestSuccess(ReceiptTransferEntity[] entities) {

                // A null or empty page skips the update, so the badge keeps its previous count
                // instead of dropping to zero.
                if (!ArrayUtils.isEmpty(entities)) {

                    final List<ReceiptTransferEntity> pending = Collects.newArrayList();

                    for (ReceiptTransferEntity e : entities) {
                        if (3 == e.getStatus()) {
                            pending.add(e);
                        }
                    }

                    // A count of zero hides the badge.
                    mTransfers.setBadgeCount(pending.size());
                }
            }
        });
    }

    /**
     * Handles the user request started in onStart, which is the only thing that moves the screen
     * out of PROGRESS there.
     */
    private class UserListener implements RequestListener<UserEntity> {
        @Override
        public void onRequestFailure(SpiceException ex) {

            // On failure the views keep whatever an earlier load put in them; only the progress is
            // cleared and the error is shown.
            setState(States.NORMAL);

            final ResponseHelper.NetError e = ResponseHelper.handleSpiceException(ex, getBaseActivity());

            Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(UserEntity user) {
            // make sure user data is stored
            getStorage().setUserEntity(user);

            final String name = user.getName();
            // A null image URL becomes an empty string before it is passed to Uris.unSecureUrl.
            final String image = Uris.unSecureUrl(Strs.nullToEmpty(user.getImageUrl()));

            mEmail.setText(user.getEmail());
            mRole.setText(Roles.toStringRes(user.getRole()));

            final int stub = R.color.decent_dark;
            final Context ctx = getBaseActivity().getApplicationContext();

            // Loaded with the application context, so Glide ties the request to the application's
            // lifecycle rather than this fragment's; the colour resource shows until the image
            // arrives.
            Glide.with(ctx).load(image).placeholder(stub).into(mImage);

            if (Strs.isNullOrEmpty(name)) {
                Views.setGone(mName);
            } else {
                mName.setText(name);
            }

            setState(States.NORMAL);

            // Fires only after the user data is on screen. If no listener is set yet, the flag
            // stays true and is tried again on the next start.
            if (mPendingTransfers && null != mOnProfileActionListener) {
                mPendingTransfers = false;
                mOnProfileActionListener.onProfileAction(ACTION_TRANSFERS);
            }
        }
    }

    /**
     * Handles the token deletion request; both outcomes end in the same local logout.
     */
    private class LogoutListener implements RequestListener<Void> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            // we don't care for token at server
            // let's drop it locally
            logoutLocallyUnsafe();
        }

        @Override
        public void onRequestSuccess(Void v) {
            logoutLocallyUnsafe();
        }

        protected void logoutLocallyUnsafe() {
            if (null != mOnProfileActionListener) {
                mOnProfileActionListener.onProfileAction(ACTION_LOGOUT);
            }
        }
    }
}
