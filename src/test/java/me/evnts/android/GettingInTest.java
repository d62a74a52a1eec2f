/*
 * Drives the app's entry screens end to end under Robolectric against the test backend that Host
 * controls. It covers the splash start with a stale token, with the server down or no network,
 * e-mail sign-in and its field checks, registration with a captcha and the user agreement,
 * Facebook and VK sign-in through the browser return, the web view console hook, password recovery
 * and opening the licence. Each test begins with Host.prepare() and the storage from
 * MemoryStorage.getInstance, and stopping the backend after each test discards server-side
 * changes. Screens are opened through AppStart.launch and inspected with Host.view, Host.shows and
 * Host.await, which polls a condition up to a timeout.
 */
package me.evnts.android;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.ConsoleMessage;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.evnts.android.activity.AuthActivity;
import me.evnts.android.activity.RootActivity;
import me.evnts.android.activity.SplashActivity;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.fragment.AuthChallengeFragment;
import me.evnts.android.net.SocialChromeWebViewClient;
import me.evnts.android.net.request.delete.DeleteAccessTokenRequest;
import me.evnts.android.net.request.get.UserRequest;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.Storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign in, register, social sign-in, password recovery, licence. */
@RunWith(RobolectricTestRunner.class)
public class GettingInTest {

    private Application mApp;
    /**
     * Taken from MemoryStorage.getInstance after prepare; the tests read from it the session the
     * screens save.
     */
    private Storage mStorage;

    @Before
    public void setUp() {
        mApp = Host.prepare();
        mStorage = MemoryStorage.getInstance(mApp);
    }

    @After
    public void tearDown() {
        Host.stopBackend(); // accounts made or changed here don't reach the next test
    }

    @Test
    public void aTokenTheServerNoLongerKnowsIsClearedAndTheAppAsksToSignIn() throws Exception {
        // Signing in and loading the user stores a complete session; deleting the access token on
        // the server then leaves the stored token unknown there.
        Host.signIn("user@example.com", "user1234");
        mStorage.setUserEntity(new UserRequest(mApp).loadDataFromNetwork());
        new DeleteAccessTokenRequest(mApp).loadDataFromNetwork();

        // The launch starts at SplashActivity but must land on AuthActivity, and both stored
        // entities must have been cleared on the way.
        final Activity screen = AppStart.launch(SplashActivity.class, new Intent());
        assertEquals(AuthActivity.class, screen.getClass());
        assertNull(mStorage.getAccessTokenEntity());
        assertNull(mStorage.getUserEntity());
    }

    @Test
    public void withTheServerDownOrNoNetworkTheStartShowsABarWhoseOkClosesTheApp() throws Exception {
        // With a session stored and the backend stopped, the start ends in the server error bar
        // instead of a screen change.
        Host.signIn("user@example.com", "user1234");
        Host.stopBackend();

        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Host.shows(splash, mApp.getString(R.string.server_error)));
        assertFalse(splash.isFinishing());
        // The bar's action closes the splash without starting any other screen.
        Host.view(splash, android.support.design.R.id.snackbar_action).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Dropping the active network makes the same start show the no-network text instead, so
        // the two failures are told apart.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Activity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Host.shows(offline, mApp.getString(R.string.no_network_error)));
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        // With no session the launch ends on the auth screen, and the login button switches it to
        // the sign-in form.
        final Activity auth = AppStart.launch(SplashActivity.class, new Intent());
        Host.view(auth, R.id.login).performClick();
        Host.<EditText>view(auth, R.id.email).setText("user@example.com");
        Host.<EditText>view(auth, R.id.password).setText("user1234");
        Host.view(auth, R.id.action).performClick();

