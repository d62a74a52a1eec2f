/*
 * Runs the taxi pickup screen: a map, the resolved pickup address, the car type and comment
 * sections, a nearby places list and a pending orders badge. The start point comes either from the
 * arguments or from a one-fix device location. A position is reverse geocoded by
 * YnxReverseRequest, and the street name it yields goes to ResolveAddressRequest, whose
 * ResolveAddressListener stores the result, shows it and refreshes the nearby places. The clicks
 * on search, location and orders hand the shared mResolvedPos and mResolvedAddress fields to the
 * host listener. The Places client is connected in onStart and disconnected in onStop, and the
 * fragment passes its create, resume, pause, destroy, low memory and save state calls on to the
 * MapView.
 */
package me.evnts.android.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bolts.Task;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;
import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.LocationProvider;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationManagerProvider;

import java.util.ArrayList;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.adapter.list.NearbyPlacesRecyclerAdapter;
import me.evnts.android.adapter.list.NearbyPlacesRecyclerAdapter.NearbyPlace;
import me.evnts.android.dialog.CarTypeDialog;
import me.evnts.android.dialog.TaxiCommentDialog;
import me.evnts.android.entity.UserEntity;
import me.evnts.android.entity.ext.geo.ynx.GeoObjectEntity;
import me.evnts.android.entity.ext.taxi.ResolvedAddressEntity;
import me.evnts.android.net.request.ext.geo.YnxReverseRequest;
import me.evnts.android.net.request.ext.taxi.ResolveAddressRequest;
import me.evnts.android.storage.Storage;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

