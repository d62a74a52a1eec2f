/*
 * Holds the user array read from a JSON reply's "response" key; the constructor and getter pass it
 * through unchanged.
 */
package me.evnts.android.entity.ext.vk;

import com.google.gson.annotations.SerializedName;

public class VkResponseWrapperEntity {

    @SerializedName("response")
    private VkUserEntity[] mResponse;

    public VkResponseWrapperEntity(VkUserEntity[] response) {
        mResponse = response;
    }

    public VkUserEntity[] getResponse() {
        return mResponse;
    }
}
