// Stand-in for the smartlocation library's SmartLocation (not served by any registry): a fluent
// front over a LocationProvider, Android's LocationManager by default.
package io.nlopez.smartlocation;

import android.content.Context;

import io.nlopez.smartlocation.location.LocationProvider;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationManagerProvider;
import io.nlopez.smartlocation.location.utils.LocationState;

public class SmartLocation {

    private final Context mContext;

    private SmartLocation(Context context) {
        mContext = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return location(new LocationManagerProvider());
    }

    public LocationControl location(LocationProvider provider) {
        return new LocationControl(mContext, provider);
    }

    /**
     * Unlike the library's LocationControl, which also offers stop and getLastLocation, this stub
     * can only start updates, so a continuous request is never cancelled through it.
     */
    public static class LocationControl {
        private final Context mContext;
        private final LocationProvider mProvider;
        private LocationParams mParams = LocationParams.NAVIGATION;
        private boolean mOneFix = false;

        LocationControl(Context context, LocationProvider provider) {
            mContext = context;
            mProvider = provider;
            mProvider.init(context);
        }

        public LocationControl config(LocationParams params) {
            mParams = params;
            return this;
        }

        public LocationControl oneFix() {
            mOneFix = true;
            return this;
        }

        public LocationState state() {
            return LocationState.with(mContext);
        }

        /**
         * Without oneFix the updates go on.
         */
        public void start(OnLocationUpdatedListener listener) {
            mProvider.start(listener, mParams, mOneFix);
        }
    }
}
