/*
 * Wraps the featureMember array of a geocoder reply. Each element is a GeoObjectWrapper whose
 * GeoObject holds a name, a description and a point.
 */
package me.evnts.android.entity.ext.geo.ynx;

import com.google.gson.annotations.SerializedName;

public class GeoObjectCollectionEntity {
    @SerializedName("featureMember") private GeoObjectWrapper[] mObjects;

    public GeoObjectCollectionEntity(GeoObjectWrapper[] objects) {
        mObjects = objects;
    }

    public GeoObjectWrapper[] getObjects() {
        return mObjects;
    }
}
