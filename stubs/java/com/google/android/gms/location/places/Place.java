// Stand-in for Google Play services' Place (the device's host program, not served here).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final CharSequence mName;
    private final CharSequence mAddress;
    private final LatLng mLatLng;

    Place(CharSequence name, CharSequence address, LatLng latLng) {
        mName = name;
        mAddress = address;
        mLatLng = latLng;
    }

    public CharSequence getName() {
        return mName;
    }

    /**
     * Null when the address is unknown.
     */
    public CharSequence getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
