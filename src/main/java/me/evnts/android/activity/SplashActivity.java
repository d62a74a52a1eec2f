/*
 * Decides where the app goes at launch. If storage says the user is authorized, it fetches the
 * current user and hands the result to UserListener; otherwise it goes straight to the auth
 * screen. A user that loads is stored, a push registration is attempted, and the root screen opens
 * whether or not that registration works. Network failures show a snackbar whose OK button closes
 * the app. An unauthorized reply clears the stored token and user and sends the user to sign in.
 */
package me.evnts.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import me.evnts.android.R;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.UserRequest;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.gcm.GcmRegisterHelper;

public class SplashActivity extends BaseActivity {

    @InjectView(R.id.content)
    private View mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        setState(States.NORMAL);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The snackbar is indefinite, so it stays until OK is tapped, and OK finishes this activity.
     * It is posted on mContent's queue after the delay; every call here passes 0, which still
     * defers it until the queued work has run.
     */
    protected void showDelayedSnack(String msg, long delay) {
        final Snackbar bar = Snackbar.make(mContent, msg, Snackbar.LENGTH_INDEFINITE);
        bar.setAction(android.R.string.ok, view -> finish());
        mContent.postDelayed(() -> {
            bar.show();
        }, delay);
    }

    protected void init() {
        final Context ctx = getApplicationContext();
        final Storage storage = getStorage();

        if (storage.isAuthorized()) {
            final UserRequest request = new UserRequest(ctx);
            execute(request, new UserListener());
        } else {
            navigateToRoot(null);
        }
    }

    /**
     * A null entity means there is no signed-in user, so it opens AuthActivity; otherwise it opens
     * RootActivity. finish() keeps the splash off the back stack either way.
     */
    protected void navigateToRoot(@Nullable UserEntity entity) {
        if (entity == null) {
            startActivity(AuthActivity.class);
        } else {
            RootActivity.start(this, true);
        }
        finish();
    }

    /**
     * Returns true only for the no-network and service-unavailable kinds. The caller uses this to
     * choose a connectivity message; it shows nothing itself.
     */
    protected boolean handleNetworkError(ResponseHelper.NetError error) {
        final int kind = error.getKind();
        return ResponseHelper.NetError.KIND_NO_NETWORK == kind || ResponseHelper.NetError.KIND_UNAVAILABLE == kind;
    }

    private class UserListener implements RequestListener<UserEntity> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            final ResponseHelper.NetError e = ResponseHelper.handleSpiceException(ex, SplashActivity.this);
            if (handleNetworkError(e)) {
                if (ResponseHelper.NetError.KIND_UNAVAILABLE == e.getKind()) {
                    showDelayedSnack(getString(R.string.service_unavailable), 0L);
                } else {
                    showDelayedSnack(getString(R.string.no_network_error), 0L);
                }
            } else {
                if (ResponseHelper.NetError.KIND_UNAUTHORIZED == e.getKind()) {
                    // Both the token and the user are cleared before navigating, so the next
                    // launch sees the user as not authorized and skips the user request.
                    getStorage().setAccessTokenEntity(null);
                    getStorage().setUserEntity(null);
                    navigateToRoot(null);
                } else {
                    // Any other error shows the server's message, or an empty snackbar when there
                    // is none.
                    showDelayedSnack(Strs.nullToEmpty(e.getMessage()), 0L);
                }
            }
        }

        @Override
        public void onRequestSuccess(final UserEntity entity) {
            getStorage().setUserEntity(entity);
            final Context ctx = getApplicationContext();
            final SpiceManager manager = getSpiceManager();
            // Both callbacks navigate with the same entity, so a failed registration never blocks
            // entry.
            GcmRegisterHelper.tryRegister(ctx, manager, new GcmRegisterHelper.OnGcmRegisterListener() {
                @Override
                public void onGcmRegisterSuccess(String registrationId) {
                    navigateToRoot(entity);
                }

                @Override
                public void onGcmRegisterFailure(SpiceException ex) {
                    navigateToRoot(entity);
                }
            });
        }
    }

}
