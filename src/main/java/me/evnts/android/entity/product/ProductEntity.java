package me.evnts.android.entity.product;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

import me.evnts.android.entity.IaEntity;

/**
 * Product is a basic merchandising entity.
 */
public class ProductEntity implements Serializable {

    /**
     * A product key identification.
     */
    @SerializedName("id")
    private long mId;

    /**
     * Product title is a short and contextual phrase.
     */
    @SerializedName("title")
    private String mTitle;

    /**
     * Product description is a long and descriptive text.
     */
    @SerializedName("description")
    @Nullable
    private String mDescription;

    /**
     * Content classification of the product.
     */
    @SerializedName("category")
    private int mCategory;

    /**
     * Spot id associated with the product.
     */
    @SerializedName("spot_id")
    private long mSpotId;

    /**
     * Merchant id associated with the product.
     */
    @SerializedName("merchant_id")
    private long mMerchantId;

    /**
     * A timestamp mentions when was product created.
     */
    @SerializedName("created_at")
    private Date mCreatedAt;

    /**
     * A timestamp mentions when was product updated.
     */
    @SerializedName("updated_at")
    private Date mUpdatedAt;

    /**
     * Image of the product.
     */
    @SerializedName("image_url")
    @Nullable
    private String mImageUrl;

    /**
     * Mentions when product was available to buy. This field can be `null`
     * and be ignored.
     */
    @SerializedName("launches_at")
    @Nullable
    private Date mLaunchesAt;

    /**
     * Mentions when product was disposed to buy. This field can be `null`
     * and be ignored.
     */
    @SerializedName("expires_at")
    @Nullable
    private Date mExpiresAt;

    /**
     * Is true when product is published.
     */
    @SerializedName("is_published")
    private boolean mPublished;

    /**
     * Is true when product is open for
     * the purchase.
     */
    @SerializedName("is_opened")
    private boolean mOpened;

    /**
     * Is true when product is cancelled.
     */
    @SerializedName("is_cancelled")
    private boolean mCancelled;

    /**
     * Is true when product is blocked.
     */
    @SerializedName("is_blocked")
    private boolean mBlocked;

    /**
     * Is true when product is free and can be acquired for free.
     */
    @SerializedName("is_free")
    private boolean mFree;

    /**
     * Is true when product prices may include spare unbounded prices.
     */
    @SerializedName("is_spare_prices")
    private boolean mSparePrices;

    /**
     * Is true when user refunds are forbidden for the product.
     */
    @SerializedName("is_user_refunds_forbidden")
    private boolean mUserRefundsForbidden;

    /**
     * A schedule layouts represented for this product.
     * Prices reference them by {@code schedule_layout_uuid}.
     */
    @SerializedName("schedule_layouts")
    @Nullable
    private IaEntity<ScheduleLayoutEntity> mScheduleLayouts;

    /**
     * Gson leaves absent ids as 0 and absent is_* flags as false. A product missing "is_published"
     * or "is_opened" therefore reads as unpublished and closed.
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

    @Nullable
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(@Nullable String description) {
        mDescription = description;
    }

    public int getCategory() {
        return mCategory;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    public long getSpotId() {
        return mSpotId;
    }

    public void setSpotId(long spotId) {
        mSpotId = spotId;
    }

    public long getMerchantId() {
        return mMerchantId;
    }

    public void setMerchantId(long merchantId) {
        mMerchantId = merchantId;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        mUpdatedAt = updatedAt;
    }

    @Nullable
    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(@Nullable String imageUrl) {
        mImageUrl = imageUrl;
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

    public boolean isPublished() {
        return mPublished;
    }

    public void setPublished(boolean published) {
        mPublished = published;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOpened(boolean opened) {
        mOpened = opened;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    public boolean isFree() {
        return mFree;
    }

    public void setFree(boolean free) {
        mFree = free;
    }

    public boolean isSparePrices() {
        return mSparePrices;
    }

    public void setSparePrices(boolean sparePrices) {
        mSparePrices = sparePrices;
    }

    public boolean isUserRefundsForbidden() {
        return mUserRefundsForbidden;
    }

    public void setUserRefundsForbidden(boolean userRefundsForbidden) {
        mUserRefundsForbidden = userRefundsForbidden;
    }

    @Nullable
    public IaEntity<ScheduleLayoutEntity> getScheduleLayouts() {
        return mScheduleLayouts;
    }

    public void setScheduleLayouts(@Nullable IaEntity<ScheduleLayoutEntity> layouts) {
        mScheduleLayouts = layouts;
    }

    /**
     * Compares against the clock at each call, so the result can change from false to true while
     * the object is held. A null expiry is never over.
     */
    public boolean isOver() {
        // Date.before is strict, so an expiry equal to the current millisecond does not count as
        // over yet.
        return mExpiresAt != null && mExpiresAt.before(new Date());
    }

    /**
     * A spot id of 0 means no spot. It is also what Gson leaves when "spot_id" is absent.
     */
    public boolean hasSpot() {
        return 0 != mSpotId;
    }

    /**
     * Finds the schedule layout with the given uuid, ignoring case.
     *
     * @param layoutUuid uuid of the layout to find.
     * @return the matching layout or {@code null} when there is none.
     */
    @Nullable
    public ScheduleLayoutEntity getScheduleLayout(String layoutUuid) {

        // With no layouts the lookup returns null rather than throwing.
        if (getScheduleLayouts() != null) {
            // Returns the first match in list order. Later layouts sharing the same uuid, in any
            // case, are never returned.
            for (ScheduleLayoutEntity entity : getScheduleLayouts().getItems()) {
                // The call is made on the layout's uuid, so a null layoutUuid simply matches
                // nothing and the method returns null.
                if (entity.getUuid().equalsIgnoreCase(layoutUuid)) {
                    return entity;
                }
            }
        }
        return null;
    }
}
