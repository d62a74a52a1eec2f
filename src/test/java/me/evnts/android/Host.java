package me.evnts.android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import me.evnts.android.service.MintPaySpiceService;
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

    /** Starts the backend if needed and binds MintPaySpiceService for the screens to come. */
    public static Application prepare() {
        backend();
        final Application app = RuntimeEnvironment.getApplication();
        final MintPaySpiceService service = Robolectric.setupService(MintPaySpiceService.class);
        final Intent intent = new Intent(app, MintPaySpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MintPaySpiceService.class), service.onBind(intent));
        return app;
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
}