        // Sign-in runs asynchronously, so the test polls for up to 15 seconds until the activity
        // finishes.
        assertTrue(Host.await(auth::isFinishing, 15000));
        assertEquals(RootActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(mStorage.getAccessTokenEntity());
        assertEquals("user@example.com", mStorage.getUserEntity().getEmail());
        // The instance-id token for the app's GCM sender id must be registered on the backend for
        // the signed-in user, which shows that sign-in also reports the push token.
        final String notifyToken = InstanceID.getInstance(mApp).getToken(mApp.getString(R.string.mp_gcm_sender_id), "GCM", null);
        assertEquals("user@example.com", Host.backend().notifyTokenUser(notifyToken));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        final Activity auth = AppStart.launch(SplashActivity.class, new Intent());
        Host.view(auth, R.id.login).performClick();
        Host.<EditText>view(auth, R.id.email).setText("user@example.com");
        Host.<EditText>view(auth, R.id.password).setText("wrong");
        Host.view(auth, R.id.action).performClick();

        // The text shown comes from the server's error body, not from a local string.
        assertTrue(Host.shows(auth, "Wrong e-mail or password"));
        assertNull(mStorage.getAccessTokenEntity());
    }

    @Test
    public void theFieldsAreCheckedBeforeSigningIn() {
        final Activity auth = AppStart.launch(SplashActivity.class, new Intent());
        Host.view(auth, R.id.login).performClick();
        final EditText email = Host.view(auth, R.id.email);
        final EditText password = Host.view(auth, R.id.password);
        final String invalid = mApp.getString(R.string.invalid_data_error);

        // Three cases in order: an empty e-mail, an e-mail whose domain has no dot, then an empty
        // password; each time the error must land on the field at fault.
        password.setText("user1234");
        Host.view(auth, R.id.action).performClick();
        assertEquals(invalid, String.valueOf(email.getError()));

        email.setText("user@example");
        // Each error is cleared by hand before the retry so that a stale error cannot make the
        // next assertion pass.
        email.setError(null);
        Host.view(auth, R.id.action).performClick();
        assertEquals(invalid, String.valueOf(email.getError()));

        email.setText("user@example.com");
        email.setError(null);
        password.setText("");
        Host.view(auth, R.id.action).performClick();
        assertNull(email.getError());
        assertEquals(invalid, String.valueOf(password.getError()));
        // Invalid input must not lead to sign-in, so the activity is still open after a one-second
        // wait.
        assertFalse(Host.await(auth::isFinishing, 1000));
    }

    @Test
    public void registerWithCaptchaAndTheUserAgreement() throws Exception {
        final Activity auth = AppStart.launch(SplashActivity.class, new Intent());
        openCaptcha(auth, "new@example.com");
        // Refresh must load a different captcha, which the test detects by the uuid changing.
        final String first = challengeUuid(auth);
        Host.view(auth, R.id.refresh).performClick();
        assertTrue(Host.await(() -> !first.equals(challengeUuid(auth)), 10000));

        // The backend gives the answer for the captcha's uuid, so the test can type the right
        // text.
        Host.<EditText>view(auth, R.id.challenge_answer).setText(Host.backend().challengeAnswer(challengeUuid(auth)));
        Host.view(auth, R.id.register).performClick();
        // Registering first shows the licence dialog; its message must include the legal notice
        // title, and its positive button goes on with registration.
        final AlertDialog agreement = dialog(auth, "LICENSE_DIALOG");
        final TextView notice = agreement.findViewById(android.R.id.message);
        assertTrue(notice.getText().toString().contains(mApp.getString(R.string.legal_notice_title)));
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.await(auth::isFinishing, 15000));
        assertEquals(RootActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertEquals("new@example.com", mStorage.getUserEntity().getEmail());
        assertNotNull(mStorage.getAccessTokenEntity());
    }

