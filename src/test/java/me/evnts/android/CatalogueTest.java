/*
 * Robolectric tests that drive RootActivity through its home wall, navigation drawer, category
 * tabs, search, product, venue and merchant screens against a running backend server. setUp
 * prepares the host, signs in and stores the loaded user, and each test then launches the activity
 * through open(), which also sets the first-launch flag that decides whether the drawer starts
 * open. The helpers look views up only inside the fragment currently held in R.id.content, tap
 * them, and poll with await until network results reach the screen. Activities the app starts are
 * read from the shadow activity's queue, which started() drains so the newest wins. A
 * SearchManager shadow supplies the searchable configuration that the toolbar's search view needs
 * for suggestions and submits.
 */
package me.evnts.android;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import me.evnts.android.activity.PaymentActivity;
import me.evnts.android.activity.RootActivity;
import me.evnts.android.activity.ScannerActivity;
import me.evnts.android.activity.UserActivity;
import me.evnts.android.entity.NavItemEntity;
import me.evnts.android.entity.PurchaseEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.entity.receipt.AssistTransferEntity;
import me.evnts.android.fragment.AppLinkFragment;
import me.evnts.android.fragment.MerchantFragment;
import me.evnts.android.fragment.MintRecyclerFragment;
import me.evnts.android.fragment.ProductFragment;
import me.evnts.android.fragment.ProductsCategoriesFragment;
import me.evnts.android.fragment.ProductsDeepListFragment;
import me.evnts.android.fragment.ReceiptsListFragment;
import me.evnts.android.fragment.SpotFragment;
import me.evnts.android.fragment.TaxiSeagueFragment;
import me.evnts.android.fragment.WallFragment;
import me.evnts.android.net.request.get.ReceiptsRequest;
import me.evnts.android.net.request.get.UserRequest;
import me.evnts.android.net.request.get.VerifyTransferRequest;
import me.evnts.android.net.request.post.CreateTransferRequest;
import me.evnts.android.net.request.post.SendAssistForm;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.view.LinksView;
import me.evnts.android.view.SectionView;
import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home wall, catalogue, search, product, venue and merchant, signed in as the seed
 * user, through RootActivity and its fragments against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CatalogueTest.DeviceSearchManager.class)
public class CatalogueTest {

    /**
     * Application returned by Host.prepare; requests built in setUp and the tests take it as their
     * context.
     */
    private Application mApp;
    /**
     * Replaced on every open(), so a test that opens twice works only with the newest activity;
     * earlier controllers are not torn down unless a test does it.
     */
    private ActivityController<RootActivity> mController;
    /**
     * The activity of the current controller; content(), view(), shows() and started() all read
     * from it.
     */
    private RootActivity mRoot;

    @Before
    public void setUp() throws Exception {
        // The host must be prepared before signing in, because the sign-in and the user request
        // below go through it.
        mApp = Host.prepare();
        Host.signIn("user@example.com", "user1234");
        // The signed-in user must be in memory before any activity starts: the drawer's top row
        // shows its e-mail, and the taxi order below takes its id.
        MemoryStorage.getInstance(mApp).setUserEntity(new UserRequest(mApp).loadDataFromNetwork());
    }

