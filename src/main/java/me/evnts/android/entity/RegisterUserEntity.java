/*
 * Holds a registration request built through setters. It has an email, a password MD5 string and a
 * nested ChallengeEntity, which Gson writes as "email", "pwd_md5" and "challenge".
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

public class RegisterUserEntity {

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPwdMd5() {
        return mPwdMd5;
    }

    public void setPwdMd5(String pwdMd5) {
        mPwdMd5 = pwdMd5;
    }

    /**
     * Serialized as a nested JSON object. It stays null, and is left out under Gson's defaults,
     * until setChallenge is called.
     */
    public ChallengeEntity getChallenge() {
        return mChallenge;
    }

    public void setChallenge(ChallengeEntity challenge) {
        mChallenge = challenge;
    }

    @SerializedName("email")
    private String mEmail;

    @SerializedName("pwd_md5")
    private String mPwdMd5;

    @SerializedName("challenge")
    private ChallengeEntity mChallenge;
}
