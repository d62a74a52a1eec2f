/*
 * Pairs an access token with the user it belongs to, serialized by Gson as the "token" and "user"
 * objects.
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

public class ExtAccessTokenEntity {

    public ExtAccessTokenEntity(AccessTokenEntity token, UserEntity user) {
        mToken = token;
        mUser = user;
    }

    public AccessTokenEntity getToken() {
        return mToken;
    }

    public UserEntity getUser() {
        return mUser;
    }

    @SerializedName("token")
    private AccessTokenEntity mToken;

    @SerializedName("user")
    private UserEntity mUser;
}
