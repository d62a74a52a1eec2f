/*
 * Holds an error reported as an integer code plus an optional message. Gson maps these to "code"
 * and "message", and the message may be null.
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ErrEntity implements Serializable {

    public ErrEntity(int code, @Nullable String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }

    @SerializedName("code")
    private int mCode;

    @SerializedName("message")
    @Nullable
    private String mMessage;
}
