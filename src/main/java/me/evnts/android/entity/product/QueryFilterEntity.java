/*
 * Collects the filter and sort options for a remote product query, which Gson writes as JSON under
 * the annotated keys. Filters use boxed types, so null means an option is not set, and with Gson's
 * default settings such nulls are left out of the output. A new filter asks for published, opened
 * products sorted by launch time in ascending order. Callers narrow it with setters before sending
 * it.
 */
package me.evnts.android.entity.product;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Query filter is an interface for the remote service querying.
 */
public class QueryFilterEntity {

/* SORT_BY */

    public static final String SORT_BY_ID = "id";

    /**
     * Each SORT_BY value names a date or id key that can be passed to setSortBy, but setSortBy
     * itself accepts any string and checks nothing.
     */
    public static final String SORT_BY_EXPIRES_AT = "expires_at";

    public static final String SORT_BY_LAUNCHES_AT = "launches_at";

    public static final String SORT_BY_UPDATED_AT = "updated_at";

    @SerializedName("category")
    private Integer mCategory;

    @SerializedName("spot_id")
    private Long mSpotId;

    @SerializedName("merchant_id")
    private Long mMerchantId;

    /**
     * start_ts and end_ts bound the query in time, and either one may be left null to omit it from
     * the query.
     */
    @SerializedName("start_ts")
    private Date mStartTs;

    @SerializedName("end_ts")
    private Date mEndTs;

    @SerializedName("is_published")
    private Boolean mPublished = true;

    @SerializedName("is_opened")
    private Boolean mOpened = true;

    @SerializedName("is_free")
    private Boolean mFree;

    @SerializedName("sort_by")
    private String mSortBy = SORT_BY_LAUNCHES_AT;

    /**
     * Unlike the filters, this is a primitive boolean, so the sort direction is always written, as
     * true unless it is changed.
     */
    @SerializedName("is_sort_ascending")
    private boolean mSortAscending = true;

    public Integer getCategory() {
        return mCategory;
    }

    public void setCategory(Integer category) {
        mCategory = category;
    }

    public Long getSpotId() {
        return mSpotId;
    }

    public void setSpotId(Long spotId) {
        mSpotId = spotId;
    }

    public Long getMerchantId() {
        return mMerchantId;
    }

    public void setMerchantId(Long merchantId) {
        mMerchantId = merchantId;
    }

    public Date getStartTs() {
        return mStartTs;
    }

    public void setStartTs(Date startTs) {
        mStartTs = startTs;
    }

    public Date getEndTs() {
        return mEndTs;
    }

    public void setEndTs(Date endTs) {
        mEndTs = endTs;
    }

    public Boolean getPublished() {
        return mPublished;
    }

    public void setPublished(Boolean published) {
        mPublished = published;
    }

    public Boolean getOpened() {
        return mOpened;
    }

    public void setOpened(Boolean opened) {
        mOpened = opened;
    }

    public Boolean getFree() {
        return mFree;
    }

    public void setFree(Boolean free) {
        mFree = free;
    }

    public String getSortBy() {
        return mSortBy;
    }

    public void setSortBy(String sortBy) {
        mSortBy = sortBy;
    }

    public boolean isSortAscending() {
        return mSortAscending;
    }

    public void setSortAscending(boolean sortAscending) {
        mSortAscending = sortAscending;
    }
}
