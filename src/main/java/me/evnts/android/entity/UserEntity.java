package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

public class UserEntity {

    public long getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    @Nullable
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * One of the role values known to Roles: 0, 4096, 8192 or 12288.
     */
    public int getRole() {
        return mRole;
    }

    @SerializedName("id")
    private long mId;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("name")
    @Nullable
    private String mName;

    @SerializedName("image_url")
    @Nullable
    private String mImageUrl;

    @SerializedName("role")
    private int mRole;
}
