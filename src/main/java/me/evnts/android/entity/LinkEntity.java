/*
 * Describes one contact link: a kind constant chosen from the KIND_* values and a raw string
 * value. The kind decides which icon string resource toSymbol returns. It also decides whether
 * toDisplayString shows the raw value or only the part after its last slash, as used for social
 * profile links.
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import me.evnts.android.R;
import me.evnts.android.util.Strs;

public class LinkEntity implements Serializable {

    public static final int KIND_EMAIL = 1;
    public static final int KIND_PHONE = 2;

    public static final int KIND_TWITTER = 3;
    public static final int KIND_FACEBOOK = 4;
    public static final int KIND_VK = 5;
    public static final int KIND_INSTAGRAM = 6;

    public static final int KIND_WWW = 7;

    public int getKind() {
        return mKind;
    }

    public void setKind(int kind) {
        mKind = kind;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public int toSymbol() {
        // Starts as the email icon, so a kind outside the listed constants, including 0 when
        // "kind" is absent, still maps to a valid resource.
        int result = R.string.icon_email;
        switch (mKind) {
            case KIND_EMAIL:
                result = R.string.icon_email;
                break;
            case KIND_PHONE:
                result = R.string.icon_phone;
                break;
            case KIND_FACEBOOK:
                result = R.string.icon_facebook;
                break;
            case KIND_INSTAGRAM:
                result = R.string.icon_instagram;
                break;
            case KIND_TWITTER:
                result = R.string.icon_twitter;
                break;
            case KIND_VK:
                result = R.string.icon_vk;
                break;
            case KIND_WWW:
                result = R.string.icon_home;
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        return mValue;
    }

    public String toDisplayString() {
        String result;
        // Email, phone and web values are shown as stored. Social kinds are cut down to their last
        // path segment. Unknown kinds fall back to toString, which also returns the raw value.
        switch (mKind) {

            case KIND_EMAIL:
            case KIND_PHONE:
            case KIND_WWW:
                result = mValue;
                break;

            case KIND_FACEBOOK:
            case KIND_VK:
            case KIND_INSTAGRAM:
            case KIND_TWITTER:
                result = extractUser(mValue);
                break;

            default:
                result = toString();
                break;
        }
        return result;
    }

    /**
     * Returns what follows the last "/": "a/b/name" gives "name", "a/name/" gives an empty string,
     * and a value with no slash comes back whole because lastIndexOf returns -1. Null or empty
     * input goes through Strs.nullToEmpty instead of being split.
     */
    protected String extractUser(String value) {
        final String result;
        if (Strs.isNullOrEmpty(value)) {
            result = Strs.nullToEmpty(value);
        } else {
            final int slash = value.lastIndexOf("/");
            result = value.substring(slash + 1);
        }
        return result;
    }

    @SerializedName("kind")
    private int mKind;

    @SerializedName("value")
    private String mValue;
}
