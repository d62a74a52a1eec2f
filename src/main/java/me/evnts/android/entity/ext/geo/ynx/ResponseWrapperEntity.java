/*
 * Top level of the geocoder reply. The response key leads to ResponseEntity, then on to the object
 * collection, the wrappers, the objects and their points.
 */
package me.evnts.android.entity.ext.geo.ynx;

import com.google.gson.annotations.SerializedName;

public class ResponseWrapperEntity {
    @SerializedName("response") private ResponseEntity mResponse;

    public ResponseWrapperEntity(ResponseEntity response) {
        mResponse = response;
    }

    public ResponseEntity getResponse() {
        return mResponse;
    }
}
