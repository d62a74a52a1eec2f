/*
 * Carries a password change as two strings, the current and the new password digest, sent by Gson
 * as "outdated_md5" and "renewed_md5". The class does no hashing, so callers must pass digests
 * that are already computed.
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

public class PasswordEditableEntity {

    public PasswordEditableEntity(String outdatedMd5, String renewedMd5) {
        mOutdatedMd5 = outdatedMd5;
        mRenewedMd5 = renewedMd5;
    }

    public String getOutdatedMd5() {
        return mOutdatedMd5;
    }

    public String getRenewedMd5() {
        return mRenewedMd5;
    }

    @SerializedName("outdated_md5")
    private String mOutdatedMd5;

    @SerializedName("renewed_md5")
    private String mRenewedMd5;
}
