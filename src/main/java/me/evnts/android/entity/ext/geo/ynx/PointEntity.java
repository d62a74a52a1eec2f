/*
 * Holds the position string from the pos key and converts it into a map LatLng.
 */
package me.evnts.android.entity.ext.geo.ynx;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class PointEntity {
    @SerializedName("pos") private String mPos;

    public PointEntity(String pos) {
        mPos = pos;
    }

    public String getPos() {
        return mPos;
    }

    /**
     * The string holds two space-separated numbers with longitude first, so "27.5 53.9" gives
     * latitude 53.9 and longitude 27.5. Fewer than two parts, or a part that is not a number,
     * throws.
     */
    public LatLng getLatLng() {
        String[] latLng = mPos.split(" ");
        return new LatLng(Double.valueOf(latLng[1]), Double.valueOf(latLng[0]));
    }
}
