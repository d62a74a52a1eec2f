/*
 * Holds one product id read from the product_id key; it is set only through the constructor.
 */
package me.evnts.android.entity.ext.taxi;

import com.google.gson.annotations.SerializedName;

public class ResolvedProductIdEntity {
    @SerializedName("product_id") private long mId;

    public ResolvedProductIdEntity(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }
}
