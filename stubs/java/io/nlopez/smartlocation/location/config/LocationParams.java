// Stand-in for the smartlocation library's LocationParams (not served by any registry): update
// interval and distance of a location request.
package io.nlopez.smartlocation.location.config;

public class LocationParams {

    public static final LocationParams NAVIGATION = new LocationParams(500, 0);

    private final long mInterval;
    private final float mDistance;

    private LocationParams(long interval, float distance) {
        mInterval = interval;
        mDistance = distance;
    }

    public long getInterval() {
        return mInterval;
    }

    public float getDistance() {
        return mDistance;
    }
}
