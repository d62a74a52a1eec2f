/*
 * Holds two signature strings under the keys sha256 and sha256_rsa, plus a contents version that
 * defaults to 1 and has no setter.
 */
package me.evnts.android.entity.mint;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Mint signatures entity simple data transfer object for mint signatures.
 */
public class MintSignaturesEntity implements Serializable {

    public static final int CONTENT_VERSION_1 = 1;

    @SerializedName("contents_version")
    private int mContentsVersion = CONTENT_VERSION_1;

    @SerializedName("sha256")
    private String mSha256;

    @SerializedName("sha256_rsa")
    private String mSha256Rsa;

    public MintSignaturesEntity(String sha256, String sha256Rsa) {
        mSha256 = sha256;
        mSha256Rsa = sha256Rsa;
    }

    /**
     * The no-argument constructor lets Gson build instances through it. That way the field
     * initializer runs, and the version stays 1 when the JSON omits contents_version.
     */
    private MintSignaturesEntity() {
        // hide
    }

    public int getContentsVersion() {
        return mContentsVersion;
    }

    public String getSha256() {
        return mSha256;
    }

    public String getSha256Rsa() {
        return mSha256Rsa;
    }
}