    @Test
    public void homeWallShowsBadgesTilesAndDrawer() throws Exception {
        // Gives the user a paid receipt, so the purchases badge is backed by at least one real
        // purchase.
        buyJazzNight();
        // The expected purchases badge is the length of the receipt list the server returns after
        // that purchase, read through the same request class.
        final int receipts = new ReceiptsRequest(mApp, 0, 90).loadDataFromNetwork().length;
        final LocalTaxiOrderEntity order = new LocalTaxiOrderEntity(); // an earlier taxi ride, not paid yet
        order.setDestination("Nemiga St 5");
        order.setLocalStatus(LocalTaxiOrderEntity.LOCAL_STATUS_PENDING);
        order.setCreatedAt(new Date());
        order.setUserId(MemoryStorage.getInstance(mApp).getUserEntity().getId());
        // waitForCompletion makes sure the pending order is stored before the activity starts, so
        // the wall's taxi badge can count it as one.
        LocalTaxiOrderDaoWrapperImpl.newInstance(mApp).saveAsync(order).waitForCompletion();

        // The first-launch flag set to true is what opens the drawer on start.
        open(new Intent(), true);
        assertTrue(content() instanceof WallFragment);
        assertTrue(mRoot.isDrawerVisible()); // the first launch opens the drawer
        // badge() returns an empty string for a hidden badge, so matching both counts also proves
        // both badges are shown.
        assertTrue(await(() -> badge(R.id.purchases).equals(String.valueOf(receipts)) && badge(R.id.taxi).equals("1")));

        // Each tile swaps the content fragment, and view() only searches the current fragment, so
        // the test returns to the wall through the drawer before every next tile.
        tap(R.id.events);
        assertTrue(content() instanceof ProductsCategoriesFragment);
        drawer(R.string.nav_wall);
        tap(R.id.booking);
        assertTrue(content() instanceof ProductsCategoriesFragment);
        drawer(R.string.nav_wall);
        tap(R.id.taxi);
        assertTrue(content() instanceof TaxiSeagueFragment);
        drawer(R.string.nav_wall);
        tap(R.id.purchases);
        assertTrue(content() instanceof ReceiptsListFragment);
        drawer(R.string.nav_wall);
        // The scanner activity is only recorded, not launched, so the wall stays in R.id.content
        // and the credit card tile is still reachable.
        tap(R.id.scanner);
        assertEquals(ScannerActivity.class.getName(), started().getComponent().getClassName());
        tap(R.id.credit_card);
        final AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mRoot.getString(R.string.credit_card_link_notice),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is never true, used only to let the dialog's click finish its work for
        // 200 ms before the started activity is read.
        Host.await(() -> false, 200);
        assertEquals(PaymentActivity.class.getName(), started().getComponent().getClassName());

        openDrawer();
        assertTrue(shows("user@example.com")); // the drawer's top row, then every section
        // Drawer rows are picked by their visible title; the user row's title is the signed-in
        // e-mail.
        drawer("user@example.com");
        assertEquals(UserActivity.class.getName(), started().getComponent().getClassName());
        drawer(R.string.nav_purchases);
        assertTrue(content() instanceof ReceiptsListFragment);
        drawer(R.string.nav_afisha);
        assertTrue(content() instanceof ProductsCategoriesFragment);
        drawer(R.string.taxi);
        assertTrue(content() instanceof TaxiSeagueFragment);
        drawer(R.string.booking);
        assertTrue(content() instanceof ProductsCategoriesFragment);
        drawer(R.string.nav_my_etks);
        assertTrue(content() instanceof MintRecyclerFragment);
        drawer(R.string.nav_wall);
        assertTrue(content() instanceof WallFragment);
        drawer(R.string.scanner);
        assertEquals(ScannerActivity.class.getName(), started().getComponent().getClassName());
        drawer(R.string.settings);
        assertEquals("me.evnts.android.activity.SettingsActivity", started().getComponent().getClassName());
        drawer(R.string.nav_rate_app);
        assertEquals("market://details?id=me.evnts.android", started().getDataString());
        drawer(R.string.help);
        assertEquals("me.evnts.android.activity.HelpActivity", started().getComponent().getClassName());

        openDrawer(); // the separator row is no tap target
        final ListView list = (ListView) mRoot.findViewById(R.id.drawer);
        int separator = 0;
        // Scans the adapter from the top for the first item with a null title, which is the
        // separator row.
        while (((NavItemEntity) list.getAdapter().getItem(separator)).getTitle() != null) {
            separator++;
        }
        // The row's view is built straight from the adapter, so the click works whether or not
        // that row is currently laid out on screen.
        list.performItemClick(list.getAdapter().getView(separator, null, list), separator, separator);
        // The drawer staying open shows the separator click neither navigated nor closed it.
        assertTrue(mRoot.getDrawer().isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void categoryTabsListProductsAndLoadMore() {
        open(new Intent(), false);
        tap(R.id.events);
        final ProductsCategoriesFragment events = (ProductsCategoriesFragment) content();
        final TabLayout tabs = (TabLayout) view(R.id.tabs);
        // Six category tabs come from the server, so the test waits for them before reading their
        // titles.
        assertTrue(await(() -> tabs.getTabCount() == 6));
        assertEquals("Concerts", tabs.getTabAt(0).getText().toString());
        assertEquals("Other", tabs.getTabAt(5).getText().toString());
        // The concerts tab's grid holds one poster, for the single concert product.
        final RecyclerView concerts = grid(events, 0);
        assertTrue(await(() -> concerts.getChildCount() == 1 && shows("Jazz Night")));
        final ImageView poster = (ImageView) concerts.getChildAt(0).findViewById(R.id.poster);
        assertTrue(await(() -> poster.getDrawable() instanceof BitmapDrawable)); // fetched by Glide

        tabs.getTabAt(2).select(); // Cinema has 21 screenings: a page of 20, one more at the end
        final RecyclerView cinema = grid(events, 2);
        assertTrue(await(() -> cinema.getAdapter() != null && cinema.getAdapter().getItemCount() == 20));
        // Scrolling to the 20th item reaches the end of the first page and triggers the next load,
        // which brings in the 21st screening.
        cinema.scrollToPosition(19);
        assertTrue(await(() -> cinema.getAdapter().getItemCount() == 21));
        // After 21 items a further scroll to the end, given a full second, must not add anything
        // more.
        cinema.scrollToPosition(20);
        Host.await(() -> false, 1000);
        assertEquals(21, cinema.getAdapter().getItemCount());

        tabs.getTabAt(0).select();
        // The grid is looked up again after switching tabs, because the pager may have rebuilt the
        // tab's fragment view.
        final RecyclerView again = grid(events, 0);
        assertTrue(await(() -> again.getChildCount() == 1));
        // The click goes to the inner container, which is the view that carries the listener
        // opening the product.
        again.getChildAt(0).findViewById(R.id.container).performClick();
        assertTrue(await(() -> content() instanceof ProductFragment && shows("An evening of live jazz.")));

        drawer(R.string.booking);
        final TabLayout booking = (TabLayout) view(R.id.tabs);
        // The booking screen reuses the same categories fragment with its own four tabs from the
        // server.
        assertTrue(await(() -> booking.getTabCount() == 4));
        assertEquals("Sports grounds", booking.getTabAt(0).getText().toString());
        assertEquals("Transport", booking.getTabAt(3).getText().toString());
        assertTrue(await(() -> shows("Tennis court, one hour")));
    }

    @Test
    public void aFailedPullStopsItsSpinnerAndTheNextPageIsStillAdded() {
        open(new Intent(), false);
        tap(R.id.events);
        final ProductsCategoriesFragment events = (ProductsCategoriesFragment) content();
        final TabLayout tabs = (TabLayout) view(R.id.tabs);
        assertTrue(await(() -> tabs.getTabCount() == 6));
        tabs.getTabAt(2).select();
        final RecyclerView cinema = grid(events, 2);
        assertTrue(await(() -> cinema.getAdapter() != null && cinema.getAdapter().getItemCount() == 20));

        // The grid's direct parent is its pull-to-refresh layout.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) cinema.getParent();
        Host.stopBackend(); // the pull finds no server
        Host.pull(swipe);
        // With no server reachable the refresh fails, and the spinner must still stop.
        assertTrue(await(() -> !swipe.isRefreshing()));
        // The backend is started again so the next page request can succeed.
        Host.backend();
        cinema.scrollToPosition(19);
        // Scrolling to the end still appends the 21st screening after the failed pull.
        assertTrue(await(() -> cinema.getAdapter().getItemCount() == 21));
    }

    @Test
    public void aPosterTappedAsTheGridRefreshesIsLetGo() {
        open(new Intent(), false);
        tap(R.id.events);
        final RecyclerView concerts = grid((ProductsCategoriesFragment) content(), 0);
        assertTrue(await(() -> concerts.getChildCount() == 1));
        // Keeps the adapter and the poster view from before the refresh so the tap below lands on
        // a row the grid no longer uses.
        final RecyclerView.Adapter<?> old = concerts.getAdapter();
        final View poster = concerts.getChildAt(0);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) concerts.getParent();
        Host.pull(swipe);
        // The refresh installs a new adapter, so the old poster view now belongs to a replaced
        // adapter.
        assertTrue(await(() -> concerts.getAdapter() != old));
        poster.findViewById(R.id.container).performClick();
        Host.await(() -> false, 300);
        // The stale tap must not open a product: the categories screen remains in place.
        assertTrue(content() instanceof ProductsCategoriesFragment);
    }

    @Test
    public void aWallTileWhoseListenerIsClearedIgnoresATap() {
        open(new Intent(), false);
        // tap() clicks the tile's inner container, so with the tile's listener cleared this checks
        // nothing else reacts.
        view(R.id.events).setOnClickListener(null);
        tap(R.id.events);
        assertTrue(content() instanceof WallFragment);
    }

    @Test
    public void searchSuggestsProductsAndListsMatches() {
        open(new Intent(), false);
        // Suggestions are only queried for a shown window, so the window is made visible before
        // typing.
        showWindow();
        SearchView search = searchBox();
        final SearchView.SearchAutoComplete box = (SearchView.SearchAutoComplete)
                search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        box.requestFocus();
        // Three letters are typed; the awaited count of one is the single product suggestion for
        // this prefix.
        box.setText("jaz");
        assertTrue(await(() -> box.getAdapter().getCount() == 1)); // from SuggestsProvider
        // Calls the list's click listener directly for the first suggestion; the parent argument
        // is not needed by it.
        box.getOnItemClickListener().onItemClick(null, box, 0, 0);
        final Intent suggestion = started();
        assertEquals(RootActivity.VIEW_PRODUCT_ACTION, suggestion.getAction());
        // newIntent hands the suggestion's intent to the same activity, as a singleTop delivery
        // would.
        mController.newIntent(suggestion);
        assertTrue(await(() -> content() instanceof ProductFragment && shows("An evening of live jazz.")));
        // the shown window would keep drawing its frames while the next screen starts
        mController.pause().stop().destroy();

        // A fresh activity whose window is not shown is enough here, since submitting a query
        // needs no suggestion list.
        open(new Intent(), false);
        search = searchBox();
        search.setQuery("jazz", false);
        // The go button submits the query, which starts an ACTION_SEARCH intent instead of
        // changing the screen.
        search.findViewById(android.support.v7.appcompat.R.id.search_go_btn).performClick();
        final Intent submitted = started();
        assertEquals(Intent.ACTION_SEARCH, submitted.getAction());
        mController.newIntent(submitted);
        assertTrue(await(() -> content() instanceof ProductsDeepListFragment && view(R.id.grid) != null));
        // The result list's action bar title is the submitted query text.
        assertEquals("jazz", String.valueOf(mRoot.getSupportActionBar().getTitle()));
        final RecyclerView results = (RecyclerView) view(R.id.grid);
        assertTrue(await(() -> results.getAdapter() != null && shows("Jazz Night")));
        assertEquals(1, results.getAdapter().getItemCount());
    }

    @Test
    public void productShowsItsPriceFromLinkAndIntent() {
        // Opening a product deep link does not show the product in this activity; it starts
        // another RootActivity.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("mint://product/101/public")), false);
        final Intent fresh = started(); // the deep link starts a fresh RootActivity on the product
        // The product id arrives as a long extra; 0 is the default when it is absent.
        assertEquals(101L, fresh.getLongExtra(RootActivity.ENTITY_EXTRA, 0));
        // The intent the deep link started is opened as a second activity, which shows the
        // product.
        open(fresh, false);
        assertTrue(await(() -> shows("150,000 BYR") && shows("City Concert Hall") && shows("Evening Events")));
        assertTrue(view(R.id.purchase).isEnabled());
        assertTrue(await(() -> ((ImageView) view(R.id.poster)).getDrawable() != null));

        viewProduct(103); // scheduled: booked by the hour
        assertTrue(await(() -> shows("80,000 BYR")));
        assertEquals(mRoot.getString(R.string.book), ((Button) view(R.id.purchase)).getText().toString());
        assertTrue(view(R.id.purchase).isEnabled());

        viewProduct(104); // spare price: any amount, no listed price
        assertTrue(await(() -> shows("Give any amount.") && view(R.id.purchase).isEnabled()));
        // Without a listed price the price view is hidden rather than showing an empty amount.
        assertFalse(view(R.id.price).isShown());

        viewProduct(102); // over: no price, can't be bought
        assertTrue(await(() -> shows("A play in four acts. Already over.")));
        assertFalse(view(R.id.price).isShown());
        assertFalse(view(R.id.purchase).isEnabled());
    }

    @Test
    public void shareSendsTheProductTitle() {
        openProduct(101);
        menu(R.id.action_share);
        // Sharing goes through a chooser, whose wrapped EXTRA_INTENT is the plain-text send
        // intent.
        final Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The text is the app's share format string filled with the product title.
        assertEquals(mRoot.getString(R.string.share_text_format, "Jazz Night"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appLinkIsARealQrOfTheLink() throws Exception {
        openProduct(101);
        menu(R.id.action_app_link_render);
        assertTrue(content() instanceof AppLinkFragment);
        final ImageView image = (ImageView) view(R.id.image);
        // The QR image is rendered after the fragment opens, so the test waits for a bitmap
        // drawable.
        assertTrue(await(() -> image.getDrawable() instanceof BitmapDrawable));
        assertTrue(shows(mRoot.getString(R.string.app_link_notice)));
        final Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        final int w = qr.getWidth();
        final int h = qr.getHeight();
        // One ARGB int per pixel; getPixels fills it row by row with a stride equal to the width.
        final int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // ZXing reads the bitmap's pixels as luminance, binarizes them and decodes the QR code;
        // decode throws if no code is found, failing the test.
        assertEquals("mint://product/101/public", new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
    }

    @Test
    public void venueShowsDetailsMapAndGeoIntent() {
        openProduct(101);
        tapSection(R.id.place);
        assertTrue(content() instanceof SpotFragment);
        assertTrue(await(() -> shows("Nemiga St 5, Minsk") && shows("The main hall in the centre.")
                && shows("hall@events.example") && shows("hall.events.example")));
        // The map callback runs later on the main thread, so the map it hands over is kept in an
        // AtomicReference the lambda can write.
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) view(R.id.map)).getMapAsync(map::set);
        assertTrue(await(() -> map.get() != null));
        // Latitude and longitude must match the venue's coordinates to within 1e-9; the zoom must
        // be exactly 15.
        assertEquals(53.9045, map.get().getCameraPosition().target.latitude, 1e-9);
        assertEquals(27.553, map.get().getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, map.get().getCameraPosition().zoom, 0f);
        assertEquals(1, map.get().getMarkers().size());

        menu(R.id.action_map);
        // The geo intent prints the coordinates with six decimals, so 53.9045 appears as
        // 53.904500, followed by the venue name as the marker label.
        assertEquals("geo:53.904500,27.553000?q=(City Concert Hall)@53.904500,27.553000", started().getDataString());

        tapSection(R.id.address);
        // Tapping the address row shows the full address in a dialog.
        final AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nemiga St 5, Minsk", ((TextView) address.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void merchantShowsDetails() {
        openProduct(101);
        tapSection(R.id.organizer);
        assertTrue(content() instanceof MerchantFragment);
        assertTrue(await(() -> shows("Concerts and plays in the city.") && shows("Licence 190000001")
                && shows("info@events.example") && shows("+375171234567") && shows("events.example")));
        // The blocked notice is hidden for a merchant in good standing.
        assertFalse(view(R.id.blocked).isShown());
    }

    @Test
    public void aMerchantWithoutContactsSaysSo() {
        open(new Intent(), false);
        // Product 105 belongs to a merchant that has no contact links.
        viewProduct(105);
        assertTrue(await(() -> shows("City Taxi")));
        tapSection(R.id.organizer);
        assertTrue(await(() -> shows("Taxi rides paid by card.") && shows(mRoot.getString(R.string.no_contacts))));
        // With no contacts, the links header is not shown at all.
        assertFalse(shows(mRoot.getString(R.string.links)));
    }

    @Test
    public void contactsOpenMailDialAndBrowser() {
        openProduct(101);
        tapSection(R.id.place);
        assertTrue(await(() -> shows("hall@events.example")));
        // The mail intent comes wrapped in the started intent's EXTRA_INTENT, and its data holds
        // the address as the scheme-specific part.
        final Intent mail = contact("hall@events.example").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("hall@events.example", mail.getData().getSchemeSpecificPart());
        final Intent web = contact("hall.events.example");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // A bare web address is opened with an http scheme added in front.
        assertEquals("http://hall.events.example", web.getDataString());

        // Back from the venue returns to the product, where the organizer row can be tapped.
        mRoot.onBackPressed();
        assertTrue(await(() -> content() instanceof ProductFragment && shows("Evening Events")));
        tapSection(R.id.organizer);
        assertTrue(await(() -> shows("+375171234567")));
        // A phone number opens the dialer with a tel URI, not a direct call.
        final Intent dial = contact("+375171234567");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+375171234567", dial.getDataString());
    }

    @Test
    public void venueAndMerchantListTheirProducts() {
        openProduct(101);
        tapSection(R.id.place);
        assertTrue(await(() -> shows("Nemiga St 5, Minsk")));
        tapSection(R.id.products);
        assertTrue(content() instanceof ProductsDeepListFragment);
        assertEquals("City Concert Hall", String.valueOf(mRoot.getSupportActionBar().getTitle()));
        assertTrue(await(() -> shows("Jazz Night")));
        // The venue's product list leaves out the play that is already over.
        assertFalse(shows("The Seagull")); // over

        // Two back presses: the first leaves the product list for the venue, the second returns to
        // the product; the pause lets the first take effect.
        mRoot.onBackPressed();
        Host.await(() -> false, 300);
        mRoot.onBackPressed();
        assertTrue(await(() -> content() instanceof ProductFragment && shows("Evening Events")));
        tapSection(R.id.organizer);
        assertTrue(await(() -> shows("Licence 190000001")));
        tapSection(R.id.products);
        assertTrue(await(() -> shows("Jazz Night") && shows("Charity donation")));
        ((RecyclerView) view(R.id.grid)).getChildAt(0).findViewById(R.id.container).performClick();
        assertTrue(await(() -> content() instanceof ProductFragment && shows("Give any amount.")));
    }

    @Test
    public void unknownProductShowsTheServerMessage() {
        open(new Intent(), false);
        viewProduct(999);
        assertTrue(await(() -> shows("Product not found")));
        // On a failed product load neither buying nor sharing may start an activity; the queue is
        // read directly because started() would assert on an empty queue.
        view(R.id.purchase).performClick();
        menu(R.id.action_share);
        assertNull(shadowOf(mRoot).getNextStartedActivity());
    }

    @Test
    public void aShortIdOpensItsProduct() {
        open(new Intent().putExtra(RootActivity.START_MODE_EXTRA, RootActivity.MODE_COMPAT_PRODUCT_ENTITY)
                .putExtra(RootActivity.ENTITY_EXTRA, "0010100001"), false); // a ticket's short id: product 101, receipt 1
        assertTrue(await(() -> shows("City Concert Hall") && shows("150,000 BYR")));
    }

    @Test
    public void aTaxiWithoutAFareSaysSo() {
        open(new Intent(), false);
        // Only the plate is set, so the product screen must come from looking the car up on the
        // backend.
        final LocalTaxiOrderEntity ride = new LocalTaxiOrderEntity(); // the backend knows the car but has no fare for it
        ride.setTaxiPlate("7777 TT-7");
        mRoot.onTaxiOrderClick(ride);
        assertTrue(await(() -> content() instanceof ProductFragment && shows(mRoot.getString(R.string.undefined_error))));
        // The progress view must be hidden once the error is shown.
        assertFalse(view(R.id.progress).isShown());
    }

    @Test
    public void failedListRequestShowsTheError() {
        openProduct(101);
        tapSection(R.id.place);
        assertTrue(await(() -> shows("Nemiga St 5, Minsk")));
        final ConnectivityManager network = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every known network is marked disconnected, so the app's connectivity check sees no
        // network before making requests.
        for (NetworkInfo info : network.getAllNetworkInfo()) { // the phone loses its connection
            shadowOf(network).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        tapSection(R.id.products);
        assertTrue(await(() -> shows(mRoot.getString(R.string.no_network_error))));
        assertFalse(shows("Jazz Night"));

        drawer(R.string.nav_wall); // its purchases badge request fails too: the wall stays
        assertTrue(content() instanceof WallFragment);
        // The wall's badge request is given a second to fail before the badge is read.
        Host.await(() -> false, 1000);
        // An empty string means the badge is hidden, since badge() returns text only for a shown
        // badge.
        assertEquals("", badge(R.id.purchases));
    }

    // host's part and helpers

    /** The device's search service: reads the searchable configuration from the activity's meta-data. */
    @Implements(SearchManager.class)
    public static class DeviceSearchManager {
        /**
         * Replaces SearchManager.getSearchableInfo so the search view gets the configuration
         * declared on the activity in the manifest.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            final Context ctx = RuntimeEnvironment.getApplication();
            // The activity's meta-data comes from the package manager; GET_META_DATA is needed for
            // metaData to be filled in.
            final Bundle meta = ctx.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA).metaData;
            // The searchable XML resource id; both a missing bundle and a missing key give 0, and
            // getInt returns 0 for an absent key.
            final int xml = meta == null ? 0 : meta.getInt("android.app.searchable");
            if (xml == 0) {
                // An activity without a searchable declaration gets no SearchableInfo.
                return null;
            }
            // SearchableInfo's static parser is not public, so it is found by reflection with its
            // exact parameter types and made accessible.
            final Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                    Context.class, XmlPullParser.class, ComponentName.class);
            parse.setAccessible(true);
            // Static method, so the receiver is null; it parses the XML resource into the
            // SearchableInfo for this component.
            return (SearchableInfo) parse.invoke(null, ctx, ctx.getResources().getXml(xml), name);
        }
    }

    private void open(Intent intent, boolean firstLaunch) {
        // The flag must be set before setup(), since the activity reads it while starting.
        MemoryStorage.getInstance(mApp).setFirstLaunch(firstLaunch);
        // setup() takes the activity through create, start, resume and making it visible.
        mController = Robolectric.buildActivity(RootActivity.class, intent).setup();
        mRoot = mController.get();
        // Gives the first screen 300 ms to lay out and start its requests.
        Host.await(() -> false, 300);
    }

    /**
     * The window manager shows the window, as on a device (Robolectric leaves it hidden, and the
     * suggestions adapter queries only for a shown window). Its frames then draw, and an animation
     * would loop in the paused clock, so only the search box uses it.
     */
    private void showWindow() {
        // dispatchAppVisibility is a hidden ViewRootImpl method, so it is called by reflection
        // with a boolean parameter of true.
        ReflectionHelpers.callInstanceMethod(mRoot.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        mController.windowFocusChanged(true);
        Host.await(() -> false, 100);
    }

    /** Opens a product the way a chosen suggestion does. */
    private void viewProduct(long id) {
        // Delivers the product intent to the current activity, as a chosen suggestion does,
        // instead of starting a new one.
        mController.newIntent(new Intent(RootActivity.VIEW_PRODUCT_ACTION, Uri.parse("mint://product/" + id)));
        Host.await(() -> false, 100);
    }

    /**
     * Every caller passes 101, and the awaited texts are that product's venue, merchant and price.
     */
    private void openProduct(long id) {
        open(new Intent(), false);
        viewProduct(id);
        assertTrue(await(() -> shows("City Concert Hall") && shows("Evening Events") && shows("150,000 BYR")));
    }

    private Fragment content() {
        // The screen's main fragment is whatever fragment sits in R.id.content.
        return mRoot.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private View view(int id) {
        // Looks only inside the current content fragment's view, so ids on other screens or in the
        // drawer are not found.
        return content().getView().findViewById(id);
    }

    /**
     * Compares every text the activity shows, trimmed, for exact equality rather than a substring
     * match.
     */
    private boolean shows(String text) {
        for (String shown : AppStart.texts(mRoot)) {
            if (shown.trim().equals(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean await(BooleanSupplier condition) {
        // Waits up to 10 seconds and returns whether the condition became true, so callers assert
        // on the result.
        return Host.await(condition, 10000);
    }

    private String badge(int tile) {
        final TextView badge = (TextView) view(tile).findViewById(R.id.badge);
        // A hidden badge counts as an empty string, so tests can tell "no badge" from a zero
        // count.
        return badge.isShown() ? badge.getText().toString() : "";
    }

    /** Taps a wall tile or a section row: their inner container takes the click. */
    private void tap(int id) {
        tapSection(id);
    }

    private void tapSection(int id) {
        // The section's inner container takes the click; 300 ms then lets the resulting screen
        // change finish.
        view(id).findViewById(R.id.section_view_container).performClick();
        Host.await(() -> false, 300);
    }

    private void drawer(int title) {
        drawer(mRoot.getString(title));
    }

    private void openDrawer() {
        // Opens the drawer without animation.
        mRoot.getDrawer().openDrawer(GravityCompat.START, false); // a swipe from the edge
        // Waits for the drawer to be open, its list at the left edge and no layout pending, before
        // any row is tapped.
        assertTrue(await(() -> mRoot.getDrawer().isDrawerOpen(GravityCompat.START)
                && mRoot.findViewById(R.id.drawer).getLeft() == 0 && !mRoot.getDrawer().isLayoutRequested()));
    }

    private void drawer(String title) {
        openDrawer();
        // The drawer must be open first so the row found by its title can be clicked.
        Host.drawer(mRoot, title);
    }

    /** The last activity started, draining older ones. */
    private Intent started() {
        Intent last = null;
        // Reads the queue until it is empty, keeping the last intent, so older starts do not leak
        // into the next call.
        for (Intent next; (next = shadowOf(mRoot).getNextStartedActivity()) != null; ) {
            last = next;
        }
        // Each call expects at least one activity started since the previous drain.
        assertNotNull(last);
        return last;
    }

    private void menu(int id) {
        final Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        // The toolbar belongs to the content fragment and its items may appear later, so the test
        // waits for the item before invoking it.
        assertTrue(await(() -> toolbar.getMenu().findItem(id) != null));
        // Runs the item's action as a menu tap would, with no flags.
        toolbar.getMenu().performIdentifierAction(id, 0);
        Host.await(() -> false, 300);
    }

    private SearchView searchBox() {
        final Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        assertTrue(await(() -> toolbar.getMenu().findItem(R.id.action_search) != null));
        final MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        assertTrue(item.isVisible());
        // Expanding the search item creates and shows its SearchView, which is then returned as
        // the action view.
        item.expandActionView();
        Host.await(() -> false, 100);
        return (SearchView) item.getActionView();
    }

    private RecyclerView grid(ProductsCategoriesFragment categories, int tab) {
        // The tag the pager's fragment adapter gives the fragment of each tab, built from the
        // pager id and the tab index.
        final String tag = "android:switcher:" + R.id.pager + ":" + tab;
        // Waits until that tab's fragment exists and has a view, since the pager creates pages
        // lazily.
        assertTrue(await(() -> categories.getChildFragmentManager().findFragmentByTag(tag) != null
                && categories.getChildFragmentManager().findFragmentByTag(tag).getView() != null));
        return (RecyclerView) categories.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.grid);
    }

    /** Taps the contact row with this text and confirms the dialog; returns the intent it started. */
    private Intent contact(String value) {
        View found = null;
        // Without a break the last row whose text matches is used.
        for (View row : ((LinksView) view(R.id.links)).getContainerChildren()) {
            if (((SectionView) row).getText().equals(value)) {
                found = row;
            }
        }
        assertNotNull(found);
        found.findViewById(R.id.section_view_container).performClick();
        Host.await(() -> false, 300);
        // Every contact row asks for confirmation first; the positive button starts the intent
        // that is returned.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> false, 200);
        return started();
    }

    /** An earlier purchase of the user, paid at the gateway stand-in, so it has its receipt. */
    private void buyJazzNight() throws Exception {
        final PurchaseEntity purchase = new PurchaseEntity();
        purchase.setProductId(101);
        // Buys product 101 at its price 201 through a newly created transfer.
        purchase.setPriceId(201L);
        final AssistTransferEntity transfer = new CreateTransferRequest(mApp, purchase).loadDataFromNetwork();
        // While the flag is on, the backend treats the gateway payment as paid, so verifying the
        // transfer issues the receipt.
        BackendServer.setGatewayPaid(true);
        try {
            new SendAssistForm(mApp, transfer, null).loadDataFromNetwork();
            new VerifyTransferRequest(mApp, transfer.getTransfer().getInnerNumber()).loadDataFromNetwork();
        } finally {
            BackendServer.setGatewayPaid(false);
        }
    }
}
