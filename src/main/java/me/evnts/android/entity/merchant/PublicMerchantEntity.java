/*
 * Carries a merchant's public profile, which Gson fills from the JSON keys named in each
 * annotation, with plain getters and setters and no logic. Fields marked nullable may be absent
 * from the reply, so callers must check them. The other fields fall back to Java defaults (0,
 * false, null) when their key is missing.
 */
package me.evnts.android.entity.merchant;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.annotation.Nullable;

import me.evnts.android.entity.IaEntity;
import me.evnts.android.entity.LinkEntity;

/**
 * Merchant contains details about merchant.
 */
public class PublicMerchantEntity implements Serializable {

    @SerializedName("id")
    private long mId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    @Nullable
    private String mDescription;

    @SerializedName("image_url")
    @Nullable
    private String mImageUrl;

    /**
     * The links arrive wrapped in an IaEntity rather than as a bare list, and the getter returns
     * that wrapper as it is. The field is not marked nullable, but it stays null when the reply
     * has no links key, because nothing here supplies a default.
     */
    @SerializedName("links")
    private IaEntity<LinkEntity> mLinks;

    @SerializedName("license")
    @Nullable
    private String mLicense;

    /**
     * Verified and blocked are separate flags, and each reads false when its key is missing.
     */
    @SerializedName("is_verified")
    private boolean mVerified;

    @SerializedName("is_blocked")
    private boolean mBlocked;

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

    @Nullable
    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(@Nullable String imageUrl) {
        mImageUrl = imageUrl;
    }

    @Nullable
    public String getLicense() {
        return mLicense;
    }

    public void setLicense(@Nullable String license) {
        mLicense = license;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public void setVerified(boolean verified) {
        mVerified = verified;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    public IaEntity<LinkEntity> getLinks() {
        return mLinks;
    }

    public void setLinks(IaEntity<LinkEntity> links) {
        mLinks = links;
    }
}
