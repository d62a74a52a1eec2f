package me.evnts.android.entity.product;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.annotation.Nullable;

import me.evnts.android.entity.CurrencyEntity;
import me.evnts.android.entity.IaEntity;

/**
 * Price for a product.
 * <p/>
 * The product price contains information about offered schedule, schedule entries and provides a list of all available
 * timestamps.
 */
public class PriceEntity implements Serializable {

    /**
     * This is an Identifier of the price. May have `0` value if
     * the enclosing product entity has a value of `is_free=true`.
     */
    @SerializedName("id")
    private long mId;

    /**
     * Text title that may be used in the product's schedule which specifies the price.
     */
    @SerializedName("title")
    private String mTitle;

    /**
     * Mentions associated product id.
     */
    @SerializedName("product_id")
    private long mProductId;

    /**
     * Price amount is a decimal value attached to currency.
     */
    @SerializedName("amount")
    private BigDecimal mAmount;

    /**
     * Mentions currency of the seated price with ISO-4217 sited code.
     * Some of the known ones are:
     * <ul>
     * <li><i>974</i> - Belorussian Ruble</li>
     * <li><i>643</i> - Russian Federation Ruble</li>
     * <li><i>978</i> - Euro</li>
     * <li><i>936</i> - Ghana Republic Cedis</li>
     * <li><i>980</i> - Ukrainian Hryvnia</li>
     * <li><i>710</i> - South Africa Republic Rand</li>
     * <li><i>426</i> - Lesotho Republic Loti</li>
     * <li><i>748</i> - Swaziland Lilangeni</li>
     * <li><i>516</i> - Namibia Republic Dollar</li>
     * <li><i>356</i> - Indian Republic Rupee</li>
     * <li><i>826</i> - Great Britain Pound Sterling</li>
     * <li><i>498</i> - Moldavia Republic Leu</li>
     * <li><i>840</i> - United States Dollar US</li>
     * </ul>
     */
    @SerializedName("currency")
    private int mCurrency;

    /**
     * This is a key to find the matching schedule layout of the product.
     * When `schedule_layout_uuid` mentioned
     * use it to find any relations between the product and this price.
     */
    @SerializedName("schedule_layout_uuid")
    @Nullable
    private String mScheduleLayoutUuid;

    /**
     * List of dates represent offered available time entries.
     */
    @SerializedName("schedule_entries")
    @Nullable
    private IaEntity<String> mScheduleEntries;

    /**
     * A timestamp mentions when the price starts to launch.
     */
    @SerializedName("launches_at")
    @Nullable
    private Date mLaunchesAt;

    /**
     * A timestamp mentions when the price stops to launch.
     */
    @SerializedName("expires_at")
    @Nullable
    private Date mExpiresAt;

    /**
     * Count of units that represented by this price.
     */
    @SerializedName("units_count")
    private int mUnitsCount;

    /**
     * First date available for the time entries.
     */
    @Nullable
    private Date mFirstAvailableAt;

    /**
     * An id of 0 is valid for a free product, as noted on the field.
     */
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getProductId() {
        return mProductId;
    }

    public void setProductId(long productId) {
        mProductId = productId;
    }

    /**
     * The amount is a BigDecimal so prices keep exact decimals. It is null when "amount" is
     * absent.
     */
    public BigDecimal getAmount() {
        return mAmount;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    /**
     * An unset currency reads back as 974. Gson leaves a missing "currency" as 0, and
     * setCurrency(0) has the same effect. For example, a stored 0 returns 974, while a stored 840
     * returns 840.
     */
    public int getCurrency() {
        return mCurrency == 0 ? CurrencyEntity.Numbers.BYR : mCurrency;
    }

    public void setCurrency(int currency) {
        mCurrency = currency;
    }

    /**
     * ProductEntity.getScheduleLayout resolves this uuid against the product's layouts, ignoring
     * case. A null value matches no layout.
     */
    @Nullable
    public String getScheduleLayoutUuid() {
        return mScheduleLayoutUuid;
    }

    public void setScheduleLayoutUuid(@Nullable String uuid) {
        mScheduleLayoutUuid = uuid;
    }

    @Nullable
    public IaEntity<String> getScheduleEntries() {
        return mScheduleEntries;
    }

    public void setScheduleEntries(@Nullable IaEntity<String> entries) {
        mScheduleEntries = entries;
    }

    @Nullable
    public Date getLaunchesAt() {
        return mLaunchesAt;
    }

    public void setLaunchesAt(@Nullable Date launchesAt) {
        mLaunchesAt = launchesAt;
    }

    @Nullable
    public Date getExpiresAt() {
        return mExpiresAt;
    }

    public void setExpiresAt(@Nullable Date expiresAt) {
        mExpiresAt = expiresAt;
    }

    /**
     * Gson leaves this at 0 when "units_count" is absent.
     */
    public int getUnitsCount() {
        return mUnitsCount;
    }

    public void setUnitsCount(int unitsCount) {
        mUnitsCount = unitsCount;
    }

    @Nullable
    public Date getFirstAvailableAt() {
        return mFirstAvailableAt;
    }

    public void setFirstAvailableAt(@Nullable Date firstAvailableAt) {
        mFirstAvailableAt = firstAvailableAt;
    }
}
