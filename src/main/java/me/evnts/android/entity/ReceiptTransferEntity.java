/*
 * Holds a payment transfer record read from server JSON. The private constructor leaves Gson's
 * reflection as the way to create one, and no setters follow, so fields change only during
 * deserialization. Status and method are int codes listed in the nested interfaces. Currency is an
 * int that can be passed to new CurrencyEntity(int) when it is one of the five numbers that class
 * knows.
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.annotation.Nullable;

public class ReceiptTransferEntity implements Serializable {

    /**
     * Values the status field can hold. Other numbers can still arrive from JSON, since nothing
     * here checks them.
     */
    public interface Status {
        int COMPLETED = 1;
        int DECLINED = 2;
        int PENDING = 3;
        int REFUNDED = 4;
    }

    public interface Method {
        int ASSIST = 3;
    }

    /**
     * No arguments and private, so application code cannot build an empty record.
     */
    private ReceiptTransferEntity() {}

    public long getId() {
        return mId;
    }

    public String getInnerNumber() {
        return mInnerNumber;
    }

    @Nullable
    public String getOuterNumber() {
        return mOuterNumber;
    }

    public BigDecimal getPriceAmount() {
        return mPriceAmount;
    }

    public BigDecimal getClientFeeAmount() {
        return mClientFeeAmount;
    }

    public BigDecimal getTotalAmount() {
        return mTotalAmount;
    }

    /**
     * A numeric currency code such as 643 or 840, not the alphabetic code.
     */
    public int getCurrency() {
        return mCurrency;
    }

    public int getMethod() {
        return mMethod;
    }

    public long getPayerId() {
        return mPayerId;
    }

    public long getPayeeId() {
        return mPayeeId;
    }

    public int getStatus() {
        return mStatus;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    @Nullable
    public Date getCompletedAt() {
        return mCompletedAt;
    }

    @Nullable
    public String getComment() {
        return mComment;
    }

    public long getProductId() {
        return mProductId;
    }

    public long getPriceId() {
        return mPriceId;
    }

    @Nullable
    public String getScheduledAt() {
        return mScheduledAt;
    }

    public long getReceiptId() {
        return mReceiptId;
    }

    @SerializedName("id")
    private long mId;

    @SerializedName("inner_number")
    private String mInnerNumber;

    @SerializedName("outer_number")
    @Nullable
    private String mOuterNumber;

    @SerializedName("price_amount")
    private BigDecimal mPriceAmount;

    @SerializedName("client_fee_amount")
    private BigDecimal mClientFeeAmount;

    @SerializedName("total_amount")
    private BigDecimal mTotalAmount;

    /**
     * A primitive int: if the "currency" key is missing, Gson leaves 0, and CurrencyEntity(int)
     * rejects 0.
     */
    @SerializedName("currency")
    private int mCurrency;

    @SerializedName("method")
    private int mMethod;

    @SerializedName("payer_id")
    private long mPayerId;

    @SerializedName("payee_id")
    private long mPayeeId;

    @SerializedName("status")
    private int mStatus;

    /**
     * Parsed by whatever Date adapter the Gson instance is configured with.
     */
    @SerializedName("created_at")
    private Date mCreatedAt;

    @SerializedName("completed_at")
    @Nullable
    private Date mCompletedAt;

    @SerializedName("comment")
    @Nullable
    private String mComment;

    @SerializedName("product_id")
    private long mProductId;

    /**
     * A primitive long here, unlike PurchaseEntity's nullable Long, so a missing or null
     * "price_id" reads as 0.
     */
    @SerializedName("price_id")
    private long mPriceId;

    @SerializedName("scheduled_at")
    @Nullable
    private String mScheduledAt;

    @SerializedName("receipt_id")
    private long mReceiptId;
}
