/*
 * Read-only receipt record that Gson fills from snake_case JSON keys. It holds ids, a uuid, status
 * flags and two timestamps. No setter exists, so a receipt's values are fixed once it is
 * deserialized.
 */
package me.evnts.android.entity.receipt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

public class ReceiptEntity implements Serializable {

    @SerializedName("id")
    private long mId;

    @SerializedName("product_id")
    private long mProductId;

    @SerializedName("price_id")
    private long mPriceId;

    @SerializedName("user_id")
    private long mUserId;

    /**
     * Primitive long, so a missing or null checked_user_id deserializes as 0 rather than null.
     */
    @SerializedName("checked_user_id")
    private long mCheckedUserId;

    @SerializedName("uuid")
    private String mUuid;

    @SerializedName("blocked")
    private boolean mBlocked;

    @SerializedName("returned")
    private boolean mReturned;

    @SerializedName("bought_at")
    private Date mBoughtAt;

    /**
     * Null when the JSON omits checked_at or sends it as null, so callers of getCheckedAt must
     * check before use.
     */
    @Nullable
    @SerializedName("checked_at")
    private Date mCheckedAt;

    /**
     * The private no-arg constructor stops other code from building receipts, while Gson can still
     * instantiate the class through reflection.
     */
    private ReceiptEntity() {
        // do nothing
    }

    public long getId() {
        return mId;
    }

    public long getProductId() {
        return mProductId;
    }

    public long getPriceId() {
        return mPriceId;
    }

    public long getUserId() {
        return mUserId;
    }

    public long getCheckedUserId() {
        return mCheckedUserId;
    }

    public String getUuid() {
        return mUuid;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public boolean isReturned() {
        return mReturned;
    }

    @Nullable
    public Date getCheckedAt() {
        return mCheckedAt;
    }

    public Date getBoughtAt() {
        return mBoughtAt;
    }
}
