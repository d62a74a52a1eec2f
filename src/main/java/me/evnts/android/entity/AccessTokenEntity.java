package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth access token; only the bearer string is used.
 */
public class AccessTokenEntity {

    public String getToken() {
        return mToken;
    }

    @SerializedName("access_token")
    private String mToken;
}
