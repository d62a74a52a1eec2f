/*
 * Geocoding result with a display name, coordinates and a nested address, mapped from JSON by
 * Gson. It offers two labels: the full display name through toString, and a street-and-house label
 * through toSimpleString.
 */
package me.evnts.android.entity.ext.geo;

import com.google.gson.annotations.SerializedName;

import me.evnts.android.util.Strs;

public class OsmGeoEntity {
    @SerializedName("display_name") private String mDisplayName;
    @SerializedName("lat") private double mLat;
    @SerializedName("lon") private double mLon;
    @SerializedName("address") private OsmAddressEntity mAddress;

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        mLon = lon;
    }

    public OsmAddressEntity getAddress() {
        return mAddress;
    }

    public void setAddress(OsmAddressEntity address) {
        mAddress = address;
    }

    /**
     * Never returns null, because a missing display name becomes an empty string.
     */
    @Override
    public String toString() {
        return Strs.nullToEmpty(mDisplayName);
    }

    /**
     * Joins road and house number, so road Main and house 5 give "Main, 5". With no house number
     * only the road is returned, and with no address the result is empty, so the method never
     * returns null.
     */
    public String toSimpleString() {
        String s;
        if (null != mAddress) {
            String street = mAddress.getRoad();
            String house = mAddress.getHouseNumber();
            if (Strs.isNullOrEmpty(house)) {
                s = Strs.nullToEmpty(street);
            } else {
                s = Strs.nullToEmpty(street) + ", " + house;
            }
        } else {
            s = Strs.empty();
        }

        return s;
    }
}
