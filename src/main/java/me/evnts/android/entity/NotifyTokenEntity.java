/*
 * Carries a push notification token for the server. The token type is always set to TOKEN_TYPE and
 * sent as "token_type" next to "token".
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

public class NotifyTokenEntity {

    public static final String TOKEN_TYPE = "gcm";

    public NotifyTokenEntity(String token) {
        mToken = token;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Set by the field initializer and not by the constructor. No setter exists, so an instance
     * built by the constructor reports "gcm".
     */
    @SerializedName("token_type")
    private String mTokenType = TOKEN_TYPE;

    @SerializedName("token")
    private String mToken;
}