public class TaxiMainFragment extends BaseFragment implements
        View.OnClickListener,
        OnLocationUpdatedListener,
        NearbyPlacesRecyclerAdapter.NearbyPlacesRecyclerItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback,
        CarTypeDialog.OnCarTypeDialogListener,
        TaxiCommentDialog.OnTaxiCommentDialogListener {

    /**
     * Map padding in dp; onMapReady gives the left and right sides the full value and the top and
     * bottom half of it.
     */
    private static final float MAP_PADDING_DP = 8;
    /**
     * Zoom level used whenever the camera is moved onto mResolvedPos.
     */
    private static final float RESULT_ZOOM = 17;
    /**
     * onRequestPermissionsResult acts only on this request code.
     */
    private static final int PERMISSIONS_GRANT_CODE = 1;
    /**
     * Key of the nested bundle that carries the MapView's own state between onSaveInstanceState
     * and onViewCreated.
     */
    private static final String MAP_VIEW_STATE = "mp_map_view_state";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String DST_EXTRA = "dst_extra_key";
    private static final String POS_EXTRA = "pos_extra_key";
    private static final String RESOLVE_DST_EXTRA = "resolve_dst_extra_key";

    /**
     * Views filled by the ID in each annotation; onViewCreated sets listeners on them at once, so
     * they must be set before it runs.
     */
    @InjectView(R.id.map)
    private MapView mMap;
    @InjectView(R.id.location_button)
    private View mLocationButton;
    @InjectView(R.id.location_address)
    private TextView mLocationAddress;
    @InjectView(R.id.location_notice)
    private TextView mLocationNotice;
    @InjectView(R.id.search)
    private Button mSearch;
    @InjectView(R.id.orders)
    private Button mOrders;
    @InjectView(R.id.search_nearby_action)
    private Button mNearbyButton;
    @InjectView(R.id.car_type_section)
    private View mCarTypeSection;
    @InjectView(R.id.car_type_description)
    private TextView mCarTypeDesc;
    @InjectView(R.id.comment_section)
    private View mCommentSection;
    @InjectView(R.id.comment_description)
    private TextView mCommentDesc;
    @InjectView(R.id.nearby_list)
    private RecyclerView mNearbyRecycler;
    @InjectView(R.id.content)
    private View mContent;
    @InjectView(R.id.buttons)
    private View mButtonsContainer;
    @InjectView(R.id.section_header)
    private View mSectionHeader;
    @InjectView(R.id.pending_orders_notify)
    private TextView mPendingOrdersNotify;

    /**
     * Street text shown as the location; it comes from the arguments and is replaced by the street
     * name of each reverse geocode result.
     */
    private String mResolvedDst;
    /**
     * Current pickup point, set from the arguments, a location fix, a tapped nearby place or the
     * point of a reverse geocode result; a null location fix leaves the old value.
     */
    private LatLng mResolvedPos;
    /**
     * Last ResolveAddressRequest result; it is null before one arrives and after a failure, and is
     * passed as is to the search click.
     */
    private ResolvedAddressEntity mResolvedAddress;
    /**
     * When true and both a destination and a position were given, onViewCreated resolves the text
     * directly instead of reverse geocoding the position.
     */
    private boolean mResolveDst = false;
    /**
     * Last place title written into the comment automatically, kept to tell such text apart from
     * text the user typed.
     */
    private String mPlaceComment;
    /**
     * Created in onViewCreated, which runs before onResume reads it in updatePendingOrdersNotify.
     */
    private LocalTaxiOrderDaoWrapper mOrderWrapper;

    /**
     * May be null; the search, location and orders clicks then do nothing.
     */
    private OnTaxiMainFragmentListener mTaxiMainFragmentListener;
    /**
     * Built in onViewCreated, connected in onStart and disconnected in onStop; updateNearbyPlaces
     * queries through it.
     */
    private GoogleApiClient mApiClient;

    /**
     * A non-empty dst and a non-null pos are both needed for them to be used; for example dst
     * "Main St" with resolveDst true sends "Main St" to ResolveAddressRequest, while resolveDst
     * false reverse geocodes pos instead.
     */
    public static TaxiMainFragment newInstance(final String dst, final LatLng pos, final boolean resolveDst) {
        final TaxiMainFragment fragment = new TaxiMainFragment();
        final Bundle args = new Bundle();
        args.putString(DST_EXTRA, dst);
        args.putParcelable(POS_EXTRA, pos);
        args.putBoolean(RESOLVE_DST_EXTRA, resolveDst);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments the fields stay empty, so onViewCreated starts a device location fix.
     */
    public static TaxiMainFragment newInstance(){
        return new TaxiMainFragment();
    }

    public TaxiMainFragment() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu, which is where adjustActionBar sets the title and home
        // icon.
        setHasOptionsMenu(true);

        final Bundle args = getArguments();
        if (null != args) {
            mResolvedDst = args.getString(DST_EXTRA);
            mResolvedPos = args.getParcelable(POS_EXTRA);
            mResolveDst = args.getBoolean(RESOLVE_DST_EXTRA, false);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        if (null != mMap) {
            final Bundle mapViewState = new Bundle(savedInstanceState);
            mMap.onSaveInstanceState(mapViewState);
            savedInstanceState.putBundle(MAP_VIEW_STATE, mapViewState);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.taxi_main_fragment, container, false);
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        final BaseActivity atv = getBaseActivity();
        if (null != atv) {
            atv.setSupportActionBar(toolbar);
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4));
        }
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = getBaseActivity().getApplicationContext();
        final Storage storage = getStorage();

        mOrderWrapper = LocalTaxiOrderDaoWrapperImpl.newInstance(ctx);

        // Maps are initialized before the MapView is created, and getMapAsync later delivers the
        // map to onMapReady.
        MapsInitializer.initialize(ctx);
        mMap.onCreate(null == savedInstanceState ? null : savedInstanceState.getBundle(MAP_VIEW_STATE));
        mMap.getMapAsync(this);

        // Construct a GoogleApiClient for the {@link Places} API
        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx);
        builder.addApi(Places.GEO_DATA_API);
        builder.addApi(Places.PLACE_DETECTION_API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        mApiClient = builder.build();

        mLocationButton.setOnClickListener(this);
        mNearbyButton.setOnClickListener(this);
        mCarTypeSection.setOnClickListener(this);
        mCommentSection.setOnClickListener(this);
        mOrders.setOnClickListener(this);
        mSearch.setOnClickListener(this);

        // Shows the stored comment; this writes it back to storage, and the null view skips hiding
        // the keyboard.
        onTaxiCommentChanged(storage.getTaxiComment(), null);

        // Without both a destination and a position the device location is fetched; otherwise the
        // given text is shown at once while it is resolved.
        if (Strs.isNullOrEmpty(mResolvedDst) || null == mResolvedPos) {
            final String status = getString(R.string.taxi_location_progress_notice);
            setLocationText(R.string.taxi_location_progress_title, status);
            resolveLocation(false);
        } else {
            setLocationText(R.string.taxi_location_progress_title, mResolvedDst);
            if (mResolveDst) {
                execute(new ResolveAddressRequest(ctx, mResolvedDst), new ResolveAddressListener());
            } else {
                // The reverse geocode result overwrites both mResolvedDst and mResolvedPos.
                resolvePositionAddress(mResolvedPos);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        adjustActionBar();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects here and disconnects in onStop, so the Places client is live only while the
        // fragment is started.
        mApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.onResume();
        // Recounted on each resume so the badge follows orders placed or finished on other
        // screens.
        updatePendingOrdersNotify();
    }

    @Override
    public void onPause() {
        mMap.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        mApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMap.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMap.onLowMemory();
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // The first three branches need the host listener; without it those clicks are ignored.
        if (R.id.search == id && null != mTaxiMainFragmentListener) {
            mTaxiMainFragmentListener.onTaxiMainFragmentSearchClick(mResolvedAddress, mResolvedPos);
        } else if (R.id.location_button == id && null != mTaxiMainFragmentListener) {
            mTaxiMainFragmentListener.onTaxiMainFragmentEditLocation(mResolvedPos);
        } else if (R.id.orders == id && null != mTaxiMainFragmentListener) {
            mTaxiMainFragmentListener.onTaxiMainFragmentOrdersClick();
        } else if (R.id.search_nearby_action == id) {
            // The check-only call starts no fix: it requests permissions or shows the location
            // error when location can't be used, and the list toggles only when it returns true.
            if (resolveLocation(true)) {
                if (isNearbyPlacesVisible()) {
                    hideNearbyPlaces();
                } else {
                    showNearbyPlaces();
                }
            }
        } else if (R.id.car_type_section == id) {
            CarTypeDialog.show(this, this);
        } else if (R.id.comment_section == id) {
            TaxiCommentDialog.show(this, this, getStorage());
        }
    }

    @Override
    public void onLocationUpdated(final Location location) {
        // A null location keeps the previous point, and when that is also null
        // resolvePositionAddress shows the cannot-locate text.
        if (null != location) {
            mResolvedPos = new LatLng(location.getLatitude(), location.getLongitude());
        }
        resolvePositionAddress(mResolvedPos);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String permissions[],
                                           @NonNull final int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_GRANT_CODE: {
                // Both grants are needed to retry with a full fix here; granting only one shows
                // the cannot-locate text and the settings snackbar.
                if (2 <= grantResults.length
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    resolveLocation(false);
                } else {
                    setLocationText(R.string.taxi_location_cant_locate, getString(R.string.taxi_location_cant_locate_notice));
                    setLocationSnackVisible();
                }
            }
        }
    }

    @Override
    public void onResolvedSuggestsRecyclerItemClick(final int position, final NearbyPlace place) {
        // The tapped place becomes the pickup point and is reverse geocoded like a device fix.
        mResolvedPos = place.getLatLng();
        resolvePositionAddress(mResolvedPos);
        // The place name fills the comment only while it holds no text of the user's own.
        final String comment = getStorage().getTaxiComment();
        // For example, with a stored comment that is empty or equal to the last auto title, the
        // place title replaces it; a typed comment such as "gate 3" is kept.
        if (Strs.isNullOrEmpty(comment) || comment.equals(mPlaceComment)) {
            mPlaceComment = place.getTitle();
            onTaxiCommentChanged(mPlaceComment, null);
        }
        // Closing the list brings back the sections that showNearbyPlaces hid.
        hideNearbyPlaces();
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(final int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull final ConnectionResult result) {
        // Only a message is shown; the client stays in place for later queries.
        Snackbar.make(mContent, R.string.taxi_map_connection_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        // For example, if dpToPx turns 8 dp into 16 px, the map gets 16 px on the left and right
        // and 8 px on the top and bottom.
        final int pd = Math.round(Dimms.dpToPx(MAP_PADDING_DP));
        googleMap.setPadding(pd, pd / 2, pd, pd / 2);

        // With no point yet the camera stays put; resolvePositionAddress calls getMapAsync again
        // so this runs once a point is known.
        if (null != mResolvedPos) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mResolvedPos, RESULT_ZOOM));
        }
    }

    @Override
    public void onCarTypeSelected(final int typeId, final String type) {
        // The type id is stored and the label given by the dialog is shown.
        getStorage().setTaxiCarType(typeId);

        mCarTypeDesc.setText(type);
    }

    @Override
    public void onTaxiCommentChanged(final String comment, final EditText view) {
        // The comment is stored even when empty, and an empty comment shows the notice text in its
        // place.
        getStorage().setTaxiComment(comment);
        if (Strs.isNullOrEmpty(comment)) {
            mCommentDesc.setText(R.string.taxi_comment_notice);
        } else {
            mCommentDesc.setText(comment);
        }
        if (null != view) {
            // A view is passed only when the change comes from the dialog's text field, whose
            // keyboard is then closed.
            forceHideSoftKeyboard(view);
        }
    }

    public void setTaxiMainFragmentListener(final OnTaxiMainFragmentListener listener) {
        mTaxiMainFragmentListener = listener;
    }

    /**
     * Offers a shortcut to the system location settings, used when no provider is on or permission
     * was refused.
     */
    public void setLocationSnackVisible() {
        final Snackbar snack = Snackbar.make(mContent, R.string.taxi_location_off_notice, Snackbar.LENGTH_LONG);
        snack.setAction(R.string.enable, (v) -> {
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        });
        snack.show();
    }

    /**
     * Returns true only with an attached activity, at least one location permission and an
     * available provider. Without permission it asks for both and returns false, and the answer
     * arrives in onRequestPermissionsResult. When isCheckOnly is false it also starts a single
     * NAVIGATION fix whose result arrives in onLocationUpdated.
     */
    protected boolean resolveLocation(final boolean isCheckOnly) {
        boolean res = false;

        final BaseActivity atv = getBaseActivity();
        if (null != atv) {
            final Context ctx = atv.getApplicationContext();
            final int finePermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
            final int coarsePermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Either the fine or the coarse permission is enough to go on.
            if (PackageManager.PERMISSION_GRANTED != finePermission && PackageManager.PERMISSION_GRANTED != coarsePermission) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, PERMISSIONS_GRANT_CODE);
            } else {
                final LocationProvider provider = new LocationManagerProvider();
                final SmartLocation controller = SmartLocation.with(ctx);
                final LocationParams strategy = LocationParams.NAVIGATION;

                // With no provider on, res stays false and the error text and settings snackbar
                // are shown.
                if (!controller.location().state().isAnyProviderAvailable()) {
                    setLocationText(R.string.taxi_location_cant_locate, getString(R.string.taxi_location_cant_locate_notice));
                    setLocationSnackVisible();
                } else {
                    if (!isCheckOnly) {
                        controller.location(provider)
                                .config(strategy)
                                .oneFix()
                                .start(this);
                    }
                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * A null point shows the cannot-locate text. Otherwise the reverse geocode result supplies a
     * street name and a point, which replace mResolvedDst and mResolvedPos, so the stored point
     * can differ from the one passed in; a failed request shows the cannot-locate text.
     */
    protected void resolvePositionAddress(@Nullable final LatLng pos) {
        final BaseActivity atv = getBaseActivity();
        if (null != atv) {
            final Context ctx = getBaseActivity().getApplicationContext();
            if (null == pos) {
                setLocationText(R.string.taxi_location_cant_locate, getString(R.string.taxi_location_cant_locate_notice));
            } else {
                subscribe(execute(new YnxReverseRequest(ctx, pos))
                        .subscribe(
                                ynx -> {
                                    // Only the first object of the reverse geocode response is
                                    // used.
                                    final GeoObjectEntity geo = ynx.getResponse()
                                            .getEntity()
                                            .getObjects()[0]
                                            .getGeoObjectEntity();

                                    final String street = geo.getName();

                                    // The address request is started before the fields change; its
                                    // listener sets mResolvedAddress later, on its own schedule.
                                    execute(new ResolveAddressRequest(ctx, street), new ResolveAddressListener());

                                    mResolvedDst = street;
                                    mResolvedPos = geo.getPoint().getLatLng();

                                    // Asks for the map again so onMapReady moves the camera to the
                                    // new point.
                                    mMap.getMapAsync(this);
                                },
                                ex -> {
                                    setLocationText(R.string.taxi_location_cant_locate, getString(R.string.taxi_location_cant_locate_notice));
                                })
                );
            }
        }
    }

    /**
     * Runs from showNearbyPlaces and after each resolved address, so the list is rebuilt even
     * while hidden. Each likely place becomes a NearbyPlace with its name, address and point, and
     * a fresh adapter with this fragment as click listener replaces the old one.
     */
    protected void updateNearbyPlaces() {
        final Context ctx = getBaseActivity().getApplicationContext();

        @SuppressWarnings("MissingPermission")
        final PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(mApiClient, null);
        result.setResultCallback(likelyPlaces -> {
            final ArrayList<NearbyPlace> list = Collects.newArrayList();
            for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                final Place place = placeLikelihood.getPlace();

                final String title = Strs.nullToEmpty(place.getName().toString());
                // the address of a place may be unknown
                final CharSequence address = place.getAddress();
                // A missing address becomes an empty subtitle.
                final String subtitle = Strs.nullToEmpty(null == address ? null : address.toString());
                final LatLng pos = place.getLatLng();
                final NearbyPlace nearby = new NearbyPlace(title, subtitle, pos);

                list.add(nearby);
            }
            // The Places buffer is released only after all entries have been copied into the list,
            // since its data can't be read after release.
            likelyPlaces.release();

            final NearbyPlacesRecyclerAdapter adapter = new NearbyPlacesRecyclerAdapter(list);
            adapter.setNearbyPlacesItemClickListener(TaxiMainFragment.this);
            mNearbyRecycler.setLayoutManager(new LinearLayoutManager(ctx));
            mNearbyRecycler.setAdapter(adapter);
        });
    }

    protected boolean isNearbyPlacesVisible() {
        // isShown is true only when the list and all its parents are visible.
        return mNearbyRecycler.isShown();
    }

    protected void showNearbyPlaces() {
        // The button text names the next action, and the list and the order sections are shown one
        // at a time.
        mNearbyButton.setText(R.string.taxi_hide_nearby);
        Views.setVisible(mNearbyRecycler);
        Views.setGone(mCarTypeSection, mCommentSection, mButtonsContainer, mSectionHeader);

        updateNearbyPlaces();
    }

    protected void hideNearbyPlaces() {
        mNearbyButton.setText(R.string.taxi_show_nearby);
        Views.setGone(mNearbyRecycler);
        Views.setVisible(mCarTypeSection, mCommentSection, mButtonsContainer, mSectionHeader);
    }

    @SuppressLint("SetTextI18n")
    protected void updatePendingOrdersNotify() {
        // The badge is hidden first and shown only when the count is above zero, so with no
        // pending orders it stays hidden.
        Views.setGone(mPendingOrdersNotify);

        final UserEntity user = getStorage().getUserEntity();
        mOrderWrapper
                .countPendingAsync(user)
                .onSuccess(task -> {
                    final long res = task.getResult();
                    if (0 < res) {
                        Views.setVisible(mPendingOrdersNotify);

                        mPendingOrdersNotify.setText(Long.toString(res));
                    }
                    return null;
                }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * The title comes from a string resource and the text is shown as given.
     */
    protected void setLocationText(final int resTitle, final String text) {
        mLocationNotice.setText(resTitle);
        mLocationAddress.setText(text);
    }

    protected void adjustActionBar() {
        final ActionBar actionBar = getBaseActivity().getSupportActionBar();
        // The title depends on whether the root drawer is visible; the home button shows the menu
        // icon in both cases.
        final boolean isDrawerVisible = isRootDrawerVisible();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isDrawerVisible) {
                actionBar.setTitle(R.string.mintpay);
            } else {
                actionBar.setTitle(R.string.taxi);
            }
        }
    }

    /**
     * Handles ResolveAddressRequest results: a failure clears mResolvedAddress so a later search
     * gets null, and a success stores it, shows its simple form and refreshes the nearby places.
     */
    private class ResolveAddressListener implements RequestListener<ResolvedAddressEntity> {

        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            TaxiMainFragment.this.mResolvedAddress = null;
            setLocationText(R.string.taxi_location_error_title, getString(R.string.taxi_location_error));
        }

        @Override
        public void onRequestSuccess(final ResolvedAddressEntity entity) {
            TaxiMainFragment.this.mResolvedAddress = entity;

            final String addr = Strs.nullToEmpty(mResolvedAddress.toSimpleString());
            setLocationText(R.string.taxi_location_main_title, addr);

            updateNearbyPlaces();
        }

    }

    /**
     * Implemented by the host; the points passed may be null, and the search gets a null address
     * until one is resolved.
     */
    public interface OnTaxiMainFragmentListener {

        void onTaxiMainFragmentEditLocation(@Nullable LatLng pos);

        void onTaxiMainFragmentOrdersClick();

        void onTaxiMainFragmentSearchClick(ResolvedAddressEntity address, LatLng pos);

    }

}
