// Stand-in for Google Play services' PlaceLikelihood (the device's host program, not served here).
package com.google.android.gms.location.places;

public final class PlaceLikelihood {

    private final Place mPlace;

    PlaceLikelihood(Place place) {
        mPlace = place;
    }

    public Place getPlace() {
        return mPlace;
    }
}
