/*
 * Carries a product activation receipt as Gson reads it from JSON, one field per annotated key,
 * with plain getters and setters and no logic. Merchant, owner, spot and address are plain
 * strings, not ids or nested objects. How the two timestamps are parsed depends on the date format
 * of the Gson instance that reads them.
 */
package me.evnts.android.entity.mint;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Receipt for activation of a merchant's product.
 */
public class MintReceiptEntity implements Serializable {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("spot")
    private String mSpot;

    @SerializedName("address")
    private String mAddress;

    @SerializedName("owner")
    private String mOwner;

    @SerializedName("merchant")
    private String mMerchant;

    /**
     * All three identifiers are kept as strings, so leading zeros in the short id and the EAN-8 id
     * are not lost.
     */
    @SerializedName("uuid")
    private String mUuid;

    @SerializedName("short_id")
    private String mShortId;

    @SerializedName("ean8_id")
    private String mEan8Id;

    /**
     * BigDecimal keeps the price exact, so 12.10 stays 12.10 rather than becoming a binary double
     * approximation. The currency is held apart as a code string.
     */
    @SerializedName("price")
    private BigDecimal mPrice;

    @SerializedName("currency_code")
    private String mCurrencyCode;

    /**
     * Both timestamps stay null when their keys are missing.
     */
    @SerializedName("purchased_at")
    private Date mPurchasedAt;

    @SerializedName("modified_at")
    private Date mModifiedAt;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSpot() {
        return mSpot;
    }

    public void setSpot(String spot) {
        mSpot = spot;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public String getMerchant() {
        return mMerchant;
    }

    public void setMerchant(String merchant) {
        mMerchant = merchant;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getShortId() {
        return mShortId;
    }

    public void setShortId(String shortId) {
        mShortId = shortId;
    }

    public String getEan8Id() {
        return mEan8Id;
    }

    public void setEan8Id(String ean8Id) {
        mEan8Id = ean8Id;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    public void setPrice(BigDecimal price) {
        mPrice = price;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public Date getPurchasedAt() {
        return mPurchasedAt;
    }

    public void setPurchasedAt(Date purchasedAt) {
        mPurchasedAt = purchasedAt;
    }

    public Date getModifiedAt() {
        return mModifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        mModifiedAt = modifiedAt;
    }
}
