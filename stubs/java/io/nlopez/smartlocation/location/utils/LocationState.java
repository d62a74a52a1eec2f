// Stand-in for the smartlocation library's LocationState (not served by any registry): provider
// availability read from Android's LocationManager.
package io.nlopez.smartlocation.location.utils;

import android.content.Context;
import android.location.LocationManager;

public class LocationState {

    private final LocationManager mLocationManager;

    private LocationState(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationState with(Context context) {
        return new LocationState(context);
    }

    public boolean isAnyProviderAvailable() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