    @Test
    public void aWrongCaptchaAnswerShowsTheServersMessage() {
        final Activity auth = AppStart.launch(SplashActivity.class, new Intent());
        openCaptcha(auth, "other@example.com");
        Host.<EditText>view(auth, R.id.challenge_answer).setText("wrong");
        Host.view(auth, R.id.register).performClick();
        // The agreement is accepted here, so the rejection can only come from the server's captcha
        // check.
        dialog(auth, "LICENSE_DIALOG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.shows(auth, "The text from the picture does not match"));
        assertNull(mStorage.getAccessTokenEntity());
    }

    @Test
    public void facebookAndVkOpenTheirSignInPagesAndTheirReturnIsRead() throws Exception {
        final Activity auth = AppStart.launch(SplashActivity.class, new Intent());
        Host.view(auth, R.id.login).performClick();
        // Each button starts an activity whose data is the provider's sign-in page; the asserted
        // host, response_type and redirect_uri show what the app sends to each provider.
        Host.view(auth, R.id.fb).performClick();
        final Uri fb = shadowOf(auth).getNextStartedActivity().getData();
        Host.view(auth, R.id.vk).performClick();
        final Intent vk = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vk.getAction());
        assertEquals("www.facebook.com", fb.getHost());
        assertEquals("oauth.vk.com", vk.getData().getHost());
        assertEquals("token", vk.getData().getQueryParameter("response_type"));
        assertEquals("https://auth.example/app/authenticate", fb.getQueryParameter("redirect_uri"));

        // The browser hands the return to the activity the manifest gives for it. A token that
        // Graph doesn't know runs into the code's own error bar and signs nobody in.
        final Activity unknown = providerReturn("https://auth.example/app/authenticate#access_token=abc123&expires_in=3600");
        assertTrue(Host.shows(unknown, mApp.getString(R.string.bad_request_error)));
        assertNull(mStorage.getAccessTokenEntity());

        // With an e-mail in the return it is read as VK: the VK API gives the id, the backend the session.
        final Activity backVk = providerReturn("https://auth.example/app/authenticate#access_token=vk1a2b3c4d5e&expires_in=0&user_id=5550123&email=olga.petrova@mail.example");
        assertTrue(Host.await(backVk::isFinishing, 15000));
        assertEquals(RootActivity.class.getName(), shadowOf(backVk).getNextStartedActivity().getComponent().getClassName());
        assertEquals("olga.petrova@mail.example", mStorage.getUserEntity().getEmail());
        final String vkSession = mStorage.getAccessTokenEntity().getToken();

        // Without an e-mail in the return, the token is one the test backend resolves to the
        // existing account, and a new session token replaces the one from the VK return.
        final Activity back = providerReturn("https://auth.example/app/authenticate#access_token=EAAB9xk2QwErTy&expires_in=0");
        assertTrue(Host.await(back::isFinishing, 15000));
        assertEquals(RootActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertEquals("user@example.com", mStorage.getUserEntity().getEmail());
        assertFalse(vkSession.equals(mStorage.getAccessTokenEntity().getToken()));

        // A return that carries only an error and no access token ends in the generic
        // undefined-error text.
        final Activity empty = providerReturn("https://auth.example/app/authenticate#error=access_denied");
        assertTrue(Host.shows(empty, mApp.getString(R.string.undefined_error)));
    }

    @Test
    public void aSignInPagesWarningIsNotTakenForItsResult() {
        // Records every callback in order, so the assertion also proves that nothing else was
        // reported.
        final List<String> heard = new ArrayList<>();
        final SocialChromeWebViewClient chrome = new SocialChromeWebViewClient(new SocialChromeWebViewClient.OnSocialLoginListener() {
            @Override
            public void onSocialLogin(AccessTokenEntity entity) {
                heard.add(entity.getToken());
            }

            @Override
            public void onSocialLoginError(String error) {
                heard.add("error: " + error);
            }
        });
        // A warning from the provider's page must be ignored; only the log message holding an
        // access_token counts as the result, so heard ends as just t1.
        chrome.onConsoleMessage(new ConsoleMessage("A cookie was rejected", "https://www.facebook.com/dialog/oauth", 1,
                ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("{\"access_token\":\"t1\"}", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(Collections.singletonList("t1"), heard);
    }

    /** The provider's return to the redirect_uri, opened in the activity the manifest resolves it to. */
    private Activity providerReturn(String uri) throws ClassNotFoundException {
        // The BROWSABLE category matches how a browser opens the redirect, so resolution finds the
        // activity the manifest declares for it rather than one the test names.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo target = mApp.getPackageManager().resolveActivity(intent, 0);
        assertNotNull(target);
        // The resolved class is built with the intent and taken through setup, so it reads the
        // return during its normal start.
        return Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void recoverAPasswordFromTheOverlayAndTheMenu() {
        final Activity auth = AppStart.launch(SplashActivity.class, new Intent());
        Host.view(auth, R.id.login).performClick();
        // System.out is teed into a buffer because the mail the backend sends out appears there;
        // the original stream is restored in finally even if the wait fails.
        final PrintStream out = System.out;
        final ByteArrayOutputStream mail = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new TeeOutputStream(out, mail), true));
        try {
            Host.view(auth, R.id.forgot_overlay).performClick();
            recover(auth, "user@example.com");
            assertTrue(Host.await(() -> mail.toString().contains("outbox: to user@example.com"), 10000));
        } finally {
            System.setOut(out);
        }

        // The same dialog opened from the menu; for an e-mail with no account, the server's
        // message is shown.
        assertTrue(shadowOf(auth).clickMenuItem(R.id.action_forgot));
        recover(auth, "nobody@example.com");
        assertTrue(Host.shows(auth, "No account uses this e-mail"));
    }

    @Test
    public void theLicenceOpensInAChosenBrowser() {
        final Activity auth = AppStart.launch(SplashActivity.class, new Intent());
        Host.view(auth, R.id.login).performClick();
        Host.view(auth, R.id.email);
        assertTrue(shadowOf(auth).clickMenuItem(R.id.action_license));

        // The licence link from R.string.Eula is wrapped in a chooser, so the user picks the
        // browser.
        final Intent chooser = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(mApp.getString(R.string.Eula)), view.getData());
    }

    /**
     * Fills the registration form with a fixed password and submits it, then waits until the
     * challenge fragment holds a captcha and checks that its image is shown as a bitmap.
     */
    private static void openCaptcha(Activity auth, String email) {
        Host.view(auth, R.id.register).performClick();
        Host.<EditText>view(auth, R.id.email).setText(email);
        Host.<EditText>view(auth, R.id.password).setText("secret12");
        Host.view(auth, R.id.action).performClick();
        final ImageView captcha = Host.view(auth, R.id.challenge);
        assertTrue(Host.await(() -> challengeUuid(auth) != null, 10000));
        assertTrue(captcha.getDrawable() instanceof BitmapDrawable);
    }

    /** The uuid of the captcha on the screen (what the user reads is the server's answer for it). */
    private static String challengeUuid(Activity auth) {
        try {
            // Reads the private mChallenge field of the fragment in R.id.content by reflection and
            // takes its uuid from Gson's JSON view of it. A null field means no captcha has loaded
            // yet, and a reflection failure is rethrown as an IllegalStateException.
            final Object fragment = ((AuthActivity) auth).getSupportFragmentManager().findFragmentById(R.id.content);
            final Field field = AuthChallengeFragment.class.getDeclaredField("mChallenge");
            field.setAccessible(true);
            final Object challenge = field.get(fragment);
            return challenge == null ? null : new Gson().toJsonTree(challenge).getAsJsonObject().get("uuid").getAsString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits up to five seconds for the fragment with the tag, then up to five more for its dialog
     * to show; the outcome of each wait is not checked here, so the callers' later steps decide.
     */
    private static AlertDialog dialog(Activity activity, String tag) {
        Host.await(() -> ((AuthActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        final DialogFragment fragment = (DialogFragment) ((AuthActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag);
        Host.await(() -> fragment.getDialog() != null && fragment.getDialog().isShowing(), 5000);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Types the e-mail into the recovery dialog, confirms it and waits up to five seconds for the
     * dialog to be dismissed before the caller checks the result.
     */
    private static void recover(Activity auth, String email) {
        final AlertDialog dialog = dialog(auth, "RECOVER_DIALOG");
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> ((AuthActivity) auth).getSupportFragmentManager().findFragmentByTag("RECOVER_DIALOG") == null, 5000);
    }
}
