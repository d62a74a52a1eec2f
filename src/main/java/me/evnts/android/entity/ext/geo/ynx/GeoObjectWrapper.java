/*
 * Unwraps one featureMember entry, whose only content is the GeoObject key. Callers go through
 * getGeoObjectEntity to reach the name, description and point.
 */
package me.evnts.android.entity.ext.geo.ynx;

import com.google.gson.annotations.SerializedName;

public class GeoObjectWrapper {
    @SerializedName("GeoObject") private GeoObjectEntity mGeoObjectEntity;

    public GeoObjectWrapper(GeoObjectEntity entity) {
        mGeoObjectEntity = entity;
    }

    public GeoObjectEntity getGeoObjectEntity() {
        return mGeoObjectEntity;
    }
}
