/*
 * Holds a purchase request that callers fill in through setters before Gson serializes it. The
 * product id is a primitive and defaults to 0 if never set. The other fields are nullable, and
 * Gson's default settings leave null fields out of the JSON, so an unset price, schedule, amount,
 * currency or inner number is not sent.
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import javax.annotation.Nullable;

public class PurchaseEntity {

    @SerializedName("product_id")
    private long mProductId;

    /**
     * Boxed Long, so "not chosen" (null) stays distinct from an id of 0.
     */
    @SerializedName("price_id")
    @Nullable
    private Long mPriceId;

    @SerializedName("scheduled_at")
    @Nullable
    private String mScheduledAt;

    @SerializedName("amount")
    @Nullable
    private BigDecimal mAmount;

    /**
     * A currency code as text, unlike ReceiptTransferEntity, which stores the currency as an int.
     */
    @SerializedName("currency")
    @Nullable
    private String mCurrency;

    @SerializedName("inner_number")
    @Nullable
    private String mInnerNumber;

    public long getProductId() {
        return mProductId;
    }

    public void setProductId(long productId) {
        mProductId = productId;
    }

    @Nullable
    public Long getPriceId() {
        return mPriceId;
    }

    public void setPriceId(@Nullable Long priceId) {
        mPriceId = priceId;
    }

    @Nullable
    public String getScheduledAt() {
        return mScheduledAt;
    }

    public void setScheduledAt(@Nullable String scheduledAt) {
        mScheduledAt = scheduledAt;
    }

    @Nullable
    public BigDecimal getAmount() {
        return mAmount;
    }

    public void setAmount(@Nullable BigDecimal amount) {
        mAmount = amount;
    }

    @Nullable
    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(@Nullable String currency) {
        mCurrency = currency;
    }

    @Nullable
    public String getInnerNumber() {
        return mInnerNumber;
    }

    public void setInnerNumber(@Nullable String innerNumber) {
        mInnerNumber = innerNumber;
    }
}
