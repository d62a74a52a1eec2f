package me.evnts.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.Arrays;

import me.evnts.android.activity.AuthActivity;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.HelpActivity;
import me.evnts.android.activity.RootActivity;
import me.evnts.android.activity.SettingsActivity;
import me.evnts.android.activity.SplashActivity;
import me.evnts.android.activity.UserActivity;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.entity.PurchaseEntity;
import me.evnts.android.entity.receipt.AssistTransferEntity;
import me.evnts.android.net.HttpException;
import me.evnts.android.net.request.get.UserRequest;
import me.evnts.android.net.request.post.CreateTransferRequest;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.Storage;
import me.evnts.android.activity.support.MobilePhoneActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Profile, password, sign out, settings, help, rating. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Application mApp;
    private Storage mStorage;
    private Activity mRoot;

    @Before
    public void setUp() throws Exception {
        mApp = Host.prepare();
        mStorage = MemoryStorage.getInstance(mApp);
        Host.signIn("user@example.com", "user1234");
        mRoot = AppStart.launch(SplashActivity.class, new Intent());
        assertEquals(RootActivity.class, mRoot.getClass());
    }

    @After
    public void tearDown() {
        Host.stopBackend(); // payments and passwords changed here don't reach the next test
    }

    @Test
    public void myProfileShowsTheUserAndLeadsToThePayments() throws Exception {
        final PurchaseEntity purchase = new PurchaseEntity();
        purchase.setProductId(101L);
        purchase.setPriceId(201L);
        final AssistTransferEntity pending = new CreateTransferRequest(mApp, purchase).loadDataFromNetwork();

        final Activity user = openProfile();
        assertTrue(Host.shows(user, "Anna Lee"));
        assertTrue(AppStart.texts(user).containsAll(Arrays.asList(
                "user@example.com", mApp.getString(R.string.role_user))));
        final TextView badge = Host.<View>view(user, R.id.transfers).findViewById(R.id.badge);
        assertTrue(Host.await(() -> "1".equals(badge.getText().toString()) && badge.isShown(), 10000));

        Host.view(user, R.id.transfers).findViewById(R.id.section_view_container).performClick();
        assertTrue(Host.shows(user, pending.getTransfer().getInnerNumber()));
    }

    @Test
    public void pullingThePaymentsAgainStopsTheSpinner() {
        final Activity user = openProfile();
        Host.view(user, R.id.transfers).findViewById(R.id.section_view_container).performClick();
        assertTrue(Host.shows(user, mApp.getString(R.string.no_transactions)));
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) Host.view(user, R.id.list).getParent();
        assertTrue(Host.pullsEmptyThenWithoutServerStop(swipe));
    }

    @Test
    public void changeThePassword() throws Exception {
        final Activity user = openProfile();
        Host.view(user, R.id.change_password).performClick();
        Host.<EditText>view(user, R.id.old_password).setText("user1234");
        Host.<EditText>view(user, R.id.new_password).setText("fresh5678");
        Host.view(user, R.id.change_password).performClick();

        assertTrue(Host.await(() -> user.findViewById(R.id.old_password) == null, 10000));
        assertTrue(Host.shows(user, "user@example.com"));
        assertNotNull(Host.signIn("user@example.com", "fresh5678"));
    }

    @Test
    public void aWrongOldPasswordAndEmptyFieldsAreRefused() {
        final Activity user = openProfile();
        Host.view(user, R.id.change_password).performClick();
        final EditText old = Host.view(user, R.id.old_password);
        final EditText renewed = Host.view(user, R.id.new_password);
        final String empty = mApp.getString(R.string.must_not_be_empty_error);

        renewed.setText("fresh5678");
        Host.view(user, R.id.change_password).performClick();
        assertEquals(empty, String.valueOf(old.getError()));

        old.setText("user1234");
        renewed.setText("");
        Host.view(user, R.id.change_password).performClick();
        assertEquals(empty, String.valueOf(renewed.getError()));

        old.setText("wrong");
        renewed.setText("fresh5678");
        Host.view(user, R.id.change_password).performClick();
        assertTrue(Host.shows(user, "The current password is wrong"));
    }

    @Test
    public void signOutReturnsToTheSignInScreen() throws Exception {
        final AccessTokenEntity token = mStorage.getAccessTokenEntity();
        final Activity user = openProfile();
        Host.view(user, R.id.logout).performClick();

        assertTrue(Host.await(user::isFinishing, 10000));
        final ShadowActivity.IntentForResult request = shadowOf(mRoot).getNextStartedActivityForResult();
        shadowOf(mRoot).receiveResult(request.intent, shadowOf(user).getResultCode(), null);
        assertNull(mStorage.getAccessTokenEntity());
        assertTrue(mRoot.isFinishing());
        final Activity screen = AppStart.launch(SplashActivity.class, shadowOf(mRoot).getNextStartedActivity());
        assertEquals(AuthActivity.class, screen.getClass());

        mStorage.setAccessTokenEntity(token);
        try {
            new UserRequest(mApp).loadDataFromNetwork();
            fail("the server still knows the token");
        } catch (HttpException e) {
            assertEquals(401, e.getResponse().code());
        }
    }

    @Test
    public void settingsChangeWhatTheAppReads() {
        mStorage.setUserMobilePhone("+375 29 123-45-67");
        Host.drawer((RootActivity) mRoot, mApp.getString(R.string.settings));
        final Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(mRoot).getNextStartedActivity()).setup().get();
        final ListView list = Host.view(settings, android.R.id.list);

        tapPreference(list, "scanner_sounds_key");
        tapPreference(list, "scanner_vibrate_key");
        tapPreference(list, "tickets_auto_download_key");
        tapPreference(list, "tickets_security_key");
        tapPreference(list, "taxi_notify_key");
        tapPreference(list, "taxi_search_not_payable_key");
        assertFalse(mStorage.isScannerSoundsOn());
        assertFalse(mStorage.isScannerVibrateOn());
        assertFalse(mStorage.isTicketAutoDownloadOn());
        assertTrue(mStorage.isTicketSecurityOn());
        assertFalse(mStorage.isTaxiNotify());
        assertFalse(mStorage.isTaxiSearchNotPayable());

        assertEquals("+375 29 123-45-67", String.valueOf(((Preference) list.getAdapter()
                .getItem(position(list, "user_mobile_phone_key"))).getSummary()));
        tapPreference(list, "user_mobile_phone_key");
        assertEquals(MobilePhoneActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpListsTheTopicsAndOpensAPage() throws Exception {
        Host.drawer((RootActivity) mRoot, mApp.getString(R.string.help));
        final Activity help = Robolectric.buildActivity(HelpActivity.class,
                shadowOf(mRoot).getNextStartedActivity()).setup().get();
        final ListView list = Host.view(help, R.id.list);
        final String[] titles = mApp.getResources().getStringArray(R.array.help_titles);
        final String asset = mApp.getResources().getStringArray(R.array.help_assets)[2];
        assertEquals(titles.length, list.getAdapter().getCount());
        assertTrue(Host.shows(help, titles[0]));

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        final WebView page = Host.view(help, R.id.web_view);
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
        try (InputStream in = mApp.getAssets().open(asset)) {
            assertTrue(in.read() >= 0);
        }
        assertEquals(titles[2], ((android.support.v7.app.AppCompatActivity) help).getSupportActionBar().getTitle());
    }

    @Test
    public void anOpenHelpPageOutlivesRecreation() {
        Host.drawer((RootActivity) mRoot, mApp.getString(R.string.help));
        final ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class,
                shadowOf(mRoot).getNextStartedActivity()).setup();
        final ListView list = Host.view(help.get(), R.id.list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        help.recreate();
        final WebView page = Host.view(help.get(), R.id.web_view);
        assertEquals("file:///android_asset/" + mApp.getResources().getStringArray(R.array.help_assets)[2],
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void rateTheAppOpensTheMarket() {
        Host.drawer((RootActivity) mRoot, mApp.getString(R.string.nav_rate_app));
        final Intent market = shadowOf(mRoot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=me.evnts.android"), market.getData());
    }

    /** The drawer's user row opens the profile (for a result, so sign-out can come back). */
    private Activity openProfile() {
        Host.drawer((RootActivity) mRoot, "user@example.com");
        final Intent intent = shadowOf(mRoot).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(BaseActivity.SINGLE_RESULT_CODE, shadowOf(mRoot).peekNextStartedActivityForResult().requestCode);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }


    private static void tapPreference(ListView list, String key) {
        final int pos = position(list, key);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        Host.await(() -> false, 200);
    }

    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
