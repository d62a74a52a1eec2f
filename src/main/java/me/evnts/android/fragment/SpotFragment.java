/*
 * Shows one spot: its description, address, contact links and a map marker, plus a menu action
 * that opens it in an external map app. The spot comes either as an id, which is fetched with
 * SpotRequest, or as an entity passed in the arguments. The view starts in the progress state, and
 * the map is requested asynchronously. Loading begins only in onMapReady, and PlaceListener then
 * fills every section, places the marker and switches to the normal state. MapView lifecycle
 * callbacks are forwarded from the fragment, and taps on the products section go to an optional
 * action listener.
 */
package me.evnts.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import io.inject.InjectView;

import java.util.Locale;

import me.evnts.android.R;
import me.evnts.android.activity.BaseActivity;
import me.evnts.android.annotations.state.Content;
import me.evnts.android.annotations.state.Progress;
import me.evnts.android.dialog.ContactsIntentDialog;
import me.evnts.android.dialog.SimpleDialogFragment;
import me.evnts.android.entity.LinkEntity;
import me.evnts.android.entity.SpotEntity;
import me.evnts.android.net.ResponseHelper;
import me.evnts.android.net.request.get.SpotRequest;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.States;
import me.evnts.android.util.Strs;
import me.evnts.android.util.Views;
import me.evnts.android.view.LinksView;
import me.evnts.android.view.SectionView;

public class SpotFragment extends BaseFragment implements View.OnClickListener, LinksView.OnLinkClickListener, OnMapReadyCallback
{
    /**
     * Argument keys: a nonzero id makes the fragment fetch the spot, and the serialized entity is
     * used only when no id is given.
     */
    public static final String SPOT_ID_EXTRA = "spot_id_extra_key";
    public static final String SPOT_EXTRA = "spot_extra_key";

    // data
    private long mSpotId;
    /**
     * Null until a spot is loaded or passed in; once PlaceListener sets it, a later onMapReady
     * call reuses it instead of requesting again.
     */
    private SpotEntity mSpotEntity;

    // listeners
    private OnSpotFragmentActionListener mActionListener;

    // UI
    @InjectView(R.id.content)
    @Content
    private View mContent;
    @InjectView(R.id.progress)
    @Progress
    private View mProgress;
    @InjectView(R.id.spot)
    private SectionView mDesc;
    @InjectView(R.id.products)
    private SectionView mProducts;
    @InjectView(R.id.address)
    private SectionView mAddress;
    @InjectView(R.id.links)
    private LinksView mContacts;
    @InjectView(R.id.map)
    private MapView mMapView;
    /**
     * Set in onMapReady before any spot data is applied, so PlaceListener can place a marker on
     * it.
     */
    private GoogleMap mMap;

