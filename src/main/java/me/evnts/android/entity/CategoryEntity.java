package me.evnts.android.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Product category; the name comes localised from the server.
 */
public class CategoryEntity implements Serializable {

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;
}
