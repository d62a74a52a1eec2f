/*
 * Middle level of the geocoder reply: maps the GeoObjectCollection key to the collection that
 * holds the featureMember array of found objects.
 */
package me.evnts.android.entity.ext.geo.ynx;

import com.google.gson.annotations.SerializedName;

public class ResponseEntity {
    @SerializedName("GeoObjectCollection") private GeoObjectCollectionEntity mEntity;

    public ResponseEntity(GeoObjectCollectionEntity entity) {
        mEntity = entity;
    }

    public GeoObjectCollectionEntity getEntity() {
        return mEntity;
    }
}