    /**
     * Create new instance by spot id
     * @param spot Spot id
     * @return A new fragment instance
     */
    public static SpotFragment newInstance(long spot)
    {
        final SpotFragment fragment = new SpotFragment();
        final Bundle args = new Bundle();
        args.putLong(SPOT_ID_EXTRA, spot);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create new instance by spot entity
     * @param spot Spot entity
     * @return A new fragment instance
     */
    public static SpotFragment newInstance(SpotEntity spot)
    {
        final SpotFragment fragment = new SpotFragment();
        final Bundle args = new Bundle();
        args.putSerializable(SPOT_EXTRA, spot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null)
        {
            // An id of 0 stands for none, and only then is the entity argument read; when both are
            // given, the id wins and a fresh request is made.
            mSpotId = args.getLong(SPOT_ID_EXTRA, 0);
            if (0 == mSpotId)
            {
                mSpotEntity = (SpotEntity)args.getSerializable(SPOT_EXTRA);
            }
        }
        // Without this the framework never calls onCreateOptionsMenu, so neither the map action
        // nor the action bar title would be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        final View v = inflater.inflate(R.layout.spot_fragment, container, false);
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        final BaseActivity atv = getBaseActivity();
        if (atv != null)
        {
            atv.setSupportActionBar(toolbar);
            // Elevation is given in pixels, so 4 dp is converted first; both steps are skipped
            // when no BaseActivity is attached.
            ViewCompat.setElevation(toolbar, Dimms.dpToPx(4.0F));
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // show progress
        setState(States.PROGRESS);
        mProducts.setOnClickListener(this);
        mAddress.setOnClickListener(this);
        // MapView must receive onCreate with the saved state before getMapAsync; the overrides
        // below forward the remaining lifecycle callbacks it needs.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onResume() {
        // Forwarded before super here and in onPause, but after super in onDestroyView and
        // onLowMemory.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The action bar title is refreshed each time the menu is built, and the map action is
        // hidden whenever the root drawer is visible.
        adjustActionBar();
        inflater.inflate(R.menu.spot_menu, menu);
        final MenuItem mapItem = menu.findItem(R.id.action_map);
        mapItem.setVisible(!isRootDrawerVisible());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res = false;
        final int id = item.getItemId();
        if (R.id.action_map == id)
        {
            // Before a spot has loaded, mSpotEntity is null and showOnMap does nothing, yet the
            // item still counts as handled.
            showOnMap(mSpotEntity);
            res = true;
        }
        else
        {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        if (R.id.products == id)
        {
            // Tapping products does nothing unless a listener was set through
            // setSpotFragmentActionListener.
            if (mActionListener != null)
                mActionListener.onSpotProductsSectionSelected(mSpotEntity);
        }
        else if (R.id.address == id)
        {
            final String title = getString(R.string.address);
            // The dialog text comes from mSpotEntity, which PlaceListener fills when the spot
            // loads.
            final String message = mSpotEntity.getAddress();
            SimpleDialogFragment.show(this, title, message, null, false);
        }
    }

    @Override
    public void onContactClick(LinkEntity contact)
    {
        ContactsIntentDialog.show(this, contact);
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        final Context ctx = getBaseActivity().getApplicationContext();

        mMap = map;

        // A nonzero id with no entity sends SpotRequest through execute. An entity already held,
        // whether passed in or loaded earlier, goes straight to onRequestSuccess on this thread,
        // so both paths fill the view the same way. With id 0 and no entity, neither branch runs
        // and the progress state remains.
        if (0 != mSpotId && mSpotEntity == null)
            execute(new SpotRequest(ctx, mSpotId), new PlaceListener());

        else if (mSpotEntity != null)
            new PlaceListener().onRequestSuccess(mSpotEntity);

    }

    public void setSpotFragmentActionListener(OnSpotFragmentActionListener listener)
    {
        mActionListener = listener;
    }

    /**
     * Adjust activity's action bar
     */
    protected void adjustActionBar()
    {
        final ActionBar actionBar = getBaseActivity().getSupportActionBar();
        // Title choice: a visible drawer gives a fixed string resource, no spot yet gives the
        // generic place string, and otherwise the spot's own title is used.
        final boolean isDrawerVisible = isRootDrawerVisible();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isDrawerVisible)
            {
                actionBar.setTitle(R.string.mintpay);
            }
            else if (mSpotEntity == null)
            {
                actionBar.setTitle(R.string.place);
            }
            else {
                actionBar.setTitle(mSpotEntity.getTitle());
            }
        }
    }

    /**
     * Show the spot on a map via a geo view intent
     */
    protected void showOnMap(SpotEntity spot)
    {
        if (spot != null && spot.hasGeoPoint())
        {
            final String title = spot.getTitle();
            final double lat = spot.getLat();
            final double lon = spot.getLon();
            final String format = "geo:%f,%f?q=(%s)@%f,%f";
            // Locale.ENGLISH keeps '.' as the decimal separator in %f. Example: lat 52.5, lon
            // 13.4, title "Cafe" gives "geo:52.500000,13.400000?q=(Cafe)@52.500000,13.400000".
            // The title is encoded but for its spaces, so characters such as '&' or '#' stay in the
            // query.
            final String uri = String.format(Locale.ENGLISH, format, lat, lon, Uri.encode(title, " "), lat, lon);
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivitySafe(intent);
        }
    }

    /**
     * Listener for place request
     */
    private class PlaceListener implements RequestListener<SpotEntity>
    {
        @Override
        public void onRequestSuccess(SpotEntity spot)
        {
            setTitle(spot.getTitle());

            // Both fields are overwritten from the loaded spot, so the id matches the entity even
            // when the spot arrived as an entity with id 0 in the arguments.
            mSpotId = spot.getId();
            mSpotEntity = spot;

            final String desc = spot.getDescription();
            // A null or empty description hides the section; otherwise the HTML is reduced to
            // plain text before display.
            if (Strs.isNullOrEmpty(desc))
                Views.setGone(mDesc);

            else mDesc.setTextNotice(Html.fromHtml(spot.getDescription()).toString());

            mAddress.setText(Strs.nullToEmpty(spot.getAddress()));
            // getLinks() is dereferenced directly, so a spot reaching this point must carry a
            // links object.
            mContacts.setLinks(spot.getLinks().getItems());
            mContacts.setContactClickListener(SpotFragment.this);

            // The marker and camera are set only for spots with coordinates, and the camera
            // centres on the spot at zoom level 15.
            if (mSpotEntity.hasGeoPoint() && mMap != null) {
                final LatLng point = new LatLng(mSpotEntity.getLat(), mSpotEntity.getLon());
                final MarkerOptions options = new MarkerOptions();
                options.position(point);
                mMap.addMarker(options);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
            }
            // show content
            setState(States.NORMAL);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException)
        {
            // On failure the state still goes to NORMAL so the progress view is hidden. The
            // exception, turned into a message by ResponseHelper, is shown in a long Snackbar
            // anchored to the content view.
            setState(States.NORMAL);
            final ResponseHelper.NetError e = ResponseHelper.handleSpiceException(spiceException, getBaseActivity());
            Snackbar.make(mContent, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Spot actions interface
     */
    public interface OnSpotFragmentActionListener
    {
        /**
         * Called when the products section is tapped, with the spot currently held; this is null
         * if no spot has loaded yet.
         */
        void onSpotProductsSectionSelected(SpotEntity spot);
    }
}
