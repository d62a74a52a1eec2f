package me.evnts.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import bolts.Task;

import com.google.android.gms.iid.InstanceID;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.evnts.android.activity.ReceiptActivity;
import me.evnts.android.activity.RootActivity;
import me.evnts.android.activity.SplashActivity;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.fragment.ProductFragment;
import me.evnts.android.net.request.receipt.GetMintRequest;
import me.evnts.android.service.GcmListenerService;
import me.evnts.android.service.InstanceIdListenerService;
import me.evnts.android.service.ReceiptDownloadService;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Files;

import org.apache.commons.io.IOUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receipts and e-tickets: purchases, download, open, my e-tickets, pushes. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {

    /**
     * The application from Host.prepare, used by the helpers for storage, files, started services
     * and notifications.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = Host.prepare();
        // Every test begins signed in as this user; a test that needs an empty list signs in again
        // as another.
        Host.signIn("user@example.com", "user1234");
    }

    @After
    public void tearDown() {
        // Downloaded files live on disk beyond the test, so each e-ticket directory is emptied
        // here and the next test's lists and file checks start from none.
        for (File dir : Files.getInstance(mApp).getEtkDirs()) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }

    @Test
    public void myPurchasesListRefreshesAndOpensATicket() throws Exception {
        // Bought before launch, so the list's first load already holds the receipt; its rows read
        // "Ticket #" plus the receipt id.
        final ReceiptTransferEntity first = Host.buy(101, 201);
        final RootActivity root = (RootActivity) AppStart.launch(SplashActivity.class, new Intent());

        Host.drawer(root, "Purchases");
        assertTrue(Host.await(() -> AppStart.texts(root).contains("Ticket #" + first.getReceiptId()), 10000));
        assertTrue(AppStart.texts(root).contains("Jazz Night"));

        // This second purchase comes after the list has loaded, so only the pull below can bring
        // it in; the wait also needs the spinner to have stopped.
        final ReceiptTransferEntity second = Host.buy(101, 202);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) content(root).getView().findViewById(R.id.content);
        Host.pull(swipe);
        assertTrue(Host.await(() -> AppStart.texts(root).contains("Ticket #" + second.getReceiptId())
                && !swipe.isRefreshing(), 10000));

        // The first row opens the product screen with "# " and the second receipt's id, which
        // shows that the newest receipt is listed first.
        tapFirst(root, R.id.grid);
        assertTrue(Host.await(() -> content(root) instanceof ProductFragment
                && AppStart.texts(root).contains("# " + second.getReceiptId()), 10000));
        assertEquals(View.VISIBLE, root.findViewById(R.id.download_container).getVisibility());
    }

    @Test
    public void pullingMyPurchasesAgainStopsTheSpinner() throws Exception {
        // A user with no purchases, so the list shows the empty text; the helper then pulls once
        // with the server up and once after stopping it.
        Host.signIn("checker@example.com", "check1234"); // nothing bought
        final RootActivity root = (RootActivity) AppStart.launch(SplashActivity.class, new Intent());
        Host.drawer(root, "Purchases");
        assertTrue(Host.shows(root, mApp.getString(R.string.no_receipts)));
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) content(root).getView().findViewById(R.id.content);
        assertTrue(Host.pullsEmptyThenWithoutServerStop(swipe));
    }

    @Test
    public void aTicketTappedAsTheListRefreshesIsLetGo() throws Exception {
        final ReceiptTransferEntity first = Host.buy(101, 201);
        final RootActivity root = (RootActivity) AppStart.launch(SplashActivity.class, new Intent());
        Host.drawer(root, "Purchases");
        assertTrue(Host.await(() -> AppStart.texts(root).contains("Ticket #" + first.getReceiptId()), 10000));

        final RecyclerView grid = (RecyclerView) content(root).getView().findViewById(R.id.grid);
        // The adapter and a row from before the refresh are kept; the refresh is detected by the
        // grid getting a new adapter.
        final RecyclerView.Adapter<?> old = grid.getAdapter();
        final View row = grid.getChildAt(0);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) content(root).getView().findViewById(R.id.content);
        Host.pull(swipe);
        assertTrue(Host.await(() -> grid.getAdapter() != old, 10000));
        // The kept row belongs to the replaced adapter, so tapping it must not open the product
        // screen; 300 ms of looper give a tap time to act.
        row.findViewById(R.id.container).performClick();
        Host.await(() -> false, 300);
        assertFalse(content(root) instanceof ProductFragment);
    }

    @Test
    public void downloadingATicketStoresTheFileAndNotifies() throws Exception {
        final long id = Host.buy(101, 201).getReceiptId();
        final RootActivity root = (RootActivity) AppStart.launch(SplashActivity.class, new Intent());
        Host.drawer(root, "Purchases");
        Host.await(() -> AppStart.texts(root).contains("Ticket #" + id), 10000);
        tapFirst(root, R.id.grid);
        final Button download = (Button) root.findViewById(R.id.download);
        assertTrue(Host.await(() -> download.isEnabled() && "Download".contentEquals(download.getText()), 10000));

        // ticket security on, auto-download off: the user picks the format, here PDF
        MemoryStorage.getInstance(mApp).setTicketAutoDownload(false);
        MemoryStorage.getInstance(mApp).setTicketSecurity(true);
        download.performClick();
        // The format dialog is waited for up to 2 s; its item at position 1 is the one that yields
        // the .pdf file expected below.
        Host.await(() -> ShadowDialog.getLatestDialog() != null, 2000);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        runDownloadService("receipt_" + id + ".pdf");
        final File dir = Files.getInstance(mApp).getEtkDir();
        // The file's first bytes, read as ASCII, must be the PDF header "%PDF".
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "receipt_" + id + ".pdf").toPath()),
                StandardCharsets.US_ASCII).startsWith("%PDF"));

        // With auto-download on, the same click goes straight to the .mint download, with no
        // format dialog.
        MemoryStorage.getInstance(mApp).setTicketAutoDownload(true);
        download.performClick();
        runDownloadService("receipt_" + id + ".mint");
        final File mint = new File(dir, "receipt_" + id + ".mint");
        assertTrue(mint.isFile());
        // The completion notification's tap intent must open ReceiptActivity on that very file.
        final Notification done = notification("Download complete", "receipt_" + id + ".mint has been downloaded");
        final Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(ReceiptActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(mint, tap.getSerializableExtra(ReceiptActivity.RECEIPT_FILE_EXTRA));

        // Once the file exists the button reads Open, and a click starts ReceiptActivity on the
        // file instead of downloading again.
        assertTrue(Host.await(() -> "Open".contentEquals(download.getText()), 10000));
        download.performClick();
        final Intent open = shadowOf(root).getNextStartedActivity();
        assertEquals(mint, open.getSerializableExtra(ReceiptActivity.RECEIPT_FILE_EXTRA));
    }

    @Test
    public void openingAnETicketChecksItsSignatureAndShowsCodeAndDetails() throws Exception {
        final long id = Host.buy(101, 201).getReceiptId();
        // Fetched with GetMintRequest directly, so no service or notification is involved.
        final File mint = downloadMint(id);
        // Opened as an ACTION_VIEW on a file URI, the way another app would hand it over.
        final ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(mint))).setup().get();
        assertTrue(Host.await(() -> AppStart.texts(activity).containsAll(Arrays.asList("Ticket", "Description")), 10000));
        final ImageView image = (ImageView) activity.findViewById(R.id.image);
        assertTrue(Host.await(() -> image.getDrawable() != null, 10000));
        // The first code drawn holds 36 characters of lowercase hex and dashes, the shape of a
        // UUID.
        final String uuid = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(uuid.matches("[0-9a-f-]{36}"));
        assertTrue(AppStart.texts(activity).containsAll(Arrays.asList("Jazz Night", "Anna Lee", "Nemiga St 5, Minsk")));
        shadowOf(activity).clickMenuItem(R.id.action_receipt_render);
        // The render action redraws the code with the product id and the receipt id, each
        // zero-padded to five digits: product 101 and receipt 42 give "0010100042"; decodes stays
        // false while the old code is still shown, so await keeps polling.
        assertTrue(Host.await(() -> decodes(image, String.format("%05d%05d", 101, id)), 10000));

        // a ticket whose content was changed after signing is refused
        rewriteTitle(mint, "Jazz Night", "Jazz Nighx");
        // rewriteTitle changed one character of receipt.json and kept the signature entries, so
        // the content no longer matches what was signed.
        final ReceiptActivity forged = Robolectric.buildActivity(ReceiptActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(mint))).setup().get();
        assertTrue(Host.await(() -> AppStart.texts(forged).contains("Could not open the ticket"), 10000));
    }

    @Test
    public void myETicketsListOpensSendsAndDeletes() throws Exception {
        final File mint = downloadMint(Host.buy(101, 201).getReceiptId());
        final RootActivity root = (RootActivity) AppStart.launch(SplashActivity.class, new Intent());
        Host.drawer(root, "My e-tickets");
        assertTrue(Host.await(() -> AppStart.texts(root).contains("Jazz Night"), 10000));

        tapFirst(root, R.id.list);
        // Robolectric only records the activity the row tap starts, so the test builds
        // ReceiptActivity itself from that recorded intent.
        final ReceiptActivity ticket = Robolectric.buildActivity(ReceiptActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        assertTrue(Host.await(() -> AppStart.texts(ticket).contains("Anna Lee"), 10000));

        final RecyclerView rows = (RecyclerView) root.findViewById(R.id.list);
        rowMenu(root, rows, "Send");
        // Send starts a chooser whose wrapped intent is an ACTION_SEND carrying the file's URI as
        // its stream.
        final Intent chooser = shadowOf(root).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(mint), send.getParcelableExtra(Intent.EXTRA_STREAM));

        rowMenu(root, rows, "Delete");
        // Delete must remove both the file and the row.
        assertTrue(Host.await(() -> !mint.exists() && rows.getAdapter().getItemCount() == 0, 10000));
    }

    @Test
    public void myETicketsDropATicketWhoseFileWentWhileAway() throws Exception {
        final File mint = downloadMint(Host.buy(101, 201).getReceiptId());
        final RootActivity root = (RootActivity) AppStart.launch(SplashActivity.class, new Intent());
        Host.drawer(root, "My e-tickets");
        assertTrue(Host.await(() -> AppStart.texts(root).contains("Jazz Night"), 10000));

        // The file is deleted between pause and resume, so resuming must drop the row whose file
        // is gone and show the empty text.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(root); // the user leaves
        assertTrue(mint.delete());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(root); // and comes back
        assertTrue(Host.shows(root, mApp.getString(R.string.no_downloaded_receipts)));
        assertFalse(AppStart.texts(root).contains("Jazz Night")); // no row left to tap
    }

    @Test
    public void aTransferPushDownloadsTheTicketAndCompletesTheTaxiOrder() throws Exception {
        // The order carries the receipt's inner number and local status 1; the push naming that
        // number must move the stored status to 4.
        final ReceiptTransferEntity transfer = Host.buy(101, 201);
        final LocalTaxiOrderDaoWrapper orders = LocalTaxiOrderDaoWrapperImpl.newInstance(mApp);
        final LocalTaxiOrderEntity order = new LocalTaxiOrderEntity();
        order.setDestination("Main St 1");
        order.setCreatedAt(new Date());
        order.setLocalStatus(1);
        order.setTransferNumber(transfer.getInnerNumber());
        // Waited for, so the order is stored before the push arrives.
        orders.saveAsync(order).waitForCompletion();

        final GcmListenerService gcm = Robolectric.buildService(GcmListenerService.class).create().get();
        // The push's title is posted as a notification under id 4369.
        gcm.onMessageReceived("sender", push(transfer.getReceiptId(), transfer.getInnerNumber()));
        assertEquals("Payment complete",
                shadowOf(notificationManager()).getNotification(4369).extras.getString(Notification.EXTRA_TITLE));
        runDownloadService("receipt_" + transfer.getReceiptId() + ".mint");
        assertTrue(new File(Files.getInstance(mApp).getEtkDir(), "receipt_" + transfer.getReceiptId() + ".mint").isFile());
        // Each poll fetches the order anew by its transfer number.
        assertTrue(Host.await(() -> status(orders, transfer.getInnerNumber()) == 4, 10000));

        // with auto-download off nothing is fetched
        MemoryStorage.getInstance(mApp).setTicketAutoDownload(false);
        // With auto-download off and no number, no download service instance may exist, and none
        // of the recorded started services may be the download service; the loop drains every
        // recorded start.
        gcm.onMessageReceived("sender", push(transfer.getReceiptId(), null));
        assertNull(ReceiptDownloadService.getInstance());
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null;
             started = shadowOf(mApp).getNextStartedService()) {
            assertFalse(ReceiptDownloadService.class.getName().equals(started.getComponent().getClassName()));
        }

        // a new token is registered with the server
        final String token = InstanceID.getInstance(mApp).getToken(null, null, null);
        Robolectric.buildService(InstanceIdListenerService.class).create().get().onTokenRefresh();
        final Object store = ReflectionHelpers.getField(Host.backend(), "mStore");
        final Map<String, Long> tokens = ReflectionHelpers.getField(store, "mNotifyTokens");
        assertTrue(Host.await(() -> {
            synchronized (store) {
                return tokens.containsKey(token);
            }
        }, 10000));
    }

    @Test
    public void aFailedDownloadNotifiesAndWritesNoFile() {
        final GcmListenerService gcm = Robolectric.buildService(GcmListenerService.class).create().get();
        // A receipt id this test never bought, so the download fails; the failure notification
        // must appear and no file may be left.
        gcm.onMessageReceived("sender", push(999999, null));
        runDownloadService("receipt_999999.mint");
        notification("Download failed", "Could not download receipt_999999.mint");
        assertFalse(new File(Files.getInstance(mApp).getEtkDir(), "receipt_999999.mint").exists());
    }

    /** Two downloads at once (two pushes close together) each end in their own notification. */
    @Test
    public void aSecondDownloadWhileTheFirstEndsIsReportedApart() throws Exception {
        final long first = Host.buy(101, 201).getReceiptId();
        final long second = Host.buy(101, 202).getReceiptId();
        final ServiceController<ReceiptDownloadService> service =
                Robolectric.buildService(ReceiptDownloadService.class).create();
        Host.await(() -> false, 500);
        // the first ticket is saved and its end waits on the main looper while the second starts
        service.get().onStartCommand(ReceiptDownloadService.intent(mApp, ReceiptDownloadService.MINT_TYPE,
                first, "receipt_" + first + ".mint", 1), 0, 1);
        final File saved = new File(Files.getInstance(mApp).getEtkDir(), "receipt_" + first + ".mint");
        // Waits up to 10 s (100 times 100 ms) for the first file, then 300 ms more before the
        // second download starts.
        for (int i = 0; i < 100 && !saved.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        // While the test holds the backend store's lock, the second download starts and the looper
        // runs 500 ms, letting the first download's end run on the main looper while the second is
        // still pending; the service must not have stopped itself yet.
        synchronized (ReflectionHelpers.getField(Host.backend(), "mStore")) {
            service.get().onStartCommand(ReceiptDownloadService.intent(mApp, ReceiptDownloadService.MINT_TYPE,
                    second, "receipt_" + second + ".mint", 2), 0, 2);
            Host.await(() -> false, 500);
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
        }
        // After the lock is released, both downloads end and the service stops itself; each
        // receipt must then have its own completion notification.
        assertTrue(Host.await(() -> shadowOf(service.get()).isStoppedBySelf(), 15000));
        service.destroy();
        Host.await(() -> false, 300);
        notification("Download complete", "receipt_" + first + ".mint has been downloaded");
        notification("Download complete", "receipt_" + second + ".mint has been downloaded");
    }

    // host's part and helpers

    private static Bundle push(long ticket, String number) {
        // A transfer-complete push as GcmListenerService receives it; a null number is stored as a
        // null "number" value.
        final Bundle bundle = new Bundle();
        bundle.putString("notify_type", "transfer_complete_v1");
        bundle.putString("gcm.notification.title", "Payment complete");
        bundle.putString("gcm.notification.body", "Your ticket is ready");
        bundle.putString("ticket", Long.toString(ticket));
        bundle.putString("number", number);
        return bundle;
    }

    /** Android's part: runs the download service the app started, until it stops itself. */
    private void runDownloadService(String name) {
        // Started services of other classes are skipped; the test fails if no download service was
        // started.
        Intent started = shadowOf(mApp).getNextStartedService();
        while (started != null && !ReceiptDownloadService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(started);
        final ServiceController<ReceiptDownloadService> service =
                Robolectric.buildService(ReceiptDownloadService.class, started).create();
        // called directly, so the looper doesn't run: a fast download would replace this notification
        service.get().onStartCommand(started, 0, 1);
        // The progress notification's text is the file's name.
        notification("Downloading ticket…", name);
        assertTrue(Host.await(() -> shadowOf(service.get()).isStoppedBySelf(), 15000));
        service.destroy();
        // 300 ms of looper after destroy let the final notification be posted before callers look
        // for it.
        Host.await(() -> false, 300);
    }

    private static int status(LocalTaxiOrderDaoWrapper orders, String number) {
        // Blocks on the Bolts task; an interruption becomes an assertion failure, and the order is
        // expected to exist.
        final Task<LocalTaxiOrderEntity> task = orders.fetchByTransferNumberAsync(number);
        try {
            task.waitForCompletion();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return task.getResult().getLocalStatus();
    }

    private File downloadMint(long id) throws Exception {
        // The file name comes from Files.receiptFileName, the one the app uses for the .mint type.
        return new GetMintRequest(mApp, id, Files.receiptFileName(id, Files.MINT_TYPE)).loadDataFromNetwork();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification shown with this title and text. */
    private Notification notification(String title, String text) {
        // Both title and text must match; the error names both when none does.
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))
                    && text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title + ": " + text);
    }

    /** Changes the receipt.json entry of a .mint file, keeping its signatures. */
    private static void rewriteTitle(File mint, String from, String to) throws Exception {
        // The whole archive is rebuilt in memory before the file is overwritten, since output and
        // input are the same file; entries keep their order and names only.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(mint));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Reads up to the end of the current entry, not the whole stream.
                byte[] bytes = IOUtils.toByteArray(in);
                if (entry.getName().equals("receipt.json")) {
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(bytes);
                zip.closeEntry();
            }
        }
        java.nio.file.Files.write(mint.toPath(), out.toByteArray());
    }

    /**
     * Any failure, such as no drawable yet, a drawable that is no bitmap or an unreadable code,
     * counts as false, so await can poll.
     */
    private static boolean decodes(ImageView image, String text) {
        try {
            return text.equals(decode(((BitmapDrawable) image.getDrawable()).getBitmap()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a code the app drew as a pure barcode: a camera's corner search takes, for about one
     * ticket in a hundred, a run of data modules for a corner.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are copied row by row with the bitmap's width as stride, the layout
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private static Fragment content(RootActivity root) {
        // The fragment in R.id.content is the screen the drawer last opened.
        return root.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the first row of the list in the current screen. */
    private static void tapFirst(RootActivity root, int listId) {
        final RecyclerView list = (RecyclerView) content(root).getView().findViewById(listId);
        // Waits up to 3 s for the first row to be laid out before tapping its container, then
        // gives the tap 300 ms of looper.
        Host.await(() -> list.findViewHolderForAdapterPosition(0) != null, 3000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        Host.await(() -> false, 300);
    }

    /** Opens the first row's menu and picks the item with this title. */
    private static void rowMenu(RootActivity root, RecyclerView rows, String title) {
        // The row menu opens as a new window; the last window the window manager added is taken as
        // the popup and searched for its ListView.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menu).performClick();
        Host.await(() -> false, 300);
        final List<View> windows = Shadow.<ShadowWindowManagerImpl>extract(root.getWindowManager()).getViews();
        final ListView popup = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            // The popup's adapter items are MenuItems, matched by title.
            if (title.contentEquals(((MenuItem) popup.getAdapter().getItem(i)).getTitle())) {
                popup.performItemClick(null, i, i);
                Host.await(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("no row menu item " + title);
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null when there is
     * none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
