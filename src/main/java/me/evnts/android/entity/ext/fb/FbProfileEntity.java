/*
 * Holds a profile read from JSON with the keys id, email and name. The id is expected to be
 * present, while email and name are marked nullable and may be absent.
 */
package me.evnts.android.entity.ext.fb;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

public class FbProfileEntity {
    @SerializedName("id") private String mId;
    @SerializedName("email") @Nullable private String mEmail;
    @SerializedName("name") @Nullable private String mName;

    public FbProfileEntity(String id, @Nullable String email, @Nullable String name) {
        mId = id;
        mEmail = email;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    @Nullable
    public String getName() {
        return mName;
    }
}
