// Stand-in for Google Play services' AutocompletePrediction (the device's host program, not served here).
package com.google.android.gms.location.places;

public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mDescription;

    AutocompletePrediction(String placeId, String description) {
        mPlaceId = placeId;
        mDescription = description;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public String getDescription() {
        return mDescription;
    }
}
