/*
 * Drives the app's buying and payment-history flows under Robolectric as a signed-in user against
 * BackendServer. Each test opens an activity, waits for the fragment it expects in the activity's
 * main container, taps texts the way a user sees them, and checks the texts shown, the activities
 * and services started, and the backend's records. Activities opened through open are kept with
 * their controllers so reopen can later run them through a leave-and-return cycle. Services the
 * app starts are not run by Robolectric on their own, so the tests take their intents from the
 * application shadow and run them by hand. Conditions are polled through Host.await with a timeout
 * rather than checked once.
 */
package me.evnts.android;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bolts.Task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.evnts.android.activity.PaymentActivity;
import me.evnts.android.activity.RootActivity;
import me.evnts.android.activity.UserActivity;
import me.evnts.android.entity.PurchaseEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.entity.receipt.AssistTransferEntity;
import me.evnts.android.fragment.AssistWebViewFragment;
import me.evnts.android.fragment.HrcSpotFragment;
import me.evnts.android.fragment.ManualPriceFragment;
import me.evnts.android.fragment.PricesListFragment;
import me.evnts.android.fragment.ProductFragment;
import me.evnts.android.fragment.ScheduleListFragment;
import me.evnts.android.fragment.TransferFragment;
import me.evnts.android.fragment.TransfersListFragment;
import me.evnts.android.fragment.UserProfileFragment;
import me.evnts.android.fragment.WallFragment;
import me.evnts.android.net.request.get.PricesRequest;
import me.evnts.android.net.request.get.ProductRequest;
import me.evnts.android.net.request.get.ReceiptsRequest;
import me.evnts.android.net.request.get.TransferDetailsRequest;
import me.evnts.android.net.request.post.CreateTransferRequest;
import me.evnts.android.net.request.post.SendAssistForm;
import me.evnts.android.service.ReceiptDownloadService;
import me.evnts.android.service.TransfersService;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Uris;
import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying and my payments, signed in against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {

    /**
     * Each activity opened through open, mapped to the controller that built it. reopen looks
     * activities up here, so it works only for activities opened by this class, not for ones built
     * elsewhere such as by AppStart.launch.
     */
    private final Map<Activity, ActivityController<?>> mControllers = new HashMap<>();
    /**
     * The application returned by Host.prepare. It is the context for requests and intents, and
     * its shadow records the activities and services started from the application context.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Preparation comes before sign-in, so the stored session belongs to the freshly prepared
        // app and every test starts signed in.
        mApp = Host.prepare();
        Host.signIn("user@example.com", "user1234");
    }

    @After
    public void tearDown() {
        // The paid flag is set through a static method, so it outlives the test instance. Several
        // tests turn it on, and without this reset a later test would see its gateway payments as
        // already paid.
        BackendServer.setGatewayPaid(false);
    }

    /** Product, Purchase, a listed price, the transfer, the card page and its result. */
    @Test
    public void buyAtAListedPriceAndPayByCard() throws Exception {
        // Product 101 is one with two listed prices, as the count checked below shows.
        final PaymentActivity pay = purchase(101);
        final PricesListFragment prices = await(pay, PricesListFragment.class);
        final ListView list = (ListView) prices.getView().findViewById(R.id.prices_list);
        // Waits until both prices are in the adapter, so the row clicked below exists.
        assertTrue(Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
        assertTrue(AppStart.texts(pay).containsAll(Arrays.asList("Standard", "VIP")));
        list.performItemClick(list.getChildAt(1), 1, 1);   // "Standard", the cheaper one, is listed last

        // A listed price with no schedule leads straight to the card page rather than a time
        // screen.
        final AssistWebViewFragment web = await(pay, AssistWebViewFragment.class);
        final WebView webView = (WebView) web.getView().findViewById(R.id.web_view);
        final String page = shadowOf(webView).getLastLoadedUrl();
        // The card page's URL is the gateway result page, carrying the order number and the mobile
        // flag.
        assertTrue(page, page.contains("/thor/gateway/result.cfm?OrderNumber=") && page.contains("Mobile=true"));
        // Keeps only the uppercase-letters-and-digits run after OrderNumber=, so a URL ending in
        // OrderNumber=AB12&Mobile=true gives AB12. The transfer screen must later show this same
        // number.
        final String number = page.replaceAll(".*OrderNumber=([A-Z0-9]+).*", "$1");

        // the host's part: the WebView tells its client of the result page it navigates to
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page);
        // Done appears once the client has handled the result page, and it leads to the transfer's
        // screen.
        tap(pay.getWindow().getDecorView(), "Done");
        await(pay, TransferFragment.class);
        assertTrue(Host.await(() -> AppStart.texts(pay).contains("Pending"), 10000));
        assertTrue(AppStart.texts(pay).contains(number));

        // The result page made the app start TransfersService to check the transfer. Its intent is
        // kept so the same check can be run twice, before and after the gateway is paid.
        final Intent verify = startedService(TransfersService.class);
        // With the gateway still unpaid, the check leaves the transfer Pending. Reopening makes
        // the screen show the state it now reads.
        runService(verify);
        reopen(pay);
        assertTrue(Host.await(() -> AppStart.texts(pay).contains("Pending"), 10000));

        BackendServer.setGatewayPaid(true);
        // The same check, now with a paid gateway, moves the transfer to Completed and offers the
        // ticket.
        runService(verify);
        reopen(pay);
        assertTrue(Host.await(() -> AppStart.texts(pay).contains("Completed"), 10000));
        assertTrue(AppStart.texts(pay).contains("Download ticket"));
        // The completed transfer's details name a receipt, and the backend's receipts list, asked
        // for with the arguments 0 and 90, must hold a receipt with that id.
        final long receipt = new TransferDetailsRequest(mApp, number).loadDataFromNetwork().getReceiptId();
        assertTrue(Arrays.stream(new ReceiptsRequest(mApp, 0, 90).loadDataFromNetwork())
                .anyMatch(r -> r.getReceipt().getId() == receipt));
    }

    /** The day strip and the times of a scheduled product; the transfer carries the chosen time. */
    @Test
    public void bookATimeSlot() {
        // Product 103 has one price that is tied to a schedule.
        final PaymentActivity pay = purchase(103);
        final PricesListFragment prices = await(pay, PricesListFragment.class);
        final ListView list = (ListView) prices.getView().findViewById(R.id.prices_list);
        assertTrue(Host.await(() -> list.getChildCount() == 1, 10000));
        assertTrue(AppStart.texts(pay).containsAll(Arrays.asList("One hour", "Today")));
        list.performItemClick(list.getChildAt(0), 0, 0);

        final ScheduleListFragment schedule = await(pay, ScheduleListFragment.class);
        final RecyclerView days = (RecyclerView) schedule.getView().findViewById(R.id.calendar_list_view_list);
        final RecyclerView times = (RecyclerView) schedule.getView().findViewById(R.id.schedule_recycler);
        // Both lists must have laid out more than one row before rows can be clicked or counted.
        assertTrue(Host.await(() -> days.getChildCount() > 1 && times.getChildCount() > 1, 5000));
        // Sixteen days in the strip and five times for today, as the backend's schedule for this
        // product gives them.
        assertEquals(16, days.getAdapter().getItemCount());
        assertEquals(5, times.getAdapter().getItemCount());
        // Keeps today's adapter so the wait below can tell when the time list is rebuilt for the
        // newly chosen day. Layout must also be done, or tapping 12:00 could hit the old rows.
        final RecyclerView.Adapter<?> today = times.getAdapter();
        days.getChildAt(1).performClick();                       // tomorrow
        assertTrue(Host.await(() -> times.getAdapter() != today && !times.isLayoutRequested(), 5000));
        tap(times, "12:00");
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The same day plus 12:00 as the transfer screen writes it. Locale.US keeps the digits and
        // format independent of the machine's default locale.
        final String slot = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()) + " 12:00";

        await(pay, AssistWebViewFragment.class);                 // the transfer pays by itself
        // Closing the card page from the menu, without a result page, still returns to the
        // transfer.
        shadowOf(pay).clickMenuItem(R.id.action_close);
        await(pay, TransferFragment.class);
        // The transfer records the slot picked in the strip and the time list.
        assertTrue(Host.await(() -> AppStart.texts(pay).contains(slot), 10000));
    }

    /** A free amount on the keypad, with its upper limit; the transfer is of that amount in BYR. */
    @Test
    public void payAFreeAmountOnTheKeypad() {
        // Product 104 takes a free amount, so its payment screen opens on the keypad rather than a
        // price list.
        final PaymentActivity pay = purchase(104);
        final ManualPriceFragment keypad = await(pay, ManualPriceFragment.class);
        final View keys = keypad.getView();
        // Cash is hidden for an ordinary product; only the taxi test below expects it.
        assertEquals(View.GONE, keys.findViewById(R.id.cash_action).getVisibility());
        for (int i = 0; i < 9; i++) {
            keys.findViewById(R.id.nine).performClick();         // the ninth 9 would reach the limit
        }
        // Nine presses yet seven nines are shown, so presses that would pass the limit leave the
        // amount unchanged.
        assertTrue(AppStart.texts(pay).contains("9,999,999 rub."));
        keys.findViewById(R.id.remove).performClick();
        keys.findViewById(R.id.one).performClick();
        keys.findViewById(R.id.two).performClick();
        keys.findViewById(R.id.five).performClick();
        keys.findViewById(R.id.zero_zero).performClick();
        // After remove, the keys 1, 2, 5 and 00 give 12,500, so remove leaves none of the nines in
        // the amount.
        assertTrue(AppStart.texts(pay).contains("12,500 rub."));
        keys.findViewById(R.id.pay_action).performClick();

        await(pay, AssistWebViewFragment.class);
        shadowOf(pay).clickMenuItem(R.id.action_close);
        await(pay, TransferFragment.class);
        // Product 104's transfers carry the Charity donation title.
        assertTrue(Host.await(() -> AppStart.texts(pay).containsAll(Arrays.asList("Pending", "Charity donation")), 10000));
        // The full text list is the failure message, so a mismatch shows what the screen held
        // instead.
        assertTrue(AppStart.texts(pay).toString(), AppStart.texts(pay).contains("12,500 BYR"));
    }

    /** A free amount for a taxi ride: the keypad offers Cash, which marks the local order paid in part and closes. */
    @Test
    public void payATaxiRideInCash() throws Exception {
        final LocalTaxiOrderEntity order = new LocalTaxiOrderEntity();
        order.setTaxiPlate("1234 AB-7");
        order.setDestination("Nemiga, 5");
        order.setLocalStatus(LocalTaxiOrderEntity.LOCAL_STATUS_PENDING);
        order.setCreatedAt(new Date());
        final LocalTaxiOrderDaoWrapper orders = LocalTaxiOrderDaoWrapperImpl.newInstance(mApp);
        // Waits for the save to finish so the order is stored before it is tapped and before it is
        // fetched by id at the end.
        orders.saveAsync(order).waitForCompletion();

        final RootActivity root = open(RootActivity.class, new Intent(mApp, RootActivity.class));
        root.onTaxiOrderClick(order);                                // the tap in the taxi orders list
        // The taxi order's tap leads to a product screen, whose Purchase opens the payment screen
        // as for any product.
        final PaymentActivity pay = purchase(root);
        final ManualPriceFragment keypad = await(pay, ManualPriceFragment.class);
        final View cash = keypad.getView().findViewById(R.id.cash_action);
        // For a taxi ride the keypad offers Cash, unlike the ordinary product in the keypad test
        // above.
        assertEquals(View.VISIBLE, cash.getVisibility());
        cash.performClick();
        // Cash finishes the payment screen without going to the card page.
        assertTrue(Host.await(pay::isFinishing, 5000));
        final Task<LocalTaxiOrderEntity> stored = orders.fetchAsync(order.getId());
        stored.waitForCompletion();
        // The stored order is read again by id; paying in cash leaves it partially completed.
        assertEquals(LocalTaxiOrderEntity.LOCAL_STATUS_PARTIALLY_COMPLETED, stored.getResult().getLocalStatus());
    }

    /** The wall tile, its notice, the charge of the configured product, and the refund after the result page. */
    @Test
    public void linkABankCard() throws Exception {
        final RootActivity root = open(RootActivity.class, new Intent(mApp, RootActivity.class));
        final WallFragment wall = await(root, WallFragment.class);
        // The Bank card tile is found only inside the wall's card view, and tap climbs to the part
        // of it that takes the click.
        tap(wall.getView().findViewById(R.id.credit_card), "Bank card");
        final AlertDialog notice = dialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the notice is what starts the payment screen.
        final PaymentActivity pay = (PaymentActivity) next(root);

        final AssistWebViewFragment web = await(pay, AssistWebViewFragment.class);
        final WebView webView = (WebView) web.getView().findViewById(R.id.web_view);
        final String page = shadowOf(webView).getLastLoadedUrl();
        // As in the listed-price test, the last loaded page is handed to the WebView's client as
        // the page it navigates to.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page);
        tap(pay.getWindow().getDecorView(), "Done");
        await(pay, TransferFragment.class);
        // Linking a card is a transfer of 1,000 BYR titled Bank card link.
        assertTrue(Host.await(() -> AppStart.texts(pay).containsAll(Arrays.asList("Pending", "Bank card link", "1,000 BYR")), 10000));

        final Intent refund = startedService(TransfersService.class);
        // Once the gateway reports the link charge as paid, the check run next refunds it rather
        // than completing it.
        BackendServer.setGatewayPaid(true);                           // the card was charged
        runService(refund);
        reopen(pay);
        assertTrue(Host.await(() -> AppStart.texts(pay).contains("Refunded"), 10000));
    }

    /** The scanned bill's screen (total, lines, invoice) and a transfer of its total. */
    @Test
    public void payAPartnerBill() {
        // The bill link is parsed and started from the application context, so the started
        // activity is read from the application's shadow.
        RootActivity.startViewHrcQuery(mApp, Uris.parseHrcQuery("https://payments.example/hrc/spot/CAFE42/product/107"));
        final RootActivity root = (RootActivity) next(mApp);
        final HrcSpotFragment bill = await(root, HrcSpotFragment.class);
        // The bill's total and the 2 it shows must both be on screen before the invoice is opened.
        assertTrue(Host.await(() -> AppStart.texts(root).containsAll(Arrays.asList("145,000 BYR", "2")), 10000));
        bill.getView().findViewById(R.id.invoice).performClick();
        final AlertDialog invoice = dialog();
        final ListView lines = invoice.getListView();
        // The invoice dialog lists one line per item; 60,000 plus 85,000 makes the 145,000 total
        // shown on the bill.
        assertEquals("2xEspresso - 60,000 BYR", lines.getAdapter().getItem(0));
        assertEquals("Cheesecake - 85,000 BYR", lines.getAdapter().getItem(1));
        // The negative button dismisses the invoice so the bill's Purchase can be pressed.
        invoice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        bill.getView().findViewById(R.id.purchase).performClick();
        final PaymentActivity pay = (PaymentActivity) next(root);
        await(pay, AssistWebViewFragment.class);
        shadowOf(pay).clickMenuItem(R.id.action_close);
        await(pay, TransferFragment.class);
        // The transfer is made for the bill's total.
        assertTrue(Host.await(() -> AppStart.texts(pay).containsAll(Arrays.asList("Pending", "145,000 BYR")), 10000));
    }

    /** A bill the backend doesn't know: its message, and neither Buy nor Invoice acts. */
    @Test
    public void anUnknownBillCannotBePaid() {
        RootActivity.startViewHrcQuery(mApp, Uris.parseHrcQuery("https://payments.example/hrc/spot/NOBILL9/product/107"));
        final RootActivity root = (RootActivity) next(mApp);
        final HrcSpotFragment bill = await(root, HrcSpotFragment.class);
        // The backend has no bill under this code, so the screen shows its message instead of a
        // total.
        assertTrue(Host.shows(root, "This bill is not known"));
        bill.getView().findViewById(R.id.invoice).performClick();
        bill.getView().findViewById(R.id.purchase).performClick();
        // A condition that never holds, so the call spends its whole 300 ms, giving the taps time
        // to act before checking that they did nothing.
        Host.await(() -> false, 300);
        // Neither a payment screen was started nor a dialog shown by the two taps.
        assertNull(shadowOf(root).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** No prices: an ended product keeps Purchase off; a payment screen opened anyway lists nothing and says so. */
    @Test
    public void aProductWithoutPricesCannotBeBought() {
        // Product 102 has no prices left, as the checks below show.
        final RootActivity root = product(102);
        final ProductFragment product = await(root, ProductFragment.class);
        // its organizer, asked for once the product has loaded (while the first launch's drawer
        // shows, the action bar has the app's title, not the product's)
        assertTrue(Host.await(() -> AppStart.texts(root).contains("Evening Events"), 10000));
        final View button = product.getView().findViewById(R.id.purchase);
        // Purchase stays disabled and the price is hidden rather than removed from the layout.
        assertFalse(button.isEnabled());
        assertEquals(View.INVISIBLE, product.getView().findViewById(R.id.price).getVisibility());

        PaymentActivity.start(root, 102, "The Seagull", false);         // as Purchase would
        // A payment screen opened for this product anyway loads an empty price list.
        final PaymentActivity pay = (PaymentActivity) next(root);
        final PricesListFragment prices = await(pay, PricesListFragment.class);
        assertTrue(Host.await(() -> AppStart.texts(pay).contains("Something went wrong"), 10000));
        // The error text replaces the list, which holds no rows.
        assertEquals(0, ((ListView) prices.getView().findViewById(R.id.prices_list)).getCount());
    }

    /** A payment screen handed the whole product, which has no schedule: the chosen price goes to the card page. */
    @Test
    public void aWholeProductWithoutScheduleIsPaidAtOnce() throws Exception {
        final RootActivity root = product(101);
        // The whole product, fetched from the backend, is handed to the payment screen instead of
        // only its id.
        PaymentActivity.start(root, new ProductRequest(mApp, 101).loadDataFromNetwork());
        final PaymentActivity pay = (PaymentActivity) next(root);
        final ListView list = (ListView) await(pay, PricesListFragment.class).getView().findViewById(R.id.prices_list);
        assertTrue(Host.await(() -> list.getChildCount() == 2, 10000));
        // The second row is the cheaper price here too, and with no schedule it goes straight to
        // the card page.
        list.performItemClick(list.getChildAt(1), 1, 1);
        await(pay, AssistWebViewFragment.class);
    }

    /** A price tied to a schedule layout its product no longer has: the time screen opens with no days. */
    @Test
    public void aPriceOfAGoneScheduleListsNoDays() {
        // Product 108's only price refers to a schedule layout the product no longer has.
        final PaymentActivity pay = purchase(108);
        final ListView list = (ListView) await(pay, PricesListFragment.class).getView().findViewById(R.id.prices_list);
        assertTrue(Host.await(() -> list.getChildCount() == 1, 10000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        final ScheduleListFragment schedule = await(pay, ScheduleListFragment.class);
        // The day strip gets an adapter with no days, and with no day chosen the time list gets no
        // adapter at all.
        assertEquals(0, ((RecyclerView) schedule.getView().findViewById(R.id.calendar_list_view_list)).getAdapter().getItemCount());
        assertNull(((RecyclerView) schedule.getView().findViewById(R.id.schedule_recycler)).getAdapter());
    }

    /** A price list handed its prices loads their product, so a scheduled price shows its first free day. */
    @Test
    public void passedPricesShowTheirFirstFreeDay() throws Exception {
        final RootActivity root = product(101);
        // The price list is given product 103's prices directly while the screen shows product
        // 101, so the day it shows must come from loading 103's own schedule.
        root.replaceFragmentSimple(R.id.content, PricesListFragment.newInstance(new PricesRequest(mApp, 103).loadDataFromNetwork()));
        final ListView list = (ListView) await(root, PricesListFragment.class).getView().findViewById(R.id.prices_list);
        assertTrue(Host.await(() -> list.getChildCount() == 1, 10000));
        // Today is shown as the first free day next to the price name.
        assertTrue(AppStart.texts(root).containsAll(Arrays.asList("One hour", "Today")));
    }

    /** A failed transfer request: the keypad lets 0 through, the backend refuses it, and the reason is shown. */
    @Test
    public void aRefusedTransferShowsTheReason() {
        final PaymentActivity pay = purchase(104);
        final ManualPriceFragment keypad = await(pay, ManualPriceFragment.class);
        // Pay with no digits entered sends an amount of 0.
        keypad.getView().findViewById(R.id.pay_action).performClick();
        assertTrue(Host.await(() -> AppStart.texts(pay).contains("Enter an amount greater than zero"), 10000));
        // The refusal is shown on the keypad itself, which stays the resumed fragment.
        assertTrue(keypad.isResumed());
    }

    /** My payments, newest first, a page of 20 and the next one on scrolling; a row opens the payment. */
    @Test
    public void reviewMyPayments() throws Exception {
        for (int i = 0; i < 21; i++) {
            seedTransfer(false);
        }
        // Twenty-one older transfers, then the newest last, make 22 in all, one page of 20 and two
        // more.
        final String newest = seedTransfer(false);
        final RecyclerView list = transfers(open(UserActivity.class, new Intent(mApp, UserActivity.class)));
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolling to the last row of the first page makes the list load the next page.
        list.scrollToPosition(19);
        assertTrue(Host.await(() -> list.getAdapter().getItemCount() > 20, 10000));
        // The newest transfer is the top row, so the list is scrolled back before tapping it.
        list.scrollToPosition(0);
        tap(list, newest);
        final Activity user = (Activity) list.getContext();
        await(user, TransferFragment.class);
        // The opened transfer shows its number, its state and the 5,000 BYR every seeded transfer
        // has.
        assertTrue(Host.await(() -> AppStart.texts(user).containsAll(Arrays.asList(newest, "Pending", "5,000 BYR")), 10000));
    }

    /** A payment tapped as a pull-to-refresh replaces the list is let go; the list stays. */
    @Test
    public void aPaymentTappedAsTheListRefreshesIsLetGo() throws Exception {
        seedTransfer(false);
        final UserActivity user = open(UserActivity.class, new Intent(mApp, UserActivity.class));
        final RecyclerView list = transfers(user);
        final RecyclerView.Adapter<?> old = list.getAdapter();
        // The row is taken from the old list before the refresh, so pressing it below acts on a
        // row the new adapter no longer holds.
        final View row = list.getChildAt(0);
        await(user, TransfersListFragment.class).onRefresh();
        assertTrue(Host.await(() -> list.getAdapter() != old, 10000));
        press(row);
        // The list fragment must still fill the container, meaning the old row's press opened
        // nothing.
        await(user, TransfersListFragment.class);
    }

    /** A pending payment: copy its number, check it, pay it again, decline it. */
    @Test
    public void handleAPendingPayment() throws Exception {
        final String number = seedTransfer(false);
        final Activity user = openTransfer(number);
        tap(user.getWindow().getDecorView(), number);
        // Tapping the number copies it as the clipboard's first item and confirms with a toast.
        assertEquals(number, ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Transfer number " + number + " copied", ShadowToast.getTextOfLatestToast());

        tap(user.getWindow().getDecorView(), "Check payment");         // the gateway has not been paid
        assertTrue(Host.await(() -> AppStart.texts(user).contains("Pending"), 10000));

        // Pay on a pending transfer loads the card page again for the same order number.
        tap(user.getWindow().getDecorView(), "Pay");
        final AssistWebViewFragment web = await(user, AssistWebViewFragment.class);
        final WebView webView = (WebView) web.getView().findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("result.cfm?OrderNumber=" + number));
        shadowOf(user).clickMenuItem(R.id.action_close);
        await(user, TransferFragment.class);

        assertTrue(Host.await(() -> AppStart.texts(user).contains("Pending"), 10000));
        // Declining from the menu changes the state, and the checks below find neither action
        // button once it is Declined.
        shadowOf(user).clickMenuItem(R.id.action_decline);
        assertTrue(Host.await(() -> AppStart.texts(user).contains("Declined"), 10000));
        assertNull(findText(user, "Pay"));
        assertNull(findText(user, "Check payment"));
    }

    /** A paid payment: checking completes it, its e-ticket downloads, and it is refunded. */
    @Test
    public void handleAPaidPayment() throws Exception {
        final String number = seedTransfer(true);
        // The transfer was posted to the gateway when seeded, and the gateway now reports it paid.
        BackendServer.setGatewayPaid(true);
        final Activity user = openTransfer(number);
        tap(user.getWindow().getDecorView(), "Check payment");
        assertTrue(Host.await(() -> AppStart.texts(user).containsAll(Arrays.asList("Completed", "Download ticket")), 10000));

        tap(user.getWindow().getDecorView(), "Download ticket");
        // Download ticket starts ReceiptDownloadService, which is built from the started intent
        // and given one start command with id 1.
        final ServiceController<ReceiptDownloadService> download =
                Robolectric.buildService(ReceiptDownloadService.class, startedService(ReceiptDownloadService.class))
                        .create().startCommand(0, 1);
        try {
            assertTrue(Host.await(() -> AppStart.texts(user).contains("Open ticket"), 10000));
        } finally {
            // The service is destroyed even when the assertion fails, so it does not outlive the
            // test.
            download.destroy();
        }

        shadowOf(user).clickMenuItem(R.id.action_refund);
        // Refund asks for confirmation first, and only the positive button sends it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> AppStart.texts(user).contains("Refunded"), 10000));
    }

    /** A second check of an order, asked for while the first one waits, runs after it. */
    @Test
    public void aSecondOrderCheckWhileTheFirstRuns() {
        // Two start commands for the same transfer check, with start ids 1 and 2, reach the
        // service before the first can finish.
        final ServiceController<TransfersService> controller = Robolectric.buildService(TransfersService.class,
                TransfersService.intentRefresh(mApp, "T-1")).create().startCommand(0, 1).startCommand(0, 2);
        // The last stopSelf carrying id 2 shows the second check ran and finished after the first;
        // the long timeout leaves room for both.
        assertTrue(Host.await(() -> shadowOf(controller.get()).getStopSelfId() == 2, 30000));
    }

    // helpers

    /** The host's part: a transfer of 5,000 BYR made for the user, optionally posted to the gateway. */
    private String seedTransfer(boolean toGateway) throws Exception {
        // Product 104 takes free amounts, so the transfer can be made for 5,000 BYR directly.
        final PurchaseEntity purchase = new PurchaseEntity();
        purchase.setProductId(104);
        purchase.setAmount(new BigDecimal(5000));
        purchase.setCurrency("BYR");
        final AssistTransferEntity transfer = new CreateTransferRequest(mApp, purchase).loadDataFromNetwork();
        if (toGateway) {
            // Posting the transfer's form to the gateway is what lets a paid gateway complete it
            // when checked.
            new SendAssistForm(mApp, transfer, null).loadDataFromNetwork();
        }
        // The inner number is the one the list and transfer screens show, so tests find rows by
        // it.
        return transfer.getTransfer().getInnerNumber();
    }

    /** The profile's Transfers row, and the list it opens once loaded. */
    private RecyclerView transfers(UserActivity user) {
        final UserProfileFragment profile = await(user, UserProfileFragment.class);
        // The Transfers row may not take clicks itself, so press descends to the part of it that
        // does.
        press(profile.getView().findViewById(R.id.transfers));
        final TransfersListFragment fragment = await(user, TransfersListFragment.class);
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
        // Waits until the list has an adapter and laid-out rows, so callers can tap or count them
        // at once.
        assertTrue(Host.await(() -> list.getAdapter() != null && list.getChildCount() > 0, 10000));
        return list;
    }

    /** My payments, then the newest one (the given number) opened from the list. */
    private Activity openTransfer(String number) {
        final UserActivity user = open(UserActivity.class, new Intent(mApp, UserActivity.class));
        // tap waits until a row with this number is visible, so the transfer must be on the loaded
        // page.
        tap(transfers(user), number);
        await(user, TransferFragment.class);
        assertTrue(Host.await(() -> AppStart.texts(user).containsAll(Arrays.asList(number, "Pending")), 10000));
        return user;
    }

    /** Presses a view the way a finger does: the first view in it that takes clicks. */
    private static void press(View view) {
        // A view with its own listener is clicked directly.
        if (view.hasOnClickListeners()) {
            view.performClick();
            return;
        }
        // A view without a listener must be a ViewGroup, or this cast fails.
        final android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            // Only the first child that is clickable or a group is pressed; later children are
            // never tried, even if that branch clicked nothing.
            if (child.hasOnClickListeners() || child instanceof android.view.ViewGroup) {
                press(child);
                return;
            }
        }
    }

    /** Opens the product screen, taps Purchase and returns the payment screen it starts. */
    private PaymentActivity purchase(long productId) {
        return purchase(product(productId));
    }

    /** The product screen, opened as a link to the product opens it. */
    private RootActivity product(long productId) {
        // The mode and id extras make RootActivity open on the product, as a link to it does.
        return open(RootActivity.class, new Intent(mApp, RootActivity.class)
                .putExtra(RootActivity.START_MODE_EXTRA, RootActivity.MODE_PRODUCT_ENTITY)
                .putExtra(RootActivity.ENTITY_EXTRA, productId));
    }

    /** Taps Purchase on the product screen shown and returns the payment screen it starts. */
    private PaymentActivity purchase(RootActivity root) {
        final ProductFragment product = await(root, ProductFragment.class);
        final View button = product.getView().findViewById(R.id.purchase);
        // Purchase gets enabled and its listener once the product has loaded, and clicking earlier
        // would do nothing.
        assertTrue(Host.await(() -> button.isEnabled() && button.hasOnClickListeners(), 10000));
        button.performClick();
        return (PaymentActivity) next(root);
    }

    /** The user leaves the screen and comes back to it. */
    private void reopen(Activity activity) {
        // Running the controller from resumed through pause, stop, restart and resume makes the
        // screen reload what it shows. Only activities registered by open can be reopened.
        mControllers.get(activity).pause().stop().restart().resume();
    }

    /** The screen the app started from there (an activity, or the application). */
    private Activity next(Object from) {
        // A one-slot array holds the intent because the lambda cannot assign a local. Each poll
        // consumes the next started activity from the shadow, so the one found is kept, not read
        // again.
        final Intent[] next = new Intent[1];
        assertTrue("a screen started", Host.await(() -> (next[0] = from instanceof Activity
                ? shadowOf((Activity) from).getNextStartedActivity() : shadowOf(mApp).getNextStartedActivity()) != null, 5000));
        final Intent intent = next[0];
        try {
            final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // Opening through open registers the new activity, so it can be reopened later.
            return open(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // The activity is the key, since reopen gets only the activity.
        mControllers.put(controller.get(), controller);
        return controller.get();
    }

    private static <T extends Fragment> T await(Activity activity, Class<T> type) {
        // UserActivity shows its fragments in its own container; every other activity here uses
        // the content container.
        final int container = activity instanceof UserActivity ? R.id.container : R.id.content;
        final FragmentManager fragments = ((AppCompatActivity) activity).getSupportFragmentManager();
        // The failure message names the expected fragment and lists the screen's texts. The
        // fragment must also have a view, since callers look inside it at once.
        assertTrue(type.getSimpleName() + " " + AppStart.texts(activity), Host.await(() -> type.isInstance(
                fragments.findFragmentById(container)) && fragments.findFragmentById(container).getView() != null, 10000));
        return type.cast(fragments.findFragmentById(container));
    }

    private static AlertDialog dialog() {
        // The dialog must be showing, not only created.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the text where the user sees it: the nearest view around it that takes clicks. */
    private static void tap(View root, String text) {
        // Fails, naming the text, if it is not visible within five seconds.
        assertTrue(text, Host.await(() -> findText(root, text) != null, 5000));
        View view = findText(root, text);
        // Climbs from the text view through its parents to the nearest one with a click listener,
        // the view a finger would hit.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static TextView findText(View view, String text) {
        // contentEquals needs the whole text to match, not a part of it. Only the view's own
        // visibility is checked, not that of its parents.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.getVisibility() == View.VISIBLE) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next service the app started of the given class. */
    private Intent startedService(Class<?> type) {
        Intent intent;
        do {
            // Each call takes the next started service off the shadow's queue. Intents for other
            // services are passed over and lost to later calls.
            intent = shadowOf(mApp).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        // Fails if no service of the class was started, naming the class.
        assertNotNull(type.getSimpleName() + " started", intent);
        return intent;
    }

    /** The host's part: runs a service the app started, until it stops itself. */
    private static void runService(Intent intent) {
        // The intent is always run as TransfersService, whatever class it names, so only that
        // service's intents belong here.
        final ServiceController<TransfersService> controller =
                Robolectric.buildService(TransfersService.class, intent).create().startCommand(0, 1);
        // Waits up to twenty seconds for the service to stop itself, its sign that the command's
        // work is done.
        assertTrue(Host.await(() -> shadowOf(controller.get()).isStoppedBySelf(), 20000));
    }
}
