/*
 * Address returned by a lookup, mapped from JSON with a street title, a resolved type, a building
 * and optional building and section indexes. toSimpleString joins these into one address label.
 */
package me.evnts.android.entity.ext.taxi;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import me.evnts.android.util.Strs;

public class ResolvedAddressEntity implements Serializable {
    @SerializedName("street_title") private String mStreetTitle;
    /**
     * Kept as the raw number received; no constants for it are defined here.
     */
    @SerializedName("resolved_type") private int mResolvedType;
    @SerializedName("building") private String mBuilding;
    @SerializedName("building_index") @Nullable private String mBuildingIndex;
    @SerializedName("building_section_index") @Nullable private String mBuildingSectionIndex;

    public String getStreetTitle() {
        return mStreetTitle;
    }

    public void setStreetTitle(String streetTitle) {
        mStreetTitle = streetTitle;
    }

    public int getResolvedType() {
        return mResolvedType;
    }

    public void setResolvedType(int resolvedType) {
        mResolvedType = resolvedType;
    }

    public String getBuilding() {
        return mBuilding;
    }

    public void setBuilding(String building) {
        mBuilding = building;
    }

    @Nullable
    public String getBuildingIndex() {
        return mBuildingIndex;
    }

    public void setBuildingIndex(@Nullable String buildingIndex) {
        mBuildingIndex = buildingIndex;
    }

    @Nullable
    public String getBuildingSectionIndex() {
        return mBuildingSectionIndex;
    }

    public void setBuildingSectionIndex(@Nullable String buildingSectionIndex) {
        mBuildingSectionIndex = buildingSectionIndex;
    }

    /**
     * Null parts become empty strings first, so the result always contains ", ". The building
     * index is appended with no separator and the section after a slash, so Main, 12, A and 3 give
     * "Main, 12A/3". Without an index the result is "Main, 12/3", and with neither it is "Main,
     * 12".
     */
    public String toSimpleString() {
        String street = Strs.nullToEmpty(mStreetTitle);
        String building = Strs.nullToEmpty(mBuilding);
        String buildingIdx = Strs.nullToEmpty(mBuildingIndex);
        String buildingSectionIdx = Strs.nullToEmpty(mBuildingSectionIndex);

        String rep = street + ", " + building;
        if (!Strs.isNullOrEmpty(buildingIdx)) {
            rep += buildingIdx;
        }
        if (!Strs.isNullOrEmpty(buildingSectionIdx)) {
            rep += "/" + buildingSectionIdx;
        }

        return rep;
    }
}
