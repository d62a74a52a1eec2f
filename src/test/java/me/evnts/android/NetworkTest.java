/*
 * Runs the app's request classes through a SpiceManager bound to MintPaySpiceService against the
 * backend that Host.prepare starts, then checks the parsed entities and the error kinds
 * ResponseHelper derives from failures. setUp prepares the host and starts a fresh manager for
 * each test, and tearDown stops it. Every request goes through run, which executes it with an
 * Outcome listener and drives the main looper through Host.await until the listener has recorded
 * either an answer or a failure.
 */
package me.evnts.android;

import android.app.Application;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.evnts.android.activity.SettingsActivity;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.product.PriceEntity;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.PricesRequest;
import me.evnts.android.net.request.get.ProductRequest;
import me.evnts.android.net.request.get.UserRequest;
import me.evnts.android.net.request.post.AccessTokenRequest;
import me.evnts.android.service.MintPaySpiceService;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.util.Cryptos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's request classes run through MintPaySpiceService against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Application mApp;
    private SpiceManager mManager;

    @Before
    public void setUp() {
        // Must come before the manager starts: prepare binds the service component that start
        // connects to, and drops the storage singleton so no token from an earlier test is still
        // stored.
        mApp = Host.prepare();
        mManager = new SpiceManager(MintPaySpiceService.class);
        mManager.start(mApp);
    }

    @After
    public void tearDown() {
        // Stops this test's manager; each test starts its own in setUp.
        mManager.shouldStop();
    }

    @Test
    public void signInThenTheUserWithTheStoredToken() {
        // The password goes as its MD5 hex, the same form Host.signIn sends.
        final AccessTokenEntity token = run(new AccessTokenRequest(mApp, "user@example.com",
                Cryptos.md5HexString("user1234"))).result;
        assertNotNull(token.getToken());
        // UserRequest needs the stored token: the next test shows that without one it fails as
        // unauthorized.
        MemoryStorage.getInstance(mApp).setAccessTokenEntity(token);
        assertEquals("user@example.com", run(new UserRequest(mApp)).result.getEmail());
    }

    @Test
    public void wrongPasswordAndMissingTokenGiveTheKindsTheAppShows() {
        // A created activity is handed to handleSpiceException, which turns the failure into a
        // kind and a message.
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).create().get();
        final SpiceException wrong = run(new AccessTokenRequest(mApp, "user@example.com",
                Cryptos.md5HexString("nope"))).failure;
        final ResponseHelper.NetError error = ResponseHelper.handleSpiceException(wrong, activity);
        assertEquals(ResponseHelper.NetError.KIND_LOCALIZED, error.getKind());
        assertTrue(error.getMessage().length() > 0);
        // no stored token: the logout path's kind
        final SpiceException anonymous = run(new UserRequest(mApp)).failure;
        assertEquals(ResponseHelper.NetError.KIND_UNAUTHORIZED,
                ResponseHelper.handleSpiceException(anonymous, activity).getKind());
    }

    @Test
    public void catalogueCallsParseIntoTheEntities() {
        // Product 101 is expected with exactly two prices, each pointing back to 101 and with a
        // positive amount.
        final ProductEntity product = run(new ProductRequest(mApp, 101)).result;
        assertEquals("Jazz Night", product.getTitle());
        final PriceEntity[] prices = run(new PricesRequest(mApp, 101)).result;
        assertEquals(2, prices.length);
        assertEquals(101, prices[0].getProductId());
        assertTrue(prices[0].getAmount().signum() > 0);
    }

    /**
     * RoboSpice delivers listener callbacks on the main thread, so Host.await idling the main
     * looper is what lets done become true; with no answer within 15 s the assertion fails,
     * otherwise exactly one of result and failure was set by the listener.
     */
    private <T> Outcome<T> run(SpiceRequest<T> request) {
        final Outcome<T> outcome = new Outcome<>();
        mManager.execute(request, outcome);
        assertTrue("no answer", Host.await(() -> outcome.done, 15000));
        return outcome;
    }

    /**
     * The fields are written in the callbacks and read after await, both on the test thread, so no
     * locking is needed.
     */
    private static class Outcome<T> implements RequestListener<T> {
        T result;
        SpiceException failure;
        boolean done;

        @Override
        public void onRequestFailure(SpiceException e) {
            failure = e;
            done = true;
        }

        @Override
        public void onRequestSuccess(T t) {
            result = t;
            done = true;
        }
    }
}
