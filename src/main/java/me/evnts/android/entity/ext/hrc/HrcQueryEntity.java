/*
 * Serializable pair of a spot id and a product id, fixed at construction, with no setters and no
 * JSON key names.
 */
package me.evnts.android.entity.ext.hrc;

import java.io.Serializable;

public class HrcQueryEntity implements Serializable {
    private String mSpotId;
    private long mProductId;

    public HrcQueryEntity(String spotId, long productId) {
        mSpotId = spotId;
        mProductId = productId;
    }

    public String getSpotId() {
        return mSpotId;
    }

    public long getProductId() {
        return mProductId;
    }
}
