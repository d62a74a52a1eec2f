/*
 * Drives the app's QR scanner under Robolectric, with the camera's frames supplied by the test.
 * frame() draws a QR code into a grey NV21 buffer, mInView holds the buffer the camera currently
 * sees, and scan() hands that buffer to whichever preview callback the app has registered while it
 * polls a condition. setUp clears the camera singleton and records every media player, so sound
 * and vibration can be checked. The door tests need a ticket bought first by the plain user and a
 * checker signed in afterwards. The rest exercise the decode thread, SimpleCamera's single-frame
 * listener, a remade surface and a camera that fails to open.
 */
package me.evnts.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.evnts.android.activity.RootActivity;
import me.evnts.android.activity.ScannerActivity;
import me.evnts.android.activity.SplashActivity;
import me.evnts.android.camera.DecodeThread;
import me.evnts.android.camera.NotAvailableException;
import me.evnts.android.camera.SimpleCamera;
import me.evnts.android.entity.receipt.ReceiptProductEntity;
import me.evnts.android.fragment.HrcSpotFragment;
import me.evnts.android.fragment.ProductFragment;
import me.evnts.android.net.request.get.ReceiptsRequest;
import me.evnts.android.storage.MemoryStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ticket scanner: check a ticket at the door, scan a product or partner code. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Preview size of every frame built here; frame() centres its code in it, and the decode test
     * passes the same size to DecodeThread.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private Application mApp;
    /** The NV21 frame the camera sees. */
    private byte[] mInView;
    /** Frames handed to the app so far. */
    private int mFrames;
    /**
     * Shadows of every MediaPlayer the app creates, in creation order, so the last one is the most
     * recent sound; filled by the create listener set in setUp.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = Host.prepare();
        // the device: a fresh process (no camera singleton yet), a back camera with a flash, a
        // vibrator, and a media player that plays the app's sounds
        ReflectionHelpers.setStaticField(SimpleCamera.class, "mInstance", null);
        // Both camera features are declared present; the door test toggles the torch on this
        // camera.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        // Every media source reports a 300 ms length and no preparation delay, so a sound can be
        // prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    @Test
    public void aCheckerScansTicketsAtTheDoor() throws Exception {
        // Bought before the checker signs in, because the purchase runs in the plain user's
        // session.
        final String uuid = boughtTicketUuid();
        Host.signIn("checker@example.com", "check1234");
        final RootActivity root = (RootActivity) AppStart.launch(SplashActivity.class, new Intent());

        // the wall tile and the events FAB open the scanner too
        root.findViewById(R.id.scanner).findViewById(R.id.section_view_container).performClick();
        // assertScannerStarted takes the started intent off the queue, so each entry point is
        // checked on its own and the drawer's intent is the next one left.
        assertScannerStarted(root);
        Host.drawer(root, "What's on");
        final View events = content(root).getView();
        // The events screen's scanner button is clicked only once its tabs have loaded, waiting at
        // most 10 s.
        assertTrue(Host.await(() -> ((TabLayout) events.findViewById(R.id.tabs)).getTabCount() > 0, 10000));
        events.findViewById(R.id.scanner).performClick();
        assertScannerStarted(root);
        Host.drawer(root, "Scanner");
        final Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        // The intent becomes a real ScannerActivity whose preview surface is then created, so its
        // camera can begin asking for frames.
        final ScannerActivity scanner = openScanner(intent).get();

        // nothing in view: the frame is decoded, no overlay, the next frame is asked for
        mInView = frame(null);
        // Three delivered frames show that after a frame with no code the scanner registers for
        // another one each time.
        assertTrue(scan(() -> mFrames >= 3, 10000));
        assertEquals(View.GONE, scanner.findViewById(R.id.overlay).getVisibility());

        mInView = frame(uuid);
        assertTrue(scan(() -> AppStart.texts(scanner).contains("Valid ticket"), 10000));
        assertTrue(AppStart.texts(scanner).containsAll(Arrays.asList("Jazz Night", "OK")));
        // A valid ticket both vibrates for 150 ms and starts the newest media player.
        assertEquals(150L, shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayers.get(mPlayers.size() - 1).getState());
        // the ticket stays in view: no further frame is asked for until the result is dismissed
        final int frames = mFrames;
        // A condition that never holds keeps offering frames for a full second; none is taken
        // because the scanner registers no callback while the result shows.
        scan(() -> false, 1000);
        assertEquals(frames, mFrames);
        assertTrue(AppStart.texts(scanner).contains("Valid ticket"));

        // OK resumes scanning; the same ticket again is already checked, without sound or vibration now
        MemoryStorage.getInstance(mApp).setScannerSoundsOn(false);
        MemoryStorage.getInstance(mApp).setScannerVibrateOn(false);
        // Clears the vibration time recorded so far, so the 0 below reflects only the second scan.
        ShadowVibrator.reset();
        // With sounds off no new MediaPlayer may appear, so the count is taken before the rescan.
        final int players = mPlayers.size();
        // Dismissing the result resumes scanning with the same ticket still in view, so the next
        // frame checks it a second time.
        scanner.findViewById(R.id.positive).performClick();
        assertTrue(scan(() -> AppStart.texts(scanner).contains("Already checked"), 10000));
        assertEquals(0L, shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(players, mPlayers.size());

        // the torch
        shadowOf(scanner).clickMenuItem(R.id.action_flash);
        // Each click of the flash item flips the camera parameters between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        shadowOf(scanner).clickMenuItem(R.id.action_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void aUserWhoMayNotCheckAndAnUnknownTicketAreRefused() throws Exception {
        final String uuid = boughtTicketUuid();
        // The plain user is still signed in from boughtTicketUuid, which is why this scan is
        // refused.
        final ScannerActivity scanner = openScanner(new Intent(mApp, ScannerActivity.class)).get();
        mInView = frame(uuid);
        assertTrue(scan(() -> AppStart.texts(scanner).contains("Not authorized"), 10000));

        Host.signIn("checker@example.com", "check1234");
        scanner.findViewById(R.id.positive).performClick();
        // A random uuid matches no ticket; the scanner reports it as a network error offering
        // Retry.
        mInView = frame(UUID.randomUUID().toString());
        assertTrue(scan(() -> AppStart.texts(scanner).containsAll(Arrays.asList("Network error", "Retry")), 10000));
        // Retry sends the check again (the server, held busy here, cannot answer it yet)
        synchronized (ReflectionHelpers.getField(Host.backend(), "mStore")) {
            // The assertion runs inside the block, so the checking state is seen before any reply
            // can come.
            scanner.findViewById(R.id.negative).performClick();
            assertTrue(scan(() -> AppStart.texts(scanner).contains("Checking…"), 2000));
        }
        // Once the block ends the retried check finishes, and the same error shows again.
        assertTrue(scan(() -> AppStart.texts(scanner).contains("Network error"), 10000));
    }

    @Test
    public void productAndPartnerCodesOpenTheirScreens() throws Exception {
        Host.signIn("user@example.com", "user1234");
        final ActivityController<ScannerActivity> scanner = openScanner(new Intent(mApp, ScannerActivity.class));
        mInView = frame("mint://product/101/public");
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it to build the product screen.
        assertTrue(scan(() -> shadowOf(scanner.get()).peekNextStartedActivity() != null, 10000));
        final RootActivity product = Robolectric.buildActivity(RootActivity.class,
                shadowOf(scanner.get()).getNextStartedActivity()).setup().get();
        // The product screen loads its data over the network, hence the 20 s wait for both the
        // fragment and its title.
        assertTrue(Host.await(() -> content(product) instanceof ProductFragment
                && AppStart.texts(product).contains("Evening Events"), 20000));

        // back at the scanner: a partner bill code
        scanner.pause().resume();
        mInView = frame("http://127.0.0.1:8089/thor/hrc/spot/CAFE42/product/107");
        assertTrue(scan(() -> shadowOf(scanner.get()).peekNextStartedActivity() != null, 10000));
        final RootActivity hrc = Robolectric.buildActivity(RootActivity.class,
                shadowOf(scanner.get()).getNextStartedActivity()).setup().get();
        assertTrue(Host.await(() -> content(hrc) instanceof HrcSpotFragment
                && AppStart.texts(hrc).contains("Cafe Central, table 4"), 20000));

        // any other text is not a ticket
        scanner.pause().resume();
        mInView = frame("hello");
        // Plain text is neither a ticket uuid nor a known link, so the scanner shows its
        // invalid-code result.
        assertTrue(scan(() -> AppStart.texts(scanner.get()).contains("Invalid code"), 10000));
    }

    @Test
    public void aFrameWithoutACodeHasOneOutcome() throws Exception {
        final List<Integer> outcomes = new ArrayList<>();
        // Messages from the decode thread land on the main looper, and each one's what is recorded
        // in order.
        final DecodeThread decoder = new DecodeThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                outcomes.add(msg.what);
            }
        });
        decoder.start();
        // The thread sets its handler only after it starts running, so decode is called once that
        // field is set, waiting at most 5 s.
        assertTrue(Host.await(() -> ReflectionHelpers.getField(decoder, "mHandler") != null, 5000));
        decoder.decode(frame(null), WIDTH, HEIGHT);
        // A full second of waiting gives any late second message time to arrive before the list
        // must hold exactly the one error.
        Host.await(() -> false, 1000);
        assertEquals(Collections.singletonList(DecodeThread.ERROR_MESSAGE), outcomes);
        decoder.quit();
    }

    @Test
    public void aSingleFrameLeavesTheContinuousFramesFlowing() throws Exception {
        final SurfaceView preview = new SurfaceView(mApp);
        // The preview view's holder is passed in so the camera can attach to its surface once
        // created() has fired.
        final SimpleCamera camera = SimpleCamera.getInstance(mApp, preview.getHolder());
        camera.open();
        created(shadowOf(preview).getFakeSurfaceHolder());
        // Slot 0 counts frames seen by the continuous listener, slot 1 those seen by the
        // single-frame listener.
        final int[] frames = new int[2];
        final SimpleCamera.OnPreviewFrameListener continuous = (data, w, h, c) -> frames[0]++;
        final SimpleCamera.OnSinglePreviewFrameListener single = (data, w, h, c) -> frames[1]++;
        camera.startPreview(continuous);
        camera.requestSingleFrame(single);
        // Two frames through the camera's preview callback: the continuous listener sees both, the
        // single one only the first.
        shadowOf(camera.getCamera()).invokePreviewCallback(frame(null));
        shadowOf(camera.getCamera()).invokePreviewCallback(frame(null));
        assertEquals(2, frames[0]);
        assertEquals(1, frames[1]);
    }

    @Test
    public void aRemadeSurfaceScansNothingWhileTheResultShows() throws Exception {
        final ScannerActivity scanner = openScanner(new Intent(mApp, ScannerActivity.class)).get();
        mInView = frame("hello");
        assertTrue(scan(() -> AppStart.texts(scanner).contains("Invalid code"), 10000));
        // the window system makes the preview surface anew, a product code now in view
        mInView = frame("mint://product/101/public");
        final ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) scanner.findViewById(R.id.preview)).getFakeSurfaceHolder();
        // Iterates a copy in case a callback adds or removes holder callbacks while the loop runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        created(holder);
        // Frames are offered for a second; had scanning restarted, the product code would have
        // started the product screen.
        scan(() -> false, 1000);
        assertNull(shadowOf(scanner).peekNextStartedActivity());
        assertTrue(AppStart.texts(scanner).contains("Invalid code"));
    }

    @Test
    public void aCameraThatFailsToOpenIsReleased() {
        // the preview's holder is gone by the time the camera opens
        final SimpleCamera camera = SimpleCamera.getInstance(mApp, null);
        try {
            // Either exception may come from a null holder; it is caught so the test reaches the
            // check that no Camera is left held.
            camera.open();
        } catch (IllegalStateException | NotAvailableException expected) {
        }
        assertNull(camera.getCamera());
    }

    // host's part and helpers

    /** A ticket of the plain user, bought with the app's requests; returns its uuid. */
    private String boughtTicketUuid() throws Exception {
        // This session stays active after the method returns, which the refusal test depends on.
        Host.signIn("user@example.com", "user1234");
        // The purchase gives the receipt id, which is then looked up among the user's receipts to
        // find its uuid.
        final long id = Host.buy(101, 201).getReceiptId();
        // Only the receipts this request returns are searched; a receipt not among them ends in
        // the AssertionError below.
        for (ReceiptProductEntity item : new ReceiptsRequest(mApp, 0, 100).loadDataFromNetwork()) {
            if (item.getReceipt().getId() == id) {
                return item.getReceipt().getUuid();
            }
        }
        throw new AssertionError("no receipt " + id);
    }

    private static Camera camera() {
        // Goes through the static singleton, so the Camera found is that of whichever SimpleCamera
        // the app created; the field must already be set when this runs.
        final SimpleCamera simple = ReflectionHelpers.getStaticField(SimpleCamera.class, "mInstance");
        return simple.getCamera();
    }

    /**
     * The camera's part: whenever the app asks for a preview frame, it gets the one in view (a
     * one-shot callback is used once). Runs until the condition holds or the time is up.
     */
    private boolean scan(java.util.function.BooleanSupplier condition, long millis) {
        return Host.await(() -> {
            final Camera camera = camera();
            // A frame is delivered only while a Camera exists, a frame is in view and the shadow
            // camera reports a running preview.
            if (camera != null && mInView != null && shadowOf(camera).isPreviewing()) {
                final Camera.PreviewCallback callback = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
                if (callback != null) {
                    // Cleared before the call, not after, so a callback the app registers from
                    // inside onPreviewFrame survives; each registration thus receives exactly one
                    // frame.
                    ReflectionHelpers.setField(shadowOf(camera), "previewCallback", null);
                    callback.onPreviewFrame(mInView, camera);
                    // Counts delivered frames; the door test reads it to see whether the app asked
                    // for more.
                    mFrames++;
                }
            }
            // Checked after delivery, so a result the frame produced can end the wait in the same
            // poll.
            return condition.getAsBoolean();
        }, millis);
    }

    /**
     * An NV21 preview frame showing a QR code of the text in its middle (blank for null). About one
     * text in a hundred draws, in the writer's choice of mask, a false finder pattern that the reader
     * takes for the code's corner; a held camera would see it at another angle, a still frame never
     * does, so such a code is drawn in the first mask that reads.
     */
    private static byte[] frame(String text) throws Exception {
        for (int mask = 0; ; mask++) {
            // NV21 holds a full-size luma plane followed by chroma at a quarter resolution each:
            // 640 × 480 × 3 / 2 = 460800 bytes, of which the first 307200 are luma.
            final byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
            // Chroma set to the neutral 128, so the image carries no colour.
            Arrays.fill(frame, (byte) 128);
            // Luma plane filled with a near-white level; code modules are drawn below at a
            // near-black level.
            Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 235);
            if (text == null) {
                return frame;
            }
            // The mask hint makes the writer use this mask instead of choosing one itself.
            final BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360,
                    Collections.singletonMap(EncodeHintType.QR_MASK_PATTERN, mask));
            // Centres the code: for a 360-wide matrix, left = (640 − 360) / 2 = 140 and top = (480
            // − 360) / 2 = 60.
            final int left = (WIDTH - code.getWidth()) / 2;
            final int top = (HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Only luma bytes are written: row top + y of the luma plane, column left
                        // + x.
                        frame[(top + y) * WIDTH + left + x] = 16;
                    }
                }
            }
            try {
                // The whole luma plane is decoded; the first mask that reads returns its frame.
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(frame, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT, false))));
                return frame;
            } catch (ReaderException e) {
                // After mask 7, the last of the eight QR masks, the reader's exception is rethrown
                // rather than looping on.
                if (mask == 7) {
                    throw e;
                }
            }
        }
    }

    /**
     * Builds, creates, starts and resumes the activity, then fires surfaceCreated on its preview
     * holder; the controller is returned so tests can pause and resume it.
     */
    private static ActivityController<ScannerActivity> openScanner(Intent intent) {
        final ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        // the window system creates the preview surface
        created(shadowOf((SurfaceView) scanner.get().findViewById(R.id.preview)).getFakeSurfaceHolder());
        return scanner;
    }

    private static void created(ShadowSurfaceView.FakeSurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Takes the next started intent off the queue, so consecutive calls check consecutive
     * launches.
     */
    private static void assertScannerStarted(RootActivity root) {
        assertEquals(ScannerActivity.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    private static Fragment content(RootActivity root) {
        return root.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
