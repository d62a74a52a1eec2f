/*
 * Mutable holder for the address part of a geocoding result, filled from the JSON keys building,
 * house_number and road. OsmGeoEntity reads the road and house number from it to build a short
 * street label.
 */
package me.evnts.android.entity.ext.geo;

import com.google.gson.annotations.SerializedName;

public class OsmAddressEntity {
    @SerializedName("building") private String mBuilding;
    @SerializedName("house_number") private String mHouseNumber;
    @SerializedName("road") private String mRoad;

    public String getBuilding() {
        return mBuilding;
    }

    public void setBuilding(String building) {
        mBuilding = building;
    }

    public String getHouseNumber() {
        return mHouseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        mHouseNumber = houseNumber;
    }

    public String getRoad() {
        return mRoad;
    }

    public void setRoad(String road) {
        mRoad = road;
    }
}
