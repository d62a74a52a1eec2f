/*
 * Lets the user pick a taxi location by moving the map under a fixed marker or by typing into a
 * field that offers place suggestions, and reports the chosen text and coordinates to an
 * OnTaxiMapListener. Each camera move starts a reverse geocoding request whose result fills the
 * text field and recenters the map. Typing at least three characters while the suggestion panel is
 * open queries Places autocomplete, and picking a suggestion loads that place, cleans its address
 * and moves the camera. The fields mLastLocation, mIgnoreOnCameraChange and mManualLocation are
 * shared by these paths and decide what Apply sends. The Places client is connected from onStart
 * to onStop, and the fragment forwards its lifecycle calls to the MapView.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.inject.InjectView;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import me.evnts.android.R;
import me.evnts.android.adapter.list.PredictionRecyclerAdapter;
import me.evnts.android.entity.ext.geo.ynx.GeoObjectEntity;
import me.evnts.android.entity.ext.geo.ynx.GeoObjectWrapper;
import me.evnts.android.net.request.ext.geo.YnxReverseRequest;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;

/**
 * Displays map for taxi fragment.
 */
public class TaxiMapFragment extends BaseFragment implements
        View.OnClickListener, GoogleMap.OnCameraChangeListener,
        OnMapReadyCallback, View.OnFocusChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        TextWatcher, ResultCallback<AutocompletePredictionBuffer>,
        PredictionRecyclerAdapter.OnPredictionRecyclerItemClickListener {
    private static final String POS_EXTRA = "pos_extra_key";
    /**
     * Southwest and northeast corners of the box passed as bounds to every autocomplete query;
     * copyAutocompleteBufferFiltered then also filters the suggestions by their description text.
     */
    private static final LatLngBounds MSK_BOUNDS = new LatLngBounds(
            new LatLng(53.850311, 27.482000), new LatLng(53.956059, 27.687410));
    /**
     * Zoom used for the initial position and for a picked suggestion; reverse geocoding results
     * only pan the map and keep the current zoom.
     */
    private static final float RESULT_ZOOM = 16f;

    /**
     * Removed from the addresses of picked places; MSK_POSTFIX and BLR_POSTFIX must also appear in
     * a suggestion's description for it to be listed.
     */
    private static final String MSK_POSTFIX = "Минск";
    private static final String BLR_POSTFIX = "Беларусь";
    private static final String MSK_REGION_POSTFIX = "Минская область";
    /**
     * Matches six digits starting with 2 anywhere in the address, so it also cuts such a run out
     * of a longer number.
     */
    private static final String POSTCODE_POSTFIX_REGEX = "2[0-9]{5}";

    @InjectView(R.id.map)
    private MapView mMap;
    @InjectView(R.id.location)
    private EditText mLocation;
    @InjectView(R.id.location_action)
    private ImageButton mLocationAction;
    @InjectView(R.id.location_progress)
    private View mLocationProgress;
    @InjectView(R.id.suggests_container)
    private View mSuggestsContainer;
    @InjectView(R.id.suggests_status)
    private TextView mSuggestsStatus;
    @InjectView(R.id.suggests_list)
    private RecyclerView mSuggestsList;
    @InjectView(R.id.marker)
    private View mMarker;
    @InjectView(R.id.navigate_up)
    private ImageButton mNavigateUp;
    @InjectView(R.id.apply)
    private FloatingActionButton mApply;

    private OnTaxiMapListener mTaxiMapListener;
    private GoogleApiClient mApiClient;
    /**
     * Position reported on Apply: first the argument passed in, then the point returned by reverse
     * geocoding or by a picked place.
     */
    private LatLng mLastLocation;
    /**
     * Set just before the fragment itself moves the camera, so the camera change that follows does
     * not start another reverse lookup; that skipped change clears the flag again.
     */
    private boolean mIgnoreOnCameraChange = false;
    /**
     * True only after the keyboard Done action, meaning the typed text is sent as is; a location
     * taken from the map or from a suggestion resets it.
     */
    private boolean mManualLocation = false;

    /**
     * pos may be null, in which case the map keeps its default camera; otherwise onMapReady
     * centers on it.
     */
    public static TaxiMapFragment newInstance(@Nullable LatLng pos) {
        TaxiMapFragment fragment = new TaxiMapFragment();
        Bundle args = new Bundle();
        args.putParcelable(POS_EXTRA, pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            mLastLocation = args.getParcelable(POS_EXTRA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.taxi_map_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context ctx = getBaseActivity().getApplicationContext();
        // MapView needs the host's lifecycle forwarded; this call is matched by onResume, onPause,
        // onDestroy and onLowMemory below.
        mMap.onCreate(savedInstanceState);
        mMap.getMapAsync(this);
        mLocation.addTextChangedListener(this);
        mLocation.setOnFocusChangeListener(this);
        mLocationAction.setOnClickListener(this);
        mNavigateUp.setOnClickListener(this);
        mApply.setOnClickListener(this);

        mSuggestsList.setLayoutManager(new LinearLayoutManager(ctx));
        mSuggestsList.setItemAnimator(new DefaultItemAnimator());

        // The client for both Places APIs is built here but only connected in onStart, so
        // autocomplete and place lookups depend on the fragment being started.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx);
        builder.addApi(Places.GEO_DATA_API);
        builder.addApi(Places.PLACE_DETECTION_API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        mApiClient = builder.build();

        // Done on the keyboard submits the typed text directly: the flag marks it as manual, and
        // the simulated Apply click reports it together with the last known coordinates.
        mLocation.setOnEditorActionListener((textView, action, event) -> {
            boolean res = false;
            if (EditorInfo.IME_ACTION_DONE == action) {
                forceHideSoftKeyboard(mLocation);
                mManualLocation = true;
                mApply.performClick();
                res = true;
            }
            return res;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mApiClient.connect();
    }

    @Override
    public void onResume() {
        mMap.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMap.onPause();
        super.onPause();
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
    public void onMapReady(GoogleMap map) {
        // Without a map the center marker is hidden; otherwise camera changes start driving
        // reverse geocoding.
        if (map != null) {
            map.setOnCameraChangeListener(this);
            if (mLastLocation != null) {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mLastLocation, RESULT_ZOOM);
                map.moveCamera(update);
            }
        } else {
            Views.setGone(mMarker);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back first closes an open suggestion panel and only then leaves the screen through the
        // listener.
        if (R.id.navigate_up == id) {
            if (mSuggestsContainer.isShown()) {
                setSuggestsListVisible(false);
            } else if (mTaxiMapListener != null) {
                mTaxiMapListener.onTaxiMapNavigateUp();
            }
        } else if (R.id.apply == id) {
            if (mTaxiMapListener != null) {
                mTaxiMapListener.onTaxiMapLocationSet(Views.getText(mLocation), mLastLocation, mManualLocation);
            }
        } else if (R.id.location_action == id) {
            // While the panel is open this button shows the close icon and resets the field;
            // otherwise it shows the pencil icon and opens the panel.
            if (mSuggestsContainer.isShown()) {
                mLocation.setText(Strs.nullToEmpty(null));
            } else {
                setSuggestsListVisible(true);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining or losing focus on the text field opens or closes the suggestion panel.
        setSuggestsListVisible(hasFocus);
    }

    @Override
    public void onCameraChange(CameraPosition pos) {
        Context ctx = getBaseActivity().getApplicationContext();
        if (!mIgnoreOnCameraChange) {
            // Reverse geocodes the new map center. The first object in the response gives the name
            // shown in the field and the point the camera snaps to. Errors go to the empty
            // handler, which leaves the field unchanged.
            subscribe(execute(new YnxReverseRequest(ctx, pos.target)).subscribe(wrapper -> {
                GeoObjectWrapper[] objects = wrapper.getResponse().getEntity().getObjects();
                GeoObjectEntity entity = objects[0].getGeoObjectEntity();

                mLocation.setText(entity.getName());
                // The flag is set before the camera animates, so the change caused by the snap is
                // skipped; otherwise each snap would start another lookup.
                mIgnoreOnCameraChange = true;
                mLastLocation = entity.getPoint().getLatLng();
                mManualLocation = false;

                mMap.getMapAsync(map -> {
                    map.animateCamera(CameraUpdateFactory.newLatLng(mLastLocation));
                    // Apply is enabled once the map is available, which ends the disabled state
                    // set when a suggestion is picked.
                    Views.setEnabled(mApply);
                });
            }, ex -> {}));
        } else {
            mIgnoreOnCameraChange = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Queries only while the panel is shown and the text has at least three characters. Typing
        // "Le" sends nothing, and every keystroke from "Len" on sends its own query. Text set by
        // geocoding while the panel is closed sends none.
        if (mSuggestsContainer.isShown() && s != null && 3 <= s.length()) {
            setSuggestsProgressVisible(true);

            String query = Strs.nullToEmpty(s.toString());
            PendingResult<AutocompletePredictionBuffer> result = Places
                    .GeoDataApi
                    .getAutocompletePredictions(mApiClient, query, MSK_BOUNDS, null);
            result.setResultCallback(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onResult(@NonNull AutocompletePredictionBuffer buffer) {
        // Results arrive here through the callback set in onTextChanged; the buffer is copied into
        // plain objects first so it can be released right after.
        setSuggestsProgressVisible(false);
        renderSuggestionsList(copyAutocompleteBufferFiltered(buffer));
        buffer.release();
    }

    @Override
    public void onPredictionRecyclerItemClick(int pos, PlaceAutocomplete p) {
        forceHideSoftKeyboard(mLocation);
        setSuggestsListVisible(false);
        // Closing the list enables Apply and ends progress, so both are set after it. Apply stays
        // disabled until the camera has moved to the chosen place.
        Views.setDisabled(mApply);
        setSuggestsProgressVisible(true);
        // Fetches the full details for the chosen prediction's id; the callback below handles the
        // answer.
        PendingResult<PlaceBuffer> buf = Places.GeoDataApi.getPlaceById(mApiClient, p.getId());
        buf.setResultCallback(places -> {
            if (places.getStatus().isSuccess()) {
                // Only the first place in the buffer is used, since the lookup is for a single id.
                Place place = places.get(0);
                LatLng latLng = place.getLatLng();
                String adr = place.getAddress().toString();
                // Commas become spaces, then the country, region, city and postcode parts are cut
                // out and the ends trimmed; spaces left between the remaining words are not
                // collapsed. The region text is removed before MSK_POSTFIX because it contains the
                // city text, and removing the city first would leave the rest of the region word
                // behind.
                String adrFiltered = Strs.nullToEmpty(adr).replace(',', ' ')
                        .replace(BLR_POSTFIX, "")
                        .replace(MSK_REGION_POSTFIX, "")
                        .replace(MSK_POSTFIX, "")
                        .replaceAll(POSTCODE_POSTFIX_REGEX, "").trim();
                mLocation.setText(adrFiltered);
                mIgnoreOnCameraChange = true;
                mLastLocation = latLng;
                // A chosen place moves the map, so the text no longer counts as typed.
                mManualLocation = false;
                mMap.getMapAsync(map -> {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(mLastLocation, RESULT_ZOOM));
                    Views.setEnabled(mApply);
                });
                setSuggestsProgressVisible(false);
            }
            // Released whatever the status.
            places.release();
        });
    }

    @Override
    public void onConnected(Bundle bundle) {/*NOP*/}

    @Override
    public void onConnectionSuspended(int i) {/*NOP*/}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // A failed connection is only reported to the user with a snackbar over the map.
        Snackbar.make(mMap, R.string.taxi_map_connection_error, Snackbar.LENGTH_LONG).show();
    }

    public void setTaxiMapListener(OnTaxiMapListener l) {
        mTaxiMapListener = l;
    }

    protected void renderSuggestionsList(List<PlaceAutocomplete> list) {
        // With no matches the status text takes the list's place; otherwise each result set gets a
        // new adapter with this fragment as its click listener.
        if (Collects.isEmpty(list)) {
            Views.setInvisible(mSuggestsList);
            Views.setVisible(mSuggestsStatus);
        } else {
            PredictionRecyclerAdapter adapter = new PredictionRecyclerAdapter(list);
            adapter.setPredictionItemClickListener(this);
            mSuggestsList.setAdapter(adapter);
            Views.setVisible(mSuggestsList);
            Views.setInvisible(mSuggestsStatus);
        }
    }

    /**
     * Swaps the action button for the progress view and disables the button, so the field cannot
     * be reset or the panel reopened while a request runs.
     */
    protected void setSuggestsProgressVisible(boolean isVisible) {
        if (isVisible) {
            Views.setInvisible(mLocationAction);
            Views.setDisabled(mLocationAction);
            Views.setVisible(mLocationProgress);
        } else {
            Views.setInvisible(mLocationProgress);
            Views.setVisible(mLocationAction);
            Views.setEnabled(mLocationAction);
        }
    }

    /**
     * Opening the panel disables and hides Apply and disables the map, leaving the user to pick or
     * type. Closing restores them, moves focus to Apply and ends any progress.
     */
    protected void setSuggestsListVisible(boolean isVisible) {
        if (isVisible) {
            Views.setDisabled(mMap, mApply);
            Views.setGone(mApply);
            Views.setEnabled(mSuggestsContainer);
            Views.setVisible(mSuggestsContainer);
            mLocation.requestFocus();
            mLocationAction.setImageResource(R.drawable.ic_close_grey600_24dp);
        } else {
            Views.setEnabled(mMap, mApply);
            Views.setVisible(mApply);
            Views.setDisabled(mSuggestsContainer);
            Views.setGone(mSuggestsContainer);
            mLocation.clearFocus();
            mApply.requestFocus();
            mLocationAction.setImageResource(R.drawable.ic_pencil_grey600_24dp);
            setSuggestsProgressVisible(false);
        }
    }

    /**
     * A null buffer yields an empty list; a prediction is kept only if its description contains
     * BLR_POSTFIX or MSK_POSTFIX.
     */
    protected List<PlaceAutocomplete> copyAutocompleteBufferFiltered(AutocompletePredictionBuffer buf) {
        ArrayList<PlaceAutocomplete> list = Collects.newArrayList();
        if (buf != null) {
            for (AutocompletePrediction p : buf) {
                String id = p.getPlaceId();
                String desc = Strs.nullToEmpty(p.getDescription());
                if (desc.contains(BLR_POSTFIX) || desc.contains(MSK_POSTFIX)) {
                    list.add(new PlaceAutocomplete(id, desc));
                }
            }
        }
        return list;
    }

    /**
     * Plain copy of one prediction that outlives the released buffer; its id is later passed to
     * getPlaceById.
     */
    public static class PlaceAutocomplete {
        private String mId;
        private String mDescription;

        public PlaceAutocomplete(String id, String description) {
            mId = id;
            mDescription = description;
        }

        public String getId() {
            return mId;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /**
     * Implemented by the host; isManualInputSet tells whether the description is typed text rather
     * than a geocoded or picked address.
     */
    public interface OnTaxiMapListener {
        void onTaxiMapLocationSet(String description, LatLng pos, boolean isManualInputSet);
        void onTaxiMapNavigateUp();
    }
}
