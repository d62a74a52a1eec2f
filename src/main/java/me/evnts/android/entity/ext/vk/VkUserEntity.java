package me.evnts.android.entity.ext.vk;

import com.google.gson.annotations.SerializedName;

/**
 * Item of the VK users.get response. VK sends a numeric id; Gson reads it into the string.
 */
public class VkUserEntity {

    @SerializedName("id") private String mId;

    public String getId() {
        return mId;
    }
}
