/*
 * Drives sign-in and registration by moving the user through a chain of auth fragments, and also
 * handles the OAuth redirect that relaunches it with a token in the URI fragment. Every successful
 * path ends the same way: credentials go into Storage, requestInitialUser fetches the user,
 * UserListener saves it and attempts GCM registration, and navigateToRoot opens the root screen
 * and finishes this activity. Any failure goes through handleError, which restores the normal
 * state, shows the main fragment again and reports the error in a Snackbar.
 */
package me.evnts.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.View;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evnts.android.R;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.entity.RegisterExtUserEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.ext.vk.VkUserEntity;
import me.evnts.android.fragment.AuthChallengeFragment;
import me.evnts.android.fragment.AuthInputFragment;
import me.evnts.android.fragment.AuthMainFragment;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.ext.fb.GetFbUserRequest;
import me.evnts.android.net.request.ext.vk.GetVkUserRequest;
import me.evnts.android.net.request.get.UserRequest;
import me.evnts.android.net.request.post.AccessTokenRequest;
import me.evnts.android.net.request.post.ExtAccessTokenRequest;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.gcm.GcmRegisterHelper;

public class AuthActivity extends BaseActivity implements AuthInputFragment.OnAuthInputFragmentListener, AuthMainFragment.OnAuthMainFragmentListener, AuthChallengeFragment.OnAuthChallengeFragmentListener {

    /**
     * Path segment that marks an incoming intent URI as the OAuth redirect; both provider URLs
     * below redirect to it.
     */
    private static final String AUTH_URL_PATH = "/app/authenticate";
    /**
     * Opened in the browser by onAuthInputFragmentFbLogin; response_type=token makes the provider
     * return the access token in the redirect URI fragment, which onCreate parses.
     */
    private static final String FB_OAUTH_URL = "https://www.facebook.com/dialog/oauth?client_id=YOUR_FB_APP_ID&scope=email&redirect_uri=https://auth.example/app/authenticate&response_type=token";
    /**
     * VK counterpart, opened by onAuthInputFragmentVkLogin; display=touch requests the mobile
     * page.
     */
    private static final String VK_OAUTH_URL = "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&scope=email&redirect_uri=https://auth.example/app/authenticate&display=touch&response_type=token";

    /**
     * Captures the token up to the first character outside its class, so
     * "access_token=abc123&user_id=42" gives "abc123" as group 1.
     */
    private static final Pattern ACCESS_TOKEN_REGEX = Pattern.compile("access_token=([A-Z-a-z0-9]*)");
    private static final Pattern EMAIL_REGEX = Pattern.compile("email=(.*)?");
    private static final Pattern VK_ID_REGEX = Pattern.compile("user_id=([0-9]*)");

    /**
     * Also the anchor view for the error Snackbars in handleError.
     */
    @InjectView(R.id.content)
    @Content
    private View mContent;

