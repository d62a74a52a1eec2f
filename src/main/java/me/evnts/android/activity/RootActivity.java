/*
 * Hosts one content area and a navigation drawer, and swaps fragments into R.id.content as the
 * user moves between the wall, listings, product, taxi and receipt screens. The static start
 * helpers build intents whose extras or action pick the first screen. onCreate and onNewIntent
 * pass the intent to handleIntent, and onCreate falls back to navigateAtStart, which reads the
 * start mode extra. Each fragment gets this activity as its listener, so fragment callbacks come
 * back here to choose the next screen. Stacked detail screens turn the drawer indicator off, and
 * top-level screens turn it back on.
 */
package me.evnts.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import io.inject.InjectView;

import java.util.List;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.adapter.list.NavigationListAdapter;
import me.evnts.android.entity.IaEntity;
import me.evnts.android.entity.NavItemEntity;
import me.evnts.android.entity.SpotEntity;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.ext.hrc.HrcQueryEntity;
import me.evnts.android.entity.ext.hrc.HrcSpotEntity;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.entity.ext.taxi.ResolvedAddressEntity;
import me.evnts.android.entity.merchant.PublicMerchantEntity;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.product.ScheduleLayoutEntity;
import me.evnts.android.entity.receipt.ReceiptEntity;
import me.evnts.android.fragment.AppLinkFragment;
import me.evnts.android.fragment.DescriptionFragment;
import me.evnts.android.fragment.HrcSpotFragment;
import me.evnts.android.fragment.MerchantFragment;
import me.evnts.android.fragment.MintRecyclerFragment;
import me.evnts.android.fragment.MobilePhoneFragment;
import me.evnts.android.fragment.ProductFragment;
import me.evnts.android.fragment.ProductsCategoriesFragment;
import me.evnts.android.fragment.ProductsDeepListFragment;
import me.evnts.android.fragment.ProductsListFragment;
import me.evnts.android.fragment.ReceiptsListFragment;
import me.evnts.android.fragment.SpotFragment;
import me.evnts.android.fragment.TaxiMainFragment;
import me.evnts.android.fragment.TaxiMapFragment;
import me.evnts.android.fragment.TaxiOrderFragment;
import me.evnts.android.fragment.TaxiOrdersRecyclerFragment;
import me.evnts.android.fragment.TaxiSeagueFragment;
import me.evnts.android.fragment.WallFragment;
import me.evnts.android.listener.RootDrawerListener;
import me.evnts.android.storage.Storage;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Uris;

import org.apache.commons.lang3.ArrayUtils;

