package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Venue. The description is HTML; lat and lon are both present or both absent.
 */
public class SpotEntity implements Serializable {

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getDescription() {
        return mDescription;
    }

    @Nullable
    public String getAddress() {
        return mAddress;
    }

    public IaEntity<LinkEntity> getLinks() {
        return mLinks;
    }

    /**
     * @return true when both coordinates are present and not both 0
     */
    public boolean hasGeoPoint() {
        return mLat != null && mLon != null && (mLat != 0d || mLon != 0d);
    }

    /**
     * @return latitude, 0 when absent
     */
    public double getLat() {
        return (mLat != null) ? mLat : 0d;
    }

    /**
     * @return longitude, 0 when absent
     */
    public double getLon() {
        return (mLon != null) ? mLon : 0d;
    }

    @SerializedName("id")
    private long mId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    @Nullable
    private String mDescription;

    @SerializedName("address")
    @Nullable
    private String mAddress;

    @SerializedName("links")
    private IaEntity<LinkEntity> mLinks;

    @SerializedName("lat")
    @Nullable
    private Double mLat;

    @SerializedName("lon")
    @Nullable
    private Double mLon;
}
