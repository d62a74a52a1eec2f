/*
 * Drives the app's taxi screens under Robolectric against the backend Host prepares: entering a
 * name and phone, finding the pickup from a location fix, nearby places or map predictions,
 * choosing car type and comment, ordering, accepting or rejecting the car found, and paying for a
 * stored ride. Location, permissions, alarms, notifications and dialogs are set and checked
 * through Robolectric shadows, rides are written straight to the local database through its DAO
 * wrapper, and Analytics hits are read from the app's tracker. openTaxi stores a name and phone so
 * the drawer opens the main taxi screen, and openTaxiAt adds a pickup chosen on the map. Most
 * waits go through Host.await; inRealTime is used where the app polls on delays.
 */
package me.evnts.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import bolts.Task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import me.evnts.android.activity.RootActivity;
import me.evnts.android.activity.SplashActivity;
import me.evnts.android.dialog.SimpleDialogFragment;
import me.evnts.android.dialog.TaxiCommentDialog;
import me.evnts.android.entity.NavItemEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.fragment.AssistWebViewFragment;
import me.evnts.android.fragment.MobilePhoneFragment;
import me.evnts.android.fragment.TaxiMainFragment;
import me.evnts.android.fragment.TaxiMapFragment;
import me.evnts.android.fragment.TaxiOrderFragment;
import me.evnts.android.fragment.TaxiSeagueFragment;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.Storage;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaxiTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Every test here runs as the plain user, signed in before any screen is launched.
        Host.signIn("user@example.com", "user1234");
    }

    /**
     * Without a stored name and phone the taxi item opens the intro pager; its phone page saves
     * the details and swaps in the main taxi screen.
     */
    @Test
    public void setUpTaxiThroughIntroAndPhone() {
        final RootActivity root = launchRoot();
        openDrawerItem(root, R.string.taxi);
        final TaxiSeagueFragment seague = (TaxiSeagueFragment) content(root);
        ((ViewPager) seague.getView().findViewById(R.id.pager)).setCurrentItem(3);
        // Lets the pager settle on the fourth page before the phone fragment is looked up among
        // its child fragments.
        Host.await(() -> false, 300);
        final MobilePhoneFragment phone = (MobilePhoneFragment) seague.getChildFragmentManager().getFragments()
                .stream().filter(f -> f instanceof MobilePhoneFragment).findFirst().get();
        final EditText mobile = phone.getView().findViewById(R.id.mobile);
        ((EditText) phone.getView().findViewById(R.id.name)).setText("Olga");
        // A number cut short: saving must set the error on the field and leave the screen as it
        // is.
        type(mobile, "8029123");
        phone.getView().findViewById(R.id.save).performClick();
        assertEquals(root.getString(R.string.taxi_mobile_error), mobile.getError().toString());
        // Appending the rest completes the number, which the field formats as it is typed.
        type(mobile, "4567");
        assertEquals("80 29 123-45-67", mobile.getText().toString());
        phone.getView().findViewById(R.id.save).performClick();
        assertTrue(content(root) instanceof TaxiMainFragment);
        // Storage keeps the number with the international prefix, not in the national form the
        // field shows.
        assertEquals("+375 29 123-45-67", storage().getUserMobilePhone());
        assertEquals("Olga", storage().getUserLocalName());
    }

    @Test
    public void phoneNumberFromSettings() {
        final RootActivity root = launchRoot();
        openDrawerItem(root, R.string.settings);
        final Activity settings = startNext(root);
        Host.await(() -> false, 300);
        final ListView prefs = settings.findViewById(android.R.id.list);
        // Clicks the row whose preference key matches; rows that are not Preference objects are
        // skipped.
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            final Object item = prefs.getAdapter().getItem(i);
            if (item instanceof Preference && "user_mobile_phone_key".equals(((Preference) item).getKey())) {
                prefs.performItemClick(null, i, i);
            }
        }
        final Activity phone = startNext(settings);
        Host.await(() -> false, 300);
        ((EditText) phone.findViewById(R.id.name)).setText("Olga");
        // Typed in international form, the field shows it in the same spaced form as the stored
        // value.
        type(phone.findViewById(R.id.mobile), "+375291234567");
        assertEquals("+375 29 123-45-67", ((EditText) phone.findViewById(R.id.mobile)).getText().toString());
        phone.findViewById(R.id.save).performClick();
        // Saving finishes this activity rather than opening another screen.
        assertTrue(phone.isFinishing());
        assertEquals("+375 29 123-45-67", storage().getUserMobilePhone());
    }

    /**
     * A fix resolves a pickup address, the nearby list offers the fix's coordinates, and choosing
     * one puts them into the comment; a fix far from any house cannot be placed.
     */
    @Test
    public void pickupFromOneFixAndNearbyPlaces() {
        grantLocation();
        providers(true);
        final RootActivity root = openTaxi();
        final TaxiMainFragment main = (TaxiMainFragment) content(root);
        final TextView notice = main.getView().findViewById(R.id.location_notice);
        assertEquals(root.getString(R.string.taxi_location_progress_title), notice.getText().toString());
        // the geocoder names the house nearest the fix, and the backend resolves the name
        shadowOf(locationManager()).simulateLocation(fix(53.9170, 27.5830));
        assertTrue(Host.await(() -> root.getString(R.string.taxi_location_main_title).equals(notice.getText().toString()), 10000));
        assertEquals("Независимости, 40/2", text(main, R.id.location_address));

        main.getView().findViewById(R.id.search_nearby_action).performClick();
        final RecyclerView nearby = main.getView().findViewById(R.id.nearby_list);
        assertTrue(Host.await(() -> nearby.getChildCount() > 0, 3000));
        // The row shows the fix with five decimals, so 53.9170 becomes 53.91700.
        assertTrue(AppStart.texts(root).contains("53.91700, 27.58300"));
        nearby.getChildAt(0).performClick();
        Host.await(() -> false, 300);
        assertFalse(nearby.isShown());
        assertEquals("53.91700, 27.58300", text(main, R.id.comment_description));
        assertEquals("53.91700, 27.58300", storage().getTaxiComment());

        // with no house in reach of the fix the taxi can't say where you are
        openDrawerItem(root, R.string.taxi);
        final TextView farNotice = content(root).getView().findViewById(R.id.location_notice);
        shadowOf(locationManager()).simulateLocation(fix(53.8500, 27.4500));
        assertTrue(Host.await(() -> root.getString(R.string.taxi_location_cant_locate).equals(farNotice.getText().toString()), 10000));
    }

    /**
     * A comment already stored wins over a nearby place: tapping a row leaves it unchanged on
     * screen and in storage.
     */
    @Test
    public void aNearbyPlaceKeepsTheCommentTyped() {
        grantLocation();
        providers(true);
        storage().setTaxiComment("Second entrance");
        final RootActivity root = openTaxi();
        final TaxiMainFragment main = (TaxiMainFragment) content(root);
        shadowOf(locationManager()).simulateLocation(fix(53.9170, 27.5830));
        main.getView().findViewById(R.id.search_nearby_action).performClick();
        final RecyclerView nearby = main.getView().findViewById(R.id.nearby_list);
        assertTrue(Host.await(() -> nearby.getChildCount() > 0, 3000));
        nearby.getChildAt(0).performClick();
        assertEquals("Second entrance", text(main, R.id.comment_description));
        assertEquals("Second entrance", storage().getTaxiComment());
    }

    @Test
    public void aNearbyPlaceTappedAsTheListIsRenewedIsLetGo() {
        grantLocation();
        providers(true);
        final RootActivity root = openTaxi();
        final TaxiMainFragment main = (TaxiMainFragment) content(root);
        shadowOf(locationManager()).simulateLocation(fix(53.9170, 27.5830));
        assertTrue(Host.await(() -> root.getString(R.string.taxi_location_main_title).equals(text(main, R.id.location_notice)), 10000));
        main.getView().findViewById(R.id.search_nearby_action).performClick();
        final RecyclerView nearby = main.getView().findViewById(R.id.nearby_list);
        assertTrue(Host.await(() -> nearby.getChildCount() > 0, 3000));
        // The old adapter and one of its rows are kept so that row can be tapped after the list is
        // rebuilt.
        final RecyclerView.Adapter<?> old = nearby.getAdapter();
        final View row = nearby.getChildAt(0);
        main.getView().findViewById(R.id.search_nearby_action).performClick(); // hide, then show anew
        main.getView().findViewById(R.id.search_nearby_action).performClick();
        // Waits until the second click has put a new adapter on the same RecyclerView.
        assertTrue(Host.await(() -> nearby.getAdapter() != old, 3000));
        row.performClick();
        Host.await(() -> false, 300);
        // Had the stale row been accepted, choosing it would have hidden the list.
        assertTrue(nearby.isShown());
    }

    /**
     * Location permission is not granted here, so opening the taxi makes the activity request it.
     */
    @Test
    public void withoutPermissionOrProviderTheTaxiCantLocate() {
        providers(true);
        final RootActivity root = openTaxi();
        final ShadowActivity.PermissionsRequest request = shadowOf(root).getLastRequestedPermission();
        // Both requested permissions are answered as denied; the result array needs one entry per
        // permission requested.
        root.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.await(() -> false, 300);
        assertEquals(root.getString(R.string.taxi_location_cant_locate), text(content(root), R.id.location_notice));
        assertTrue(AppStart.texts(root).contains(root.getString(R.string.taxi_location_off_notice)));

        // Granted now but with both providers off, reopening the taxi still cannot locate and
        // offers a snackbar to enable location.
        grantLocation();
        providers(false);
        openDrawerItem(root, R.string.taxi);
        assertEquals(root.getString(R.string.taxi_location_cant_locate), text(content(root), R.id.location_notice));
        final TextView enable = root.findViewById(android.support.design.R.id.snackbar_action);
        enable.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(root).getNextStartedActivity().getAction());

        // with no pickup address resolved, ordering fails at once
        content(root).getView().findViewById(R.id.search).performClick();
        // The order error shows right after the click, without waiting.
        assertEquals(root.getString(R.string.taxi_order_error), text(content(root), R.id.order_text));
    }

    /**
     * Choosing the only prediction on the map moves the camera and fills the field, and Done
     * returns that pickup to the main screen; panning then names the house at the centre, and
     * Apply makes it the pickup.
     */
    @Test
    public void pickupOnTheMapFromPlacesPredictions() {
        grantLocation();
        providers(true);
        final RootActivity root = openTaxi();
        final TaxiMapFragment map = openMapAndChoose(root, "Независимости 40к2, Минск");
        final EditText location = map.getView().findViewById(R.id.location);
        assertEquals("Независимости 40к2", location.getText().toString());
        // the Places stand-in puts its place at the centre of the bounds the fragment searches in
        assertEquals(53.903185, googleMap(map).getCameraPosition().target.latitude, 1e-6);
        assertEquals(27.584705, googleMap(map).getCameraPosition().target.longitude, 1e-6);

        location.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final TaxiMainFragment main = (TaxiMainFragment) content(root);
        assertTrue(Host.await(() -> root.getString(R.string.taxi_location_main_title).equals(text(main, R.id.location_notice)), 10000));
        assertEquals("Независимости, 40/2", text(main, R.id.location_address)); // the block after the house

        // panning the map names the house at its centre, and Apply takes it back as the pickup
        main.getView().findViewById(R.id.location_button).performClick();
        final TaxiMapFragment panned = (TaxiMapFragment) content(root);
        // Moving the camera leads to a lookup of the new centre; the field updates when the name
        // arrives.
        googleMap(panned).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(53.8951, 27.5706)));
        final EditText field = panned.getView().findViewById(R.id.location);
        assertTrue(Host.await(() -> "Октябрьская улица, 16".equals(field.getText().toString()), 10000));
        panned.getView().findViewById(R.id.apply).performClick();
        // Apply replaces the map with a new main fragment, whose address is read instead of
        // main's.
        final TaxiMainFragment back = (TaxiMainFragment) content(root);
        assertTrue(Host.await(() -> "Октябрьская, 16".equals(text(back, R.id.location_address)), 10000));
    }

    /**
     * A prediction row from before the next keystroke is tapped after that keystroke has rebuilt
     * the list; it is ignored, so the field keeps the typed text with its extra letter.
     */
    @Test
    public void aPredictionTappedAsTheNextKeystrokeRenewsTheListIsLetGo() {
        grantLocation();
        providers(true);
        final RootActivity root = openTaxi();
        content(root).getView().findViewById(R.id.location_button).performClick();
        final TaxiMapFragment map = (TaxiMapFragment) content(root);
        map.getView().findViewById(R.id.location_action).performClick();
        final EditText location = map.getView().findViewById(R.id.location);
        type(location, "Минск, Немига 5");
        final RecyclerView suggests = map.getView().findViewById(R.id.suggests_list);
        assertTrue(Host.await(() -> suggests.isShown() && suggests.getChildCount() == 1, 3000));
        final RecyclerView.Adapter<?> old = suggests.getAdapter();
        final View row = suggests.getChildAt(0);
        // One extra letter brings a new prediction request and a new adapter.
        type(location, "б");
        assertTrue(Host.await(() -> suggests.getAdapter() != old, 3000));
        row.performClick();
        Host.await(() -> false, 300);
        assertEquals("Минск, Немига 5б", location.getText().toString());
    }

    /**
     * getMapAsync hands the map over through a callback; the reference holds it once delivered.
     */
    private static GoogleMap googleMap(Fragment fragment) {
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(map::set);
        // Waits up to 1 s; if the callback has not run by then, null is returned.
        Host.await(() -> map.get() != null, 1000);
        return map.get();
    }

    @Test
    public void carTypeAndComment() {
        grantLocation();
        providers(true);
        final RootActivity root = openTaxi();
        final TaxiMainFragment main = (TaxiMainFragment) content(root);
        chooseCarType(main, 2);
        assertEquals(root.getResources().getStringArray(R.array.car_types)[2], text(main, R.id.car_type_description));
        // The stored car type is the list position plus one: position 2 stores 3.
        assertEquals(3, storage().getTaxiCarType());

        main.getView().findViewById(R.id.comment_section).performClick();
        Host.await(() -> false, 300);
        // The comment dialog is the newest dialog shown.
        final AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment)).setText("Second entrance");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> false, 300);
        assertEquals("Second entrance", text(main, R.id.comment_description));
        assertEquals("Second entrance", storage().getTaxiComment());
    }

    /**
     * Built through its no-argument constructor, the comment dialog still fills its field from
     * storage.
     */
    @Test
    public void commentDialogRebuiltByTheSystem() {
        storage().setTaxiComment("Second entrance");
        final RootActivity root = launchRoot();
        // as after a rotation: the dialog comes back through its empty constructor
        new TaxiCommentDialog().show(root.getSupportFragmentManager(), "TAXI_COMMENT_DIALOG");
        Host.await(() -> false, 300);
        final AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Second entrance", ((EditText) comment.findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void orderATaxiAndApplyTheCarFound() {
        // openTaxiAt has already resolved the pickup, so Search can start an order.
        final RootActivity root = openTaxiAt("Немига 5, Минск");
        content(root).getView().findViewById(R.id.search).performClick();
        final TaxiOrderFragment order = (TaxiOrderFragment) content(root);
        assertEquals(root.getString(R.string.taxi_order_progress), text(order, R.id.order_text));
        // the stand-in finds a car after 6 s; the fragment polls every 4 s
        assertTrue(inRealTime(() -> order.getView().findViewById(R.id.accept_button).isShown(), 20000));
        assertEquals("(1234 AB-7) Skoda Octavia white", text(order, R.id.order_text));
        // Finding a car vibrates for 150 ms.
        assertEquals(150, shadowOf((Vibrator) root.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        order.getView().findViewById(R.id.accept_button).performClick();
        assertTrue(Host.await(() -> content(root) instanceof TaxiMainFragment, 8000));
        // the order is kept in the local database: the pending badge counts it
        assertTrue(Host.await(() -> "1".equals(text(content(root), R.id.pending_orders_notify)), 3000));
        // Only Analytics hits in the taxi category are listed, in the order sent.
        assertEquals(Arrays.asList("Search car", "Apply order"), taxiEvents(root));

        // When the car is due, the alarm fires LocalNotifyReceiver, which posts the reminder
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) root.getSystemService(Context.ALARM_SERVICE));
        // Trigger time relative to now on the elapsed-realtime clock.
        final long due = alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
        // The alarm must fall 3 to 10 minutes ahead, that is 180000 to 600000 ms.
        assertTrue(due >= 3 * 60000 && due <= 10 * 60000);
        // Firing delivers the alarm's intent; the reminder is then the first posted notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.await(() -> false, 300);
        final Notification reminder = shadowOf((NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(root.getString(R.string.taxi_arrived_notify_title), shadowOf(reminder).getContentTitle().toString());
        assertEquals("(1234 AB-7) Skoda Octavia white is waiting for you", shadowOf(reminder).getContentText().toString());
    }

    /**
     * Rejecting the car found returns to the main screen and records a reject event after the
     * search event.
     */
    @Test
    public void rejectTheCarFound() {
        final RootActivity root = openTaxiAt("Немига 5, Минск");
        content(root).getView().findViewById(R.id.search).performClick();
        final TaxiOrderFragment order = (TaxiOrderFragment) content(root);
        assertTrue(inRealTime(() -> order.getView().findViewById(R.id.accept_button).isShown(), 20000));
        order.getView().findViewById(R.id.reject_button).performClick();
        assertTrue(Host.await(() -> content(root) instanceof TaxiMainFragment, 3000));
        assertEquals(Arrays.asList("Search car", "Reject order"), taxiEvents(root));
    }

    /**
     * With the backend stopped, accepting shows the apply error and leaves no alarm scheduled, so
     * no arrival reminder follows.
     */
    @Test
    public void aRefusedApplySchedulesNoArrival() {
        final RootActivity root = openTaxiAt("Немига 5, Минск");
        content(root).getView().findViewById(R.id.search).performClick();
        final TaxiOrderFragment order = (TaxiOrderFragment) content(root);
        assertTrue(inRealTime(() -> order.getView().findViewById(R.id.accept_button).isShown(), 20000));
        Host.stopBackend(); // the apply request can't reach the backend
        order.getView().findViewById(R.id.accept_button).performClick();
        assertTrue(Host.await(() -> root.getString(R.string.taxi_order_apply_error).equals(text(order, R.id.order_text)), 8000));
        assertNull(shadowOf((AlarmManager) root.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    /**
     * A car type with no car available ends the search in not-found, shows a notice dialog and
     * stores that the notice was shown.
     */
    @Test
    public void orderWithoutACarOfTheTypeIsNotFound() {
        final RootActivity root = openTaxiAt("Немига 5, Минск");
        chooseCarType(content(root), 1); // an estate car: the stand-in has none
        content(root).getView().findViewById(R.id.search).performClick();
        final TaxiOrderFragment order = (TaxiOrderFragment) content(root);
        assertTrue(inRealTime(() -> root.getString(R.string.taxi_order_not_found).equals(text(order, R.id.order_text)), 20000));
        // The notice is found among the fragments of the order's manager; get() fails if it is
        // absent.
        final SimpleDialogFragment notice = (SimpleDialogFragment) order.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SimpleDialogFragment).findFirst().get();
        assertTrue(notice.getDialog().isShowing());
        assertTrue(storage().isTaxiNotFoundNoticeShown());
        order.getView().findViewById(R.id.reject_button).performClick();
        assertTrue(Host.await(() -> content(root) instanceof TaxiMainFragment, 3000));
    }

    /**
     * Two rides go straight into the database, the pending one created now and the other an hour
     * ago; the list shows them newest first.
     */
    @Test
    public void myTaxiOrdersFromTheLocalDatabase() {
        grantLocation();
        providers(true);
        final RootActivity root = openTaxi();
        save(order("5678 KX-7", LocalTaxiOrderEntity.LOCAL_STATUS_PARTIALLY_COMPLETED, 60));
        save(order("1234 AB-7", LocalTaxiOrderEntity.LOCAL_STATUS_PENDING, 0));
        content(root).getView().findViewById(R.id.orders).performClick();
        final RecyclerView list = content(root).getView().findViewById(R.id.list);
        assertTrue(Host.await(() -> list.getChildCount() == 2, 3000));
        // newest first: the pending ride with its arrival countdown, then the one paid in cash
        final List<String> texts = AppStart.texts(root);
        // Checking starts at index 1; each ride gives its car text and one status line, the
        // pending ride's countdown and the other ride's partially completed status.
        assertEquals("(1234 AB-7) car", texts.get(1));
        assertTrue(texts.get(2).startsWith("Arrives in "));
        assertEquals(Arrays.asList("(5678 KX-7) car", root.getString(R.string.taxi_order_status_partially)), texts.subList(3, 5));
    }

    /**
     * A stored pending ride opens its product screen; paying by card stores a transfer number on
     * the ride and opens the gateway page, and paying in cash finishes the payment screen and
     * changes the ride's local status.
     */
    @Test
    public void payForARideByCardThenInCash() {
        grantLocation();
        providers(true);
        final RootActivity root = openTaxi();
        final LocalTaxiOrderEntity ride = save(order("1234 AB-7", LocalTaxiOrderEntity.LOCAL_STATUS_PENDING, 0));
        content(root).getView().findViewById(R.id.orders).performClick();
        final RecyclerView list = content(root).getView().findViewById(R.id.list);
        assertTrue(Host.await(() -> list.getChildCount() == 1, 3000));
        list.getChildAt(0).performClick();
        final Fragment product = content(root);
        assertTrue(Host.await(() -> AppStart.texts(root).contains("City taxi tariff")
                && product.getView().findViewById(R.id.purchase).isEnabled(), 8000));

        product.getView().findViewById(R.id.purchase).performClick();
        // The purchase button starts a new activity, which startNext builds from the queued
        // intent.
        final Activity card = startNext(root);
        assertTrue(Host.await(() -> card.findViewById(R.id.pay_action) != null, 8000));
        // An amount is entered on the keypad before paying.
        card.findViewById(R.id.one).performClick();
        card.findViewById(R.id.five).performClick();
        card.findViewById(R.id.zero_zero).performClick();
        card.findViewById(R.id.pay_action).performClick();
        // the transfer is created and its number kept on the ride
        assertTrue(Host.await(() -> fetch(ride.getId()).getTransferNumber() != null, 8000));
        // and the card gateway's page opens
        assertTrue(Host.await(() -> ((AppCompatActivity) card).getSupportFragmentManager()
                .findFragmentById(R.id.content) instanceof AssistWebViewFragment, 8000));

        product.getView().findViewById(R.id.purchase).performClick();
        final Activity cash = startNext(root);
        assertTrue(Host.await(() -> cash.findViewById(R.id.cash_action) != null, 8000));
        cash.findViewById(R.id.cash_action).performClick();
        assertTrue(Host.await(cash::isFinishing, 3000));
        // The ride is read back from the database to see the status written by the cash payment.
        assertEquals(3, fetch(ride.getId()).getLocalStatus());
    }

    /** A ride as the order screen keeps it after apply, due in a minute. */
    private static LocalTaxiOrderEntity order(String plate, int status, int minutesAgo) {
        final LocalTaxiOrderEntity order = new LocalTaxiOrderEntity();
        order.setCar("(" + plate + ") car");
        order.setTaxiPlate(plate);
        order.setDestination("Немига, 5");
        order.setLocalStatus(status);
        order.setEatMinutes(1);
        // minutesAgo × 60000L is computed as a long; 60 minutes puts the ride 3,600,000 ms in the
        // past.
        order.setCreatedAt(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        // The ride belongs to the signed-in user, so a user entity must be stored before this is
        // called.
        order.setUserId(storage().getUserEntity().getId());
        return order;
    }

    private static LocalTaxiOrderDaoWrapper orders() {
        return LocalTaxiOrderDaoWrapperImpl.newInstance(RuntimeEnvironment.getApplication());
    }

    private static LocalTaxiOrderEntity save(LocalTaxiOrderEntity order) {
        try {
            // Blocks until the write completes; an interrupt is rethrown as IllegalStateException.
            orders().saveAsync(order).waitForCompletion();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return order;
    }

    private static LocalTaxiOrderEntity fetch(int id) {
        // Waits for the read the same way as save and returns the task's result.
        final Task<LocalTaxiOrderEntity> task = orders().fetchAsync(id);
        try {
            task.waitForCompletion();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return task.getResult();
    }

    private static Activity startNext(Activity from) {
        // Takes the intent off the queue, loads its component class by name and builds that
        // activity through create, start and resume.
        final Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> taxiEvents(Activity activity) {
        final List<String> out = new ArrayList<>();
        // &ec and &ea are the Analytics hit keys for event category and event action, so this
        // collects the taxi events' actions in send order.
        for (Map<String, String> hit : ((MintPayApplication) activity.getApplication()).getAppTracker().getSentHits()) {
            if (activity.getString(R.string.ga_taxi_category).equals(hit.get("&ec"))) {
                out.add(hit.get("&ea"));
            }
        }
        return out;
    }

    /** Picks the car type at the position in the car type dialog. */
    private static void chooseCarType(Fragment main, int position) {
        main.getView().findViewById(R.id.car_type_section).performClick();
        Host.await(() -> false, 300);
        final ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the list row at the position, passing its child view.
        types.performItemClick(types.getChildAt(position), position, position);
        Host.await(() -> false, 300);
    }

    /** Opens the taxi screen with its pickup typed on the map and resolved by the backend. */
    private static RootActivity openTaxiAt(String typed) {
        grantLocation();
        providers(true);
        final RootActivity root = openTaxi();
        final TaxiMapFragment map = openMapAndChoose(root, typed);
        ((EditText) map.getView().findViewById(R.id.location)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After Done, the main screen's pickup must resolve within 10 s before the order tests
        // press Search.
        final TaxiMainFragment main = (TaxiMainFragment) content(root);
        assertTrue(Host.await(() -> root.getString(R.string.taxi_location_main_title).equals(text(main, R.id.location_notice)), 10000));
        return root;
    }

    /** Runs the main looper with its clock following real time, for the app's delayed polls. */
    private static boolean inRealTime(BooleanSupplier condition, long millis) {
        // Both clocks move together: each round advances the looper 200 ms and sleeps 200 ms, so
        // posted delays keep pace with threads working in wall time; a 20000 ms budget allows at
        // most about 100 rounds.
        final long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline has passed.
        return condition.getAsBoolean();
    }

    /** Opens the map from the taxi screen, types the text and chooses the one Places prediction. */
    private static TaxiMapFragment openMapAndChoose(RootActivity root, String typed) {
        content(root).getView().findViewById(R.id.location_button).performClick();
        final TaxiMapFragment map = (TaxiMapFragment) content(root);
        // The location action makes the search field active before typing.
        map.getView().findViewById(R.id.location_action).performClick();
        type(map.getView().findViewById(R.id.location), typed);
        final RecyclerView suggests = map.getView().findViewById(R.id.suggests_list);
        assertTrue(Host.await(() -> suggests.isShown() && suggests.getChildCount() == 1, 3000));
        // The single prediction's description must equal the typed text exactly.
        assertEquals(typed, ((TextView) suggests.getChildAt(0).findViewById(R.id.description)).getText().toString());
        suggests.getChildAt(0).performClick();
        Host.await(() -> false, 300);
        return map;
    }

    private static RootActivity launchRoot() {
        return (RootActivity) AppStart.launch(SplashActivity.class, new Intent());
    }

    private static RootActivity openTaxi() {
        // With name and phone stored, the taxi item opens the main screen rather than the intro
        // pager of the first test.
        storage().setUserLocalName("Olga");
        storage().setUserMobilePhone("+375 29 123-45-67");
        final RootActivity root = launchRoot();
        openDrawerItem(root, R.string.taxi);
        Host.await(() -> false, 300);
        return root;
    }

    private static Storage storage() {
        return MemoryStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void grantLocation() {
        // Grants fine and coarse location; a test that leaves this out gets a permission request
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void providers(boolean enabled) {
        // GPS and network providers are switched together.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
    }

    private static Location fix(double lat, double lng) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void openDrawerItem(RootActivity root, int titleRes) {
        final ListView drawer = root.findViewById(R.id.drawer);
        // Clicks every drawer row whose title equals the string; nothing is clicked if none
        // matches.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (root.getString(titleRes).equals(((NavItemEntity) drawer.getAdapter().getItem(i)).getTitle())) {
                drawer.performItemClick(null, i, i);
            }
        }
    }

    private static Fragment content(RootActivity root) {
        // Waits 100 ms first so a fragment swap just requested is in place before reading.
        Host.await(() -> false, 100);
        return root.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static void type(EditText field, String text) {
        // Appends one character at a time so listeners on the field see each keystroke as a
        // separate change.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }
}
