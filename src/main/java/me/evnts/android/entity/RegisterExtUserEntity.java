/*
 * Holds the request that registers a user through an external account. It has an email, the
 * "insurance" value, and a third-party token whose type is "fb" or "vk". All four fields are set
 * once in the constructor and read through getters.
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

public class RegisterExtUserEntity {

    /**
     * Accepted token types. The constructor does not check tokenType against these, so callers
     * must pass one of them.
     */
    public static final String TOKEN_TYPE_FB = "fb";
    public static final String TOKEN_TYPE_VK = "vk";

    /**
     * Stores the arguments as given, so a null argument becomes a null field, and Gson's default
     * settings leave it out of the JSON.
     */
    public RegisterExtUserEntity(String email, String insurance, String token, String tokenType) {
        mEmail = email;
        mInsurance = insurance;
        mToken = token;
        mTokenType = tokenType;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getInsurance() {
        return mInsurance;
    }

    public String getToken() {
        return mToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    @SerializedName("email")
    private String mEmail;

    @SerializedName("insurance")
    private String mInsurance;

    @SerializedName("token")
    private String mToken;

    @SerializedName("token_type")
    private String mTokenType;
}