    @InjectView(R.id.progress)
    @Progress
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_activity);

        Context ctx = getApplicationContext();
        Storage storage = getStorage();
        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Only a launch whose data URI path contains the redirect path is treated as an OAuth
        // callback; a normal launch goes straight to the main fragment.
        if (uri != null && Strs.nullToEmpty(uri.getPath()).contains(AUTH_URL_PATH)) {
            setState(States.PROGRESS);
            String fragment = Strs.nullToEmpty(uri.getFragment());

            Matcher atMatcher = ACCESS_TOKEN_REGEX.matcher(fragment);
            Matcher eMatcher = EMAIL_REGEX.matcher(fragment);

            String token = findOrNull(atMatcher, 1);
            String email = findOrNull(eMatcher, 1);

            // Without a token nothing can be exchanged; handleError(null) shows the generic error,
            // and the return skips the navigation below because handleError already shows the main
            // fragment.
            if (Strs.isNullOrEmpty(token)) {
                handleError(null);
                return;
            }

            if (Strs.isNullOrEmpty(email)) {
                subscribe(execute(new GetFbUserRequest(ctx, token)).subscribe(
                        profile -> {
                            RegisterExtUserEntity entity = new RegisterExtUserEntity(profile.getEmail(), profile.getId(), token, "fb");
                            // Exchanges the external token for this app's account; the returned
                            // user and token are saved before the initial user request starts.
                            subscribe(execute(new ExtAccessTokenRequest(ctx, entity)).subscribe(account -> {
                                        storage.setUserEntity(account.getUser());
                                        storage.setAccessTokenEntity(account.getToken());
                                        requestInitialUser();
                                    },
                                    this::handleError
                            ));
                        },
                        this::handleError
                ));
            } else {
                Matcher uMatcher = VK_ID_REGEX.matcher(fragment);
                String userId = findOrNull(uMatcher, 1);

                subscribe(execute(new GetVkUserRequest(ctx, userId)).subscribe(
                        wrapper -> {
                            // Takes the first user in the VK response array as the signed-in user.
                            VkUserEntity user = wrapper.getResponse()[0];
                            RegisterExtUserEntity entity = new RegisterExtUserEntity(email, user.getId(), token, "vk");
                            subscribe(execute(new ExtAccessTokenRequest(ctx, entity)).subscribe(account -> {
                                        storage.setUserEntity(account.getUser());
                                        storage.setAccessTokenEntity(account.getToken());
                                        requestInitialUser();
                                    },
                                    this::handleError
                            ));
                        },
                        this::handleError
                ));
            }
        }

        // Also runs right after the requests above are started, so the main fragment is loaded
        // while the OAuth exchange is still pending.
        navigateToMainFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item yields false without reaching the base class, so it is not handled
        // here; every other item goes to the base handler.
        return android.R.id.home != item.getItemId() && super.onOptionsItemSelected(item);
    }

    @Override
    public void onAuthMainFragmentLogin() {
        // Login and register open the same input fragment in different modes, with this activity
        // as its listener so its callbacks come back here.
        AuthInputFragment fragment = AuthInputFragment.newInstance(AuthInputFragment.MODE_LOGIN);
        fragment.setAuthInputFragmentListener(this);
        replaceFragmentSimple(R.id.content, fragment, true);
    }

    @Override
    public void onAuthMainFragmentRegister() {
        AuthInputFragment fragment = AuthInputFragment.newInstance(AuthInputFragment.MODE_REGISTER);
        fragment.setAuthInputFragmentListener(this);
        replaceFragmentSimple(R.id.content, fragment, true);
    }

    @Override
    public void onAuthInputFragmentRegister(String email, String pwd) {
        // Registration continues to the challenge step with the entered email and password; its
        // success arrives in onAuthChallengeRegisterSuccess.
        AuthChallengeFragment fragment = AuthChallengeFragment.newInstance(email, pwd);
        fragment.setAuthChallengeListener(this);
        replaceFragmentSimple(R.id.content, fragment, true);
    }

    @Override
    public void onAuthInputFragmentVkLogin() {
        Uri uri = Uri.parse(VK_OAUTH_URL);
        // This method does not wait for a result; onCreate handles the redirect when it arrives as
        // intent data.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onAuthInputFragmentFbLogin() {
        Uri uri = Uri.parse(FB_OAUTH_URL);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onAuthInputFragmentSuccess(AccessTokenEntity entity) {
        // Only the token is saved here; the user entity is stored later by UserListener.
        getStorage().setAccessTokenEntity(entity);
        requestInitialUser();
    }

    @Override
    public void onAuthChallengeRegisterSuccess(UserEntity entity, String password) {
        setState(States.PROGRESS);

        Context ctx = getApplicationContext();
        Storage storage = getStorage();

        String email = entity.getEmail();
        // A token is obtained by logging in with the registered email and the password passed
        // along from the challenge step.
        AccessTokenRequest request = new AccessTokenRequest(ctx, email, password);
        subscribe(execute(request).subscribe(
                token -> {
                    storage.setUserEntity(entity);
                    storage.setAccessTokenEntity(token);
                    requestInitialUser();
                },
                this::handleError
        ));
    }

    /**
     * Shared final step of every sign-in path; the listener-style execute routes the result to
     * UserListener.
     */
    protected void requestInitialUser() {
        setState(States.PROGRESS);
        execute(new UserRequest(getApplicationContext()), new UserListener());
    }

    protected void navigateToMainFragment() {
        AuthMainFragment fragment = new AuthMainFragment();
        fragment.setAuthMainFragmentListener(this);
        replaceFragmentSimple(R.id.content, fragment);
    }

    protected void navigateToRoot() {
        // finish removes this activity, so going back from the root screen does not return to
        // sign-in.
        RootActivity.start(this, true);
        finish();
    }

    /**
     * Returns the requested group of the first match, or null when there is no match or group
     * throws, for example when the index exceeds the group count; find advances the matcher, so
     * each matcher is used once.
     */
    protected String findOrNull(Matcher matcher, int group) {
        String s = null;
        try {
            if (matcher.find()) {
                s =matcher.group(group);
            }
        } catch (Exception e) {
        }

        return s;
    }

    protected void handleError(@Nullable Throwable ex) {
        setState(States.NORMAL);
        navigateToMainFragment();

        // SpiceExceptions are turned into a user message by ResponseHelper; anything else,
        // including the null passed for a missing token, shows the generic string.
        if (ex != null && ex instanceof SpiceException) {
            ResponseHelper.NetError err = ResponseHelper.handleSpiceException((SpiceException) ex, this);
            Snackbar.make(mContent, err.getMessage(), Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(mContent, R.string.undefined_error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the UserRequest result: failure goes to handleError, and success saves the user and
     * tries GCM registration.
     */
    private class UserListener implements RequestListener<UserEntity> {
        @Override
        public void onRequestFailure(SpiceException ex) {
            handleError(ex);
        }

        @Override
        public void onRequestSuccess(UserEntity user) {
            getStorage().setUserEntity(user);
            Context ctx = getApplicationContext();
            SpiceManager manager = getSpiceManager();
            // Both GCM outcomes lead to navigateToRoot, so a failed push registration only prints
            // its stack trace and never blocks sign-in.
            GcmRegisterHelper.tryRegister(ctx, manager, new GcmRegisterHelper.OnGcmRegisterListener() {
                @Override
                public void onGcmRegisterSuccess(String token) {
                    navigateToRoot();
                }

                @Override
                public void onGcmRegisterFailure(SpiceException ex) {
                    ex.printStackTrace();
                    navigateToRoot();
                }
            });
        }
    }
}
