/*
 * Reverse-geocodes a map coordinate by running a request through the given SpiceManager. The
 * resulting entity goes to the listener handed to reverse, or null goes to it on failure. The
 * geocoder is itself the request listener and keeps only one listener field.
 */
package me.evnts.android.util.geo;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import me.evnts.android.entity.ext.geo.OsmGeoEntity;
import me.evnts.android.net.request.ext.geo.OsmGeocodeRequest;

public class OsmGeocoder implements RequestListener<OsmGeoEntity> {
    private Context mContext;
    private SpiceManager mManager;

    /**
     * Replaced on each reverse call, and both callbacks read it, so a result goes to whichever
     * listener was set last.
     */
    private ReverseGeocodeListener mReverseGeocodeListener;

    public OsmGeocoder(Context ctx, SpiceManager manager) {
        mContext = ctx;
        mManager = manager;
    }

    public void reverse(LatLng location, ReverseGeocodeListener listener) {
        this.mReverseGeocodeListener = listener;
        mManager.execute(new OsmGeocodeRequest(mContext, location), this);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        this.mReverseGeocodeListener.onReverseGeocode(null);
    }

    @Override
    public void onRequestSuccess(final OsmGeoEntity osmGeoEntity) {
        // If the listener throws while handling the entity, the error is logged and the same
        // listener is called again with null, so it then sees a failure.
        try {
            this.mReverseGeocodeListener.onReverseGeocode(osmGeoEntity);
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
            this.mReverseGeocodeListener.onReverseGeocode(null);
        }
    }

    public interface ReverseGeocodeListener {
        void onReverseGeocode(@Nullable OsmGeoEntity entity);
    }
}
