/*
 * Outcome of a receipt verification as read by Gson. It holds a numeric code to compare against
 * the class constants, plus optional schedule text, receipt and title, and an amount.
 */
package me.evnts.android.entity.receipt;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.annotation.Nullable;

public class VerifyResultEntity implements Serializable {

    /**
     * Possible mCode values are 4096 times 1 to 6, so each is distinct. getCode returns the raw
     * int for comparison with these constants.
     */
    public static final int SUCCESS = 4096;
    public static final int ALREADY_VERIFIED = 8192;
    public static final int BLOCKED = 12288;
    public static final int REFUNDED = 16384;
    public static final int INVALID = 20480;
    public static final int VERIFIER_CONFLICT = 24576;

    @SerializedName("code")
    private int mCode;

    /**
     * Kept as the raw JSON string, with no date parsing here, unlike the Date fields in
     * ReceiptEntity.
     */
    @Nullable
    @SerializedName("scheduled_at")
    private String mScheduledAt;

    @Nullable
    @SerializedName("receipt")
    private ReceiptEntity mReceipt;

    @Nullable
    @SerializedName("title")
    private String mTitle;

    /**
     * BigDecimal keeps the amount exactly as Gson reads it from JSON, with no binary
     * floating-point rounding.
     */
    @SerializedName("amount")
    private BigDecimal mAmount;

    private VerifyResultEntity() {
        // do nothing
    }

    public int getCode() {
        return mCode;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getScheduledAt() {
        return mScheduledAt;
    }

    @Nullable
    public ReceiptEntity getReceipt() {
        return mReceipt;
    }

}
