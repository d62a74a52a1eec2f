// Stand-in for the smartlocation library's LocationManagerProvider (not served by any registry):
// asks Android's LocationManager for fixes (GPS when enabled, else network) on the main looper.
package io.nlopez.smartlocation.location.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.location.LocationProvider;
import io.nlopez.smartlocation.location.config.LocationParams;

public class LocationManagerProvider implements LocationProvider, LocationListener {

    private LocationManager mLocationManager;
    private OnLocationUpdatedListener mListener;

    @Override
    public void init(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void start(OnLocationUpdatedListener listener, LocationParams params, boolean singleUpdate) {
        mListener = listener;
        // The library builds a Criteria from the params and lets LocationManager pick the
        // provider; this stub takes GPS when it is enabled and otherwise network, without checking
        // that network is enabled.
        String provider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (singleUpdate) {
            mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        } else {
            mLocationManager.requestLocationUpdates(provider, params.getInterval(), params.getDistance(),
                    this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mListener.onLocationUpdated(location);
    }
}
