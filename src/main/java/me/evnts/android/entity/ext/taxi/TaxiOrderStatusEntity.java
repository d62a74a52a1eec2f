/*
 * Result of a taxi call with an ext result code and an order id, read from JSON. TaxiCarEntity
 * extends it, so car replies carry the same status.
 */
package me.evnts.android.entity.ext.taxi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TaxiOrderStatusEntity implements Serializable {
    /**
     * Codes for ext_result; only EXT_RESULT_SUCCESS counts as success in isSuccessful.
     */
    public static final int EXT_RESULT_SUCCESS = 0;
    public static final int EXT_RESULT_FORBIDDEN = 1;
    public static final int EXT_RESULT_BAD_REQUEST = 2;
    public static final int EXT_RESULT_NOT_FOUND = 3;
    public static final int EXT_RESULT_NO_CARS = 5;
    public static final int EXT_RESULT_REJECTED = 6;


    @SerializedName("ext_result") private int mExtResult;
    @SerializedName("order_id") private long mOrderId;

    public int getExtResult() {
        return mExtResult;
    }

    public void setExtResult(int extResult) {
        mExtResult = extResult;
    }

    public long getOrderId() {
        return mOrderId;
    }

    public void setOrderId(long orderId) {
        mOrderId = orderId;
    }

    /**
     * A reply without ext_result leaves the int at 0, which equals EXT_RESULT_SUCCESS, so it reads
     * as successful.
     */
    public boolean isSuccessful() {
        return mExtResult == EXT_RESULT_SUCCESS;
    }
}
