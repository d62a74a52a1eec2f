/*
 * Wraps an array of items of any element type, read and written by Gson under the single key "ia".
 */
package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IaEntity<T> implements Serializable {

    public IaEntity(T[] impl) {
        mImpl = impl;
    }

    public T[] getItems() {
        return mImpl;
    }

    @SerializedName("ia")
    private T[] mImpl;
}
