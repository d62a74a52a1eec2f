/*
 * Checks, under Robolectric, the core rules the screens rely on: how request classes build their
 * URLs from annotations, how ResponseHelper.handleSpiceException maps each failure to a NetError
 * kind, that a stored session is read back by a fresh MemoryStorage instance, and that local taxi
 * orders save, count, update and list through the DAO wrapper. Each test starts from
 * Host.prepare(), whose Application is kept in mApp and passed to every request, storage and DAO.
 * done drives the async DAO calls to completion. status builds HTTP failures by wrapping an OkHttp
 * response in an HttpException inside a SpiceException.
 */
package me.evnts.android;

import android.app.Application;

import com.google.gson.Gson;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import bolts.Task;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.activity.SettingsActivity;
import me.evnts.android.annotations.request.BaseUrl;
import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.entity.ErrEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.net.HttpException;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.ResponseHelper.NetError;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.net.request.ext.taxi.ResolveAddressRequest;
import me.evnts.android.net.request.ext.vk.GetVkUserRequest;
import me.evnts.android.net.request.post.AccessTokenRequest;
import me.evnts.android.net.request.put.DeclineTransferRequest;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.Storage;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: request URLs, error kinds, stored session, the local order table. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Application from Host.prepare(), renewed before each test; the requests, the storage and the
     * DAO wrapper all take it.
     */
    private Application mApp;

    @Https @BaseUrl("http://pay.test") @UrlPath("/v2/x")
    static class SecuredElsewhere extends JsonGetRequest<Void> {
        SecuredElsewhere(Application app) {
            super(Void.class, app);
        }
    }

    @Before
    public void setUp() {
        mApp = Host.prepare();
    }

    @Test
    public void requestUrlsFollowTheirAnnotations() {
        // @Https leaves a base that contains "thor" as it is; the password grant goes in the body
        assertEquals("http://127.0.0.1:8089/thor/v2/oauth/access_token",
                new AccessTokenRequest(mApp, "a@b.c", "x").getUrl());
        // elsewhere it forces https; @BaseUrl replaces the resource base
        assertEquals("https://pay.test/v2/x", new SecuredElsewhere(mApp).getUrl());
        // Only the prefix is fixed here; the query that follows is not compared.
        assertTrue(new GetVkUserRequest(mApp, "7").getUrl().startsWith("https://api.vk.com/method/users.get?"));
        // path placeholders and encoded query values
        assertEquals("http://127.0.0.1:8089/thor/v2/transfer/receipt/number/N-1/decline",
                new DeclineTransferRequest(mApp, "N-1").getUrl());
        // The address holds non-ASCII letters and a space, so parsing the URL back with HttpUrl
        // and reading the decoded parameter shows that the value was encoded and survives the
        // round trip.
        final String url = new ResolveAddressRequest(mApp, "Немига 5").getUrl();
        assertEquals("Немига 5", HttpUrl.parse(url).queryParameter("address"));
    }

    @Test
    public void failuresMapToTheKindsTheScreensHandle() {
        // A created SettingsActivity serves as the BaseActivity that handleSpiceException needs;
        // the last assertion of this test shows that passing null instead changes the result.
        final BaseActivity activity = Robolectric.buildActivity(SettingsActivity.class).create().get();
        assertEquals(NetError.KIND_NO_NETWORK, kind(new NoNetworkException(), activity));
        assertEquals(NetError.KIND_CANCELLED, kind(new RequestCancelledException("c"), activity));
        // A NetworkException maps to the same kind as a 503 response, KIND_UNAVAILABLE.
        assertEquals(NetError.KIND_UNAVAILABLE,
                kind(new NetworkException("n", new IllegalStateException()), activity));
        // A SpiceException whose cause is none of the cases above and not an HttpException falls
        // to KIND_UNKNOWN.
        assertEquals(NetError.KIND_UNKNOWN, kind(new SpiceException("s", new java.io.IOException()), activity));
        // As asserted: 400 and 404 give KIND_HTTP, 401 gives KIND_UNAUTHORIZED, 403 gives
        // KIND_FORBIDDEN, 503 gives KIND_UNAVAILABLE, and an unlisted status such as 409 gives
        // KIND_UNKNOWN.
        assertEquals(NetError.KIND_HTTP, kind(status(400, null), activity));
        assertEquals(NetError.KIND_UNAUTHORIZED, kind(status(401, null), activity));
        assertEquals(NetError.KIND_FORBIDDEN, kind(status(403, null), activity));
        assertEquals(NetError.KIND_HTTP, kind(status(404, null), activity));
        assertEquals(NetError.KIND_UNAVAILABLE, kind(status(503, null), activity));
        assertEquals(NetError.KIND_UNKNOWN, kind(status(409, null), activity));
        // a server message wins over the status
        final NetError localized = ResponseHelper.handleSpiceException(status(401, "Bad password"), activity);
        // The same 401 that gave KIND_UNAUTHORIZED without a body now gives KIND_LOCALIZED, and
        // getMessage returns the ErrEntity text unchanged.
        assertEquals(NetError.KIND_LOCALIZED, localized.getKind());
        assertEquals("Bad password", localized.getMessage());
        // With a null activity even a 401 maps to KIND_UNKNOWN, so callers need a live activity to
        // get a specific kind.
        assertEquals(NetError.KIND_UNKNOWN, kind(status(401, null), null));
    }

    @Test
    public void sessionSurvivesANewStorageInstance() {
        final Gson gson = new Gson();
        Storage storage = MemoryStorage.getInstance(mApp);
        // Gson fills only the fields named in the JSON, so each entity carries just the token, or
        // the id, e-mail and role.
        storage.setAccessTokenEntity(gson.fromJson("{\"access_token\":\"t1\"}", AccessTokenEntity.class));
        storage.setUserEntity(gson.fromJson("{\"id\":5,\"email\":\"a@b.c\",\"role\":0}", UserEntity.class));
        // Dropping the cached instance makes the next getInstance build a new one, which must then
        // read the session back instead of finding it in memory.
        Host.forgetStorage();
        storage = MemoryStorage.getInstance(mApp);
        assertTrue(storage.isAuthorized());
        assertEquals("t1", storage.getAccessTokenEntity().getToken());
        assertEquals("a@b.c", storage.getUserEntity().getEmail());
        // Clearing the token alone turns isAuthorized false, even though the user entity is still
        // set.
        storage.setAccessTokenEntity(null);
        assertTrue(!MemoryStorage.getInstance(mApp).isAuthorized());
    }

    @Test
    public void localTaxiOrdersRoundTrip() throws Exception {
        // Every DAO call returns a bolts Task, and done waits for each one before the next call is
        // made.
        final LocalTaxiOrderDaoWrapper orders = LocalTaxiOrderDaoWrapperImpl.newInstance(mApp);
        final LocalTaxiOrderEntity order = new LocalTaxiOrderEntity();
        order.setDestination("Nemiga 5");
        // Status 1 counts as pending. After the update to 4 the pending count drops to 0 while
        // listAsync still returns the order, so the list does not filter on that status.
        order.setLocalStatus(1);
        order.setCreatedAt(new Date());
        order.setTransferNumber("T-42");
        order.setUserId(5);
        // saveAsync yields the number of rows written, which is 1 for a single new order.
        assertEquals(1, (int) done(orders.saveAsync(order)));
        // The user carries only id 5, the same value given to setUserId.
        final UserEntity user = new Gson().fromJson("{\"id\":5}", UserEntity.class);
        assertEquals(1L, (long) done(orders.countPendingAsync(user)));

        // The order is fetched back by transfer number to get the id the database assigned to it.
        final LocalTaxiOrderEntity stored = done(orders.fetchByTransferNumberAsync("T-42"));
        assertEquals("Nemiga 5", stored.getDestination());
        assertEquals(1, (int) done(orders.updateLocalStatusAsync(stored.getId(), 4)));
        assertEquals(4, done(orders.fetchAsync(stored.getId())).getLocalStatus());
        assertEquals(0L, (long) done(orders.countPendingAsync(user)));
        assertEquals(1, done(orders.listAsync(0, 10, user)).size());
    }

    /**
     * Blocks the test thread until the task completes. A faulted task rethrows its error as an
     * AssertionError so the test fails with the cause; otherwise the task's result is returned.
     */
    private static <T> T done(Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        if (task.isFaulted()) {
            throw new AssertionError(task.getError());
        }
        return task.getResult();
    }

    /**
     * Reduces a failure to the kind of the NetError it maps to.
     */
    private static int kind(SpiceException ex, BaseActivity activity) {
        return ResponseHelper.handleSpiceException(ex, activity).getKind();
    }

    /**
     * Builds a SpiceException the way a failed HTTP call would: a Response with the given status,
     * wrapped in an HttpException. The ErrEntity is parsed from JSON when a message is given and
     * is null otherwise; for example, status(401, "Bad password") carries error code 1 and that
     * message.
     */
    private static SpiceException status(int code, String message) {
        // OkHttp's Response.Builder refuses to build without a request and a protocol, so both are
        // set even though the tests never read them.
        final Response res = new Response.Builder().request(new Request.Builder().url("http://h.test/").build())
                .protocol(Protocol.HTTP_1_1).code(code).build();
        final ErrEntity error = message == null ? null
                : new Gson().fromJson("{\"code\":1,\"message\":\"" + message + "\"}", ErrEntity.class);
        return new SpiceException("http", new HttpException(null, res, error));
    }
}
