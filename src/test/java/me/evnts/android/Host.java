package me.evnts.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import me.evnts.android.activity.RootActivity;
import me.evnts.android.entity.AccessTokenEntity;
import me.evnts.android.entity.PurchaseEntity;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.entity.receipt.AssistTransferEntity;
import me.evnts.android.net.request.get.VerifyTransferRequest;
import me.evnts.android.net.request.post.AccessTokenRequest;
import me.evnts.android.net.request.post.CreateTransferRequest;
import me.evnts.android.net.request.post.SendAssistForm;
import me.evnts.android.service.MintPaySpiceService;
import me.evnts.android.service.ReceiptDownloadService;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.util.Cryptos;
import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does on a device: the backend stand-in on loopback and the RoboSpice
 * service bound for every SpiceManager. Used by the tests and by {@link AppStart}.
 */
public final class Host {
    private static BackendServer sServer;

    private Host() {
    }

    public static synchronized BackendServer backend() {
        if (sServer == null) {
            try {
                sServer = BackendServer.start(BackendServer.DEFAULT_PORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /** Stops the backend; the next {@link #backend()} or {@link #prepare()} starts a fresh one. */
    public static synchronized void stopBackend() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Starts the backend if needed and binds MintPaySpiceService for the screens to come. */
    public static Application prepare() {
        backend();
        forgetStorage();
        // a download service an earlier test left running outlives it too; while it exists nothing downloads
        ReflectionHelpers.setStaticField(ReceiptDownloadService.class, "sInstance", null);
        // the ORMLite helper, which OpenHelperManager keeps in a static field, outlives it too
        OpenHelperManager.setHelper(null);
        // the device plays the app's sounds (assets) with its media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        try { // Glide too: its loads still pending from there would never end (their looper is gone)
            final Method glide = Glide.class.getDeclaredMethod("tearDown");
            glide.setAccessible(true);
            glide.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final Application app = RuntimeEnvironment.getApplication();
        final MintPaySpiceService service = Robolectric.setupService(MintPaySpiceService.class);
        final Intent intent = new Intent(app, MintPaySpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MintPaySpiceService.class), service.onBind(intent));
        return app;
    }

    /** Drops the process-wide storage singleton, as a new process would (it outlives an earlier test's application). */
    public static void forgetStorage() {
        try {
            final Field instance = MemoryStorage.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in with the app's own request (the MD5 hex of the password, as the app sends it) and stores the token. */
    public static AccessTokenEntity signIn(String email, String password) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AccessTokenEntity token = new AccessTokenRequest(app, email, Cryptos.md5HexString(password))
                .loadDataFromNetwork();
        MemoryStorage.getInstance(app).setAccessTokenEntity(token);
        return token;
    }

    /** The view with this id once the screen shows it (fragment transactions run on the looper). */
    public static <T extends View> T view(Activity activity, int id) {
        await(() -> activity.findViewById(id) != null, 5000);
        return activity.findViewById(id);
    }

    /** Waits until the screen shows this text (a bar, a label), up to 15 s. */
    public static boolean shows(Activity activity, String text) {
        return await(() -> AppStart.texts(activity).contains(text), 15000);
    }

    /**
     * Buys a listed price as the signed-in user with the app's own requests (create the transfer,
     * post the gateway form, verify), the gateway stand-in set to paid for this order only.
     * The answer holds the new receipt's id.
     */
    public static ReceiptTransferEntity buy(long productId, long priceId) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final PurchaseEntity purchase = new PurchaseEntity();
        purchase.setProductId(productId);
        purchase.setPriceId(priceId);
        final AssistTransferEntity transfer = new CreateTransferRequest(app, purchase).loadDataFromNetwork();
        BackendServer.setGatewayPaid(true);
        try {
            new SendAssistForm(app, transfer, null).loadDataFromNetwork();
            return new VerifyTransferRequest(app, transfer.getTransfer().getInnerNumber()).loadDataFromNetwork();
        } finally {
            BackendServer.setGatewayPaid(false);
        }
    }

    /** Taps the drawer row with this title, as a user does. */
    public static void drawer(RootActivity root, String title) {
        final ListView list = (ListView) root.findViewById(R.id.drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            final TextView text = (TextView) row.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                list.performItemClick(row, i, i);
                await(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Runs the main looper in real time until the condition holds; false when the deadline passes. */
    public static boolean await(BooleanSupplier condition, long millis) {
        final long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Pulls a list down, as a finger does: the swipe layout calls its refresh listener. */
    public static void pull(SwipeRefreshLayout swipe) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** Pulls a list that stays empty, then pulls it with no server; true when both spinners stopped. */
    public static boolean pullsEmptyThenWithoutServerStop(SwipeRefreshLayout swipe) {
        pull(swipe); // still none
        if (!await(() -> !swipe.isRefreshing(), 10000)) {
            return false;
        }
        stopBackend(); // no server
        pull(swipe);
        return await(() -> !swipe.isRefreshing(), 10000);
    }
}