public class RootActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		ProductsListFragment.OnProductsListActionListener, ProductFragment.OnProductFragmentClickListener,
		SpotFragment.OnSpotFragmentActionListener, ReceiptsListFragment.OnReceiptListActionListener,
		MerchantFragment.OnMerchantFragmentClickListener, TaxiMainFragment.OnTaxiMainFragmentListener,
		TaxiMapFragment.OnTaxiMapListener, TaxiOrderFragment.OnTaxiOrderFragmentListener,
		TaxiOrdersRecyclerFragment.OnTaxiOrderClickListener, WallFragment.OnWallFragmentActionListener,
		FragmentManager.OnBackStackChangedListener, MobilePhoneFragment.OnTaxiMobileListener,
		HrcSpotFragment.OnHrcSpotFragmentListener{

	/**
	 * Start modes that navigateAtStart reads from START_MODE_EXTRA. Any other value opens the
	 * wall, including the 0 that getInt returns when the extra is missing.
	 */
	public static final int MODE_PRODUCT_ENTITY = 8192;
	public static final int MODE_COMPAT_PRODUCT_ENTITY = 8193;
	public static final int MODE_HRC_QUERY_ENTITY = 8194;

	public static final String START_MODE_EXTRA = "start_mode_extra_key";
	/**
	 * Holds a long product id for MODE_PRODUCT_ENTITY but a String for MODE_COMPAT_PRODUCT_ENTITY,
	 * and navigateAtStart reads it with the matching getter.
	 */
	public static final String ENTITY_EXTRA = "id_extra_key";
	public static final String HRC_ENTITY_EXTRA = "hrc_entity_extra_key";
	/**
	 * NEW_TASK with CLEAR_TASK replaces the existing task's activities, so the target screen opens
	 * in a fresh RootActivity instead of sitting above earlier screens.
	 */
	public static final int NEW_INSTANCE_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
			| Intent.FLAG_ACTIVITY_TASK_ON_HOME;

	public static final String VIEW_PRODUCT_ACTION = "me.evnts.android.action.VIEW_PRODUCT";

	/**
	 * Sets no start mode extra, so the new instance lands on the wall through navigateAtStart
	 * unless its intent carries a search action or data.
	 */
	public static void start(final Context ctx, boolean isNewInstance){
		Intent intent = new Intent(ctx, RootActivity.class);

		if (isNewInstance)
			intent.setFlags(NEW_INSTANCE_FLAGS);

		ctx.startActivity(intent);
	}

	public static void startViewProduct(final Context ctx, final long productId){
		Intent intent = new Intent(ctx, RootActivity.class);
		intent.putExtra(START_MODE_EXTRA, MODE_PRODUCT_ENTITY);
		intent.putExtra(ENTITY_EXTRA, productId);
		intent.setFlags(NEW_INSTANCE_FLAGS);
		ctx.startActivity(intent);
	}

	/**
	 * navigateAtStart reads this extra back with getSerializable and a cast, so the query has to
	 * travel as a Serializable.
	 */
	public static void startViewHrcQuery(final Context ctx, final HrcQueryEntity query){
		Intent intent = new Intent(ctx, RootActivity.class);
		intent.putExtra(START_MODE_EXTRA, MODE_HRC_QUERY_ENTITY);
		intent.putExtra(HRC_ENTITY_EXTRA, query);
		intent.setFlags(NEW_INSTANCE_FLAGS);
		ctx.startActivity(intent);
	}

	@InjectView(R.id.content) private View mContent;
	@InjectView(R.id.container) private DrawerLayout mDrawer;
	@InjectView(R.id.drawer) private ListView mNavigation;

	private NavigationListAdapter mNavigationAdapter;
	private RootDrawerListener mDrawerListener;

	/**
	 * Written only by navigateAtStart, from the launch intent's extras.
	 */
	private int mStartMode;

	@Override
	protected void onNewIntent(Intent intent) {
		// Only search, view-product and product deep-link intents are acted on, and anything else
		// goes to the default handling. getIntent is not replaced here, so navigateAtStart would
		// still see the launch intent.
		if(!handleIntent(intent))
			super.onNewIntent(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_activity);
		Storage storage = getStorage();
		UserEntity user = storage.getUserEntity();

		// Built with the stored user so the drawer can show that user's email row.
		// refreshNavigation rebuilds it on every resume.
		mNavigationAdapter = new NavigationListAdapter(this, user, false);
		mDrawerListener = new RootDrawerListener(this);

		mNavigation.setAdapter(mNavigationAdapter);
		mNavigation.setOnItemClickListener(this);
		mDrawer.setDrawerListener(mDrawerListener);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		// Opens the drawer on the first launch only, then clears the flag so later launches start
		// with it closed.
		if (storage.isFirstLaunch()){
			mDrawer.openDrawer(mNavigation);
			storage.setFirstLaunch(false);
		}

		// handleIntent gets the first chance, and navigateAtStart runs only when it declines. For
		// a product deep link, handleIntent relaunches with clear-task flags, so this instance
		// places no fragment of its own.
		if (!handleIntent(getIntent())) navigateAtStart();

		FragmentManager manager = getSupportFragmentManager();
		if (manager != null){
			// Registered after the first screen is placed. From then on, every back stack change
			// can refresh a visible taxi orders list.
			manager.addOnBackStackChangedListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshNavigation();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate so the drawer listener can match its indicator to the drawer's state
		// once creation is complete.
		mDrawerListener.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		mDrawerListener.onConfigurationChanged(configuration);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer listener sees each item first, such as the home button toggling the drawer.
		// Only the items it declines reach super.
		return mDrawerListener.onOptionsItemSelected(item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Recomputes the indicator from the back stack count once super has handled the press, so
		// any remaining entries keep the up arrow.
		refreshActionBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// user logged out: drop the token and return to the splash screen
		if (requestCode == SINGLE_RESULT_CODE){
			// Any other request or result code is ignored here.
			if (resultCode == UserActivity.RESULT_LOGOUT) {
				getStorage().setAccessTokenEntity(null);
				startActivity(SplashActivity.class);
				finish();
			}
		}
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager manager = getSupportFragmentManager();
		if (manager != null){
			// A null or empty fragment list skips the loop. Only a TaxiOrdersRecyclerFragment that
			// is currently visible is refreshed, so returning to the orders list by a pop reloads
			// it.
			List<Fragment> fragments = manager.getFragments();
			if (!Collects.isEmpty(fragments)){
				for (Fragment fragment : fragments){
					if (fragment instanceof TaxiOrdersRecyclerFragment){
						if (fragment.isVisible()){
							TaxiOrdersRecyclerFragment tf = (TaxiOrdersRecyclerFragment) fragment;
							tf.refresh();
						}
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Rows are routed by comparing their title with resource strings, so any new drawer row
		// needs a matching branch here.
		NavItemEntity item = mNavigationAdapter.getItem(pos);
		String title = item.getTitle();
		// The separator row has no title and is no tap target.
		if (title == null){
			return;
		}
		Storage storage = getStorage();
		UserEntity user = storage.getUserEntity();
		String email = (user != null) ? user.getEmail() : "";
		// The email check runs before the fixed titles, so a row with the user's email opens
		// UserActivity. Its logout result is handled in onActivityResult.
		if (title.equals(email)){
			startActivityForSingleResult(UserActivity.class);
		} else {
			if (title.equals(getString(R.string.nav_wall))){
				navigateToWall();
			} else if (title.equals(getString(R.string.nav_afisha))){
				navigateToEvents(ProductsCategoriesFragment.EVENTS_MODE);
			} else if (title.equals(getString(R.string.taxi))){
				navigateToTaxi();
			} else if (title.equals(getString(R.string.booking))){
				navigateToEvents(ProductsCategoriesFragment.BOOKING_MODE);
			} else if (title.equals(getString(R.string.nav_purchases))){
				navigateToReceipts();
			} else if (title.equals(getString(R.string.nav_my_etks))){
				navigateToEtk();
			} else if (title.equals(getString(R.string.scanner))){
				startActivity(ScannerActivity.class);
			} else if (title.equals(getString(R.string.settings))){
				startActivity(SettingsActivity.class);
			} else if (title.equals(getString(R.string.help))){
				startActivity(HelpActivity.class);
			} else if (title.equals(getString(R.string.nav_rate_app))){
				navigateToMarket();
			}
		}
		// The drawer closes after every row click, including clicks on titles that match no branch.
		mDrawer.closeDrawer(mNavigation);
	}

	@Override
	public void onWallNavigateToSection(int section) {
		if (section == WallFragment.SECTION_EVENTS) {
			navigateToEvents(ProductsCategoriesFragment.EVENTS_MODE);
		} else if (section == WallFragment.SECTION_PURCHASES) {
			navigateToReceipts();
		} else if (section == WallFragment.SECTION_BOOKING) {
			// Wall section codes are not the listing modes they open: SECTION_BOOKING opens
			// BOOKING_MODE, whose value is SECTION_TAXI's, and only SECTION_EVENTS equals its mode.
			navigateToEvents(ProductsCategoriesFragment.BOOKING_MODE);
		} else if (section == WallFragment.SECTION_TAXI) {
			navigateToTaxi();
		} else if (section == WallFragment.SECTION_SCANNER){
			startActivity(ScannerActivity.class);
		} else if (section == WallFragment.SECTION_CREDIT_CARD) {
			PaymentActivity.startCardLink(this);
		}
	}

	@Override
	public void onProductItemClick(View v, ProductEntity entity) {
		// A product opened from a listing has no receipt, so null is passed.
		navigateToProduct(entity, null);
	}

	@Override
	public void onReceiptListProductClick(View v, ProductEntity entity, ReceiptEntity receipt) {
		navigateToProduct(entity, receipt);
	}

	@Override
	public void onProductMerchantClick(PublicMerchantEntity entity) {
		navigateToMerchant(entity);
	}

	@Override
	public void onProductSpotClick(SpotEntity spot) {
		navigateToPlace(spot);
	}

	@Override
	public void onProductPurchaseClick(ProductEntity p, @Nullable LocalTaxiOrderEntity o) {
		// A taxi order takes priority. Without one, a product with schedule layouts is passed
		// whole so payment can offer the schedule, and otherwise only its id, title and
		// spare-prices flag are passed.
		if (o != null){
			PaymentActivity.start(this, p.getId(), p.getTitle(), o);
		} else {
			IaEntity<ScheduleLayoutEntity> schedule = p.getScheduleLayouts();
			if (schedule != null && ArrayUtils.isNotEmpty(schedule.getItems())){
				PaymentActivity.start(this, p);
			} else {
				PaymentActivity.start(this, p.getId(), p.getTitle(), p.isSparePrices());
			}
		}
	}

	@Override
	public void onProductDescriptionClick(String title, String content) {
		navigateToDescription(title, content);
	}

	@Override
	public void onProductAppLinkRenderClick(ProductEntity entity) {
		// A null product does nothing, and the drawer indicator is left as it was.
		if (entity != null){
			AppLinkFragment fragment = AppLinkFragment.newInstance(entity.getId(), entity.getTitle());
			replaceFragmentSimple(R.id.content, fragment, true);
			mDrawerListener.setDrawerIndicatorEnabled(false);
		}
	}

	@Override
	public void onSpotProductsSectionSelected(SpotEntity spot) {
		// Opens a stacked product list filtered by this spot, using the spot's title as the list
		// option.
		navigateToProductsDeep(ProductsListFragment.MODE_BY_SPOT, spot.getId(),
				spot.getTitle());
	}

	@Override
	public void onMerchantProductsClick(PublicMerchantEntity merchant) {
		long id = merchant.getId();
		String title = merchant.getTitle();
		navigateToProductsDeep(ProductsListFragment.MODE_BY_MERCHANT, id, title);
	}

	@Override
	public void onMerchantDescriptionClick(String title, String content) {
		navigateToDescription(title, content);
	}

	@Override
	public void onTaxiMainFragmentEditLocation(LatLng resolved) {
		// The map is stacked over the taxi screen. Its location callback, onTaxiMapLocationSet,
		// then replaces the content with a new TaxiMainFragment that carries the chosen point.
		TaxiMapFragment fragment = TaxiMapFragment.newInstance(resolved);
		fragment.setTaxiMapListener(this);
		replaceFragmentSimple(R.id.content, fragment, true);
	}

	@Override
	public void onTaxiMainFragmentOrdersClick() {
		TaxiOrdersRecyclerFragment fragment = new TaxiOrdersRecyclerFragment();
		fragment.setTaxiOrderClickListener(this);
		replaceFragmentSimple(R.id.content, fragment, true);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onTaxiMainFragmentSearchClick(ResolvedAddressEntity entity, LatLng pos) {
		TaxiOrderFragment fragment = TaxiOrderFragment.newInstance(entity, pos);
		fragment.setOnTaxiOrderFragmentListener(this);
		replaceFragmentSimple(R.id.content, fragment, true);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onTaxiMapLocationSet(String dst, LatLng pos, boolean manualLocation) {
		// Uses the overload without a stack flag, unlike the other taxi sub-screens, which pass
		// true, and the indicator is turned off.
		TaxiMainFragment fragment = TaxiMainFragment.newInstance(dst, pos, manualLocation);
		fragment.setTaxiMainFragmentListener(this);
		replaceFragmentSimple(R.id.content, fragment);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onTaxiMapNavigateUp() {
		// Reuses onNavigateUpTo, which empties the fragment stack and restores the drawer
		// indicator.
		onNavigateUpTo();
	}

	@Override
	public void onTaxiOrderFragmentApply() {
		// Applying and rejecting both just pop the order form, returning to the screen beneath it.
		popFragmentFromDefaultStack();
	}

	@Override
	public void onTaxiOrderFragmentReject() {
		popFragmentFromDefaultStack();
	}

	@Override
	public void onTaxiOrderClick(LocalTaxiOrderEntity entity) {
		if (entity != null){
			// 0L is never used to load anything: with a non-null order, navigateToProduct builds
			// the fragment from the order and ignores the id.
			navigateToProduct(0L, true, entity);
		}
	}

	@Override
	public void onTaxiMobileSave(String name, String number) {
		// name and number are not used here. navigateToTaxi reads the phone from storage, so if no
		// number has been stored yet, the phone screen appears again.
		navigateToTaxi();
	}

	@Override
	public boolean onNavigateUpTo() {
		cleanDefaultFragmentStack();
		mDrawerListener.setDrawerIndicatorEnabled(true);
		return true;
	}

	@Override
	public void onHrcSpotPurchase(HrcQueryEntity query, HrcSpotEntity spot) {
		PaymentActivity.start(this, query, spot);
	}

	public int getFragmentsStackCount(){
		FragmentManager manager = getSupportFragmentManager();
		// refreshActionBar reads this count: any entry means a detail screen is on top.
		return manager.getBackStackEntryCount();
	}

	public DrawerLayout getDrawer() {
		return mDrawer;
	}

	public boolean isDrawerVisible(){
		return mDrawer.isDrawerVisible(mNavigation);
	}

	protected void navigateAtStart(){
		Bundle extras = getIntent().getExtras();
		// With no extras, or with a mode matching no branch, the wall opens.
		if (extras != null){
			mStartMode = extras.getInt(START_MODE_EXTRA);
			if (mStartMode == MODE_PRODUCT_ENTITY){
				// stack is false, so the linked product becomes the base screen instead of a back
				// stack entry.
				navigateToProduct(extras.getLong(ENTITY_EXTRA), false, null);
			} else if (mStartMode == MODE_COMPAT_PRODUCT_ENTITY){
				navigateToProduct(extras.getString(ENTITY_EXTRA), false);
			} else if (mStartMode == MODE_HRC_QUERY_ENTITY){
				// The extra must have been stored by startViewHrcQuery, since it is cast to
				// HrcQueryEntity without a check.
				HrcQueryEntity query = (HrcQueryEntity) extras.getSerializable(HRC_ENTITY_EXTRA);
				navigateToHrcSpot(query);
			} else {
				navigateToWall();
			}
		} else {
			navigateToWall();
		}
	}

	protected boolean handleIntent(Intent intent){
		// A null action becomes empty, so an intent without an action falls through to the data
		// branch.
		String action = Strs.nullToEmpty(intent.getAction());
		if (Intent.ACTION_SEARCH.equals(action)){
			String query = intent.getStringExtra("query");
			// The search text travels as the list option, with ENTITY_SEARCH in place of an entity
			// id.
			navigateToProductsDeep(ProductsListFragment.MODE_SEARCH, ProductsListFragment.ENTITY_SEARCH, query);
			return true;
		} else if (VIEW_PRODUCT_ACTION.equals(action)){
			Uri data = intent.getData();
			// The last path segment must be a decimal id: a path ending in segment 42 opens
			// product 42 as the base screen.
			long id = Long.parseLong(data.getLastPathSegment());
			navigateToProduct(id, false, null);
			return true;
		} else {
			// a deep link that carries a product id reopens the activity on that product
			Uri uri = intent.getData();
			Context ctx = getApplicationContext();
			if (uri != null && !Strs.isNullOrEmpty(uri.toString())){
				// The parsed id is unboxed, and 0 means the link holds no product, so the method
				// falls through and returns false.
				Long product = Uris.parseProductId(uri.toString());
				if (0L != product.longValue()){
					// Relaunches rather than navigating in place. The new intent has no action or
					// data, so the new instance's handleIntent returns false and navigateAtStart
					// opens the product through MODE_PRODUCT_ENTITY.
					RootActivity.startViewProduct(ctx, product);
					return true;
				}
			}
		}
		return false;
	}

	protected void refreshNavigation(){
		Storage storage = getStorage();
		UserEntity user = storage.getUserEntity();
		// A new adapter is built from the stored user each time, so a login or logout made in
		// another activity shows up in the drawer on resume.
		mNavigationAdapter = new NavigationListAdapter(this, user, false);
		mNavigation.setAdapter(mNavigationAdapter);
	}

	protected void refreshActionBar(){
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			// The indicator follows the stack: an entry of 1 or more shows the up arrow, and 0
			// shows the drawer toggle.
			if (getFragmentsStackCount() > 0){
				mDrawerListener.setDrawerIndicatorEnabled(false);
			} else {
				mDrawerListener.setDrawerIndicatorEnabled(true);
			}
		}
	}

	protected void navigateToWall(){
		// Top-level screens like this one replace the content without stacking and turn the drawer
		// toggle back on.
		WallFragment fragment = new WallFragment();
		fragment.setWallFragmentActionListener(this);
		replaceFragmentSimple(R.id.content, fragment);
		mDrawerListener.setDrawerIndicatorEnabled(true);
	}

	protected void navigateToEvents(int mode){
		ProductsCategoriesFragment fragment = ProductsCategoriesFragment.newInstance(mode);
		fragment.setProductsListActionListener(this);
		replaceFragmentSimple(R.id.content, fragment);
		mDrawerListener.setDrawerIndicatorEnabled(true);
	}

	protected void navigateToTaxi(){
		Storage storage = getStorage();
		String number = storage.getUserMobilePhone();
		// Without a stored mobile number, the phone entry screen opens instead, and its save
		// callback, onTaxiMobileSave, comes back through this method.
		if (!Strs.isNullOrEmpty(number)){
			TaxiMainFragment fragment = TaxiMainFragment.newInstance();
			fragment.setTaxiMainFragmentListener(this);
			replaceFragmentSimple(R.id.content, fragment);
		} else {
			TaxiSeagueFragment fragment = new TaxiSeagueFragment();
			fragment.setTaxiMobileListener(this);
			replaceFragmentSimple(R.id.content, fragment);
		}
		mDrawerListener.setDrawerIndicatorEnabled(true);
	}

	protected void navigateToProductsDeep(int type, long entity, @Nullable String option){
		// type chooses the filter, such as by spot, by merchant or search, and entity and option
		// carry its id and text.
		ProductsDeepListFragment fragment = ProductsDeepListFragment.newInstance(type, entity, option);
		fragment.setProductsListActionListener(this);
		replaceFragmentSimple(R.id.content, fragment, true);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	protected void navigateToReceipts(){
		ReceiptsListFragment fragment = new ReceiptsListFragment();
		fragment.setReceiptListActionListener(this);
		replaceFragmentSimple(R.id.content, fragment);
		mDrawerListener.setDrawerIndicatorEnabled(true);
	}

	protected void navigateToEtk(){
		MintRecyclerFragment fragment = new MintRecyclerFragment();
		replaceFragmentSimple(R.id.content, fragment);
		mDrawerListener.setDrawerIndicatorEnabled(true);
	}

	protected void navigateToProduct(ProductEntity event, @Nullable ReceiptEntity receipt){
		// Stacked, so back returns to the list or receipt it was opened from.
		ProductFragment fragment = ProductFragment.newInstance(event, receipt);
		fragment.setEventFragmentClickListener(this);
		replaceFragmentSimple(R.id.content, fragment, true);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	protected void navigateToProduct(long productId, boolean stack, @Nullable LocalTaxiOrderEntity order){
		ProductFragment fragment;
		// A taxi order, when present, decides the fragment, and productId is then ignored.
		if (order == null) fragment = ProductFragment.newInstance(productId);
		else fragment = ProductFragment.newInstance(order);
		fragment.setEventFragmentClickListener(this);
		replaceFragmentSimple(R.id.content, fragment, stack);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	protected void navigateToProduct(String fixture, boolean stack){
		// The string id comes from the compat start mode's ENTITY_EXTRA.
		ProductFragment fragment = ProductFragment.newInstance(fixture);
		fragment.setEventFragmentClickListener(this);
		replaceFragmentSimple(R.id.content, fragment, stack);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	protected void navigateToPlace(SpotEntity place){
		SpotFragment fragment = SpotFragment.newInstance(place);
		fragment.setSpotFragmentActionListener(this);
		replaceFragmentSimple(R.id.content, fragment, true);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	protected void navigateToMerchant(PublicMerchantEntity organizer){
		MerchantFragment fragment = MerchantFragment.newInstance(organizer);
		fragment.setOrganizerFragmentClickListener(this);
		replaceFragmentSimple(R.id.content, fragment, true);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	protected void navigateToDescription(String title, String content){
		DescriptionFragment fragment = DescriptionFragment.newInstance(title, content);
		// Unlike the other stacked screens, this one leaves the drawer indicator unchanged.
		replaceFragmentSimple(R.id.content, fragment, true);
	}

	protected void navigateToHrcSpot(HrcQueryEntity query){
		HrcSpotFragment fragment = HrcSpotFragment.newInstance(query);
		fragment.setHrcSpotFragmentListener(this);
		// Not stacked, though the indicator is still turned off.
		replaceFragmentSimple(R.id.content, fragment, false);
		mDrawerListener.setDrawerIndicatorEnabled(false);
	}

	protected void navigateToMarket(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=me.evnts.android"));
		try {
			// With no app able to open the market link, the exception is caught and nothing
			// happens.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {}
	}
}
