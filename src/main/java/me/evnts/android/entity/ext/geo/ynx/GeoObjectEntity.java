/*
 * One geocoded object mapped from the keys name, description and Point. The point carries the
 * position string that PointEntity turns into a LatLng, while the name and description stay plain
 * text.
 */
package me.evnts.android.entity.ext.geo.ynx;

import com.google.gson.annotations.SerializedName;

public class GeoObjectEntity {
    @SerializedName("name") private String mName;
    @SerializedName("description") private String mDescription;
    @SerializedName("Point") private PointEntity mPoint;

    public GeoObjectEntity(String name, String description, PointEntity point) {
        mName = name;
        mDescription = description;
        mPoint = point;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public PointEntity getPoint() {
        return mPoint;
    }
}
