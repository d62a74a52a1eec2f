/*
 * Fetches a user record from the external users.get endpoint named by @BaseUrl and @UrlPath and
 * parses the reply as VkResponseWrapperEntity. The constructor keeps one id, and getQueryParams
 * sends it as user_ids along with two fixed values, name_case and v.
 */
package me.evnts.android.net.request.ext.vk;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.BaseUrl;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.vk.VkResponseWrapperEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;

@BaseUrl("https://api.vk.com") @UrlPath("/method/users.get")
public class GetVkUserRequest extends JsonGetRequest<VkResponseWrapperEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / // /
    // fields

    private String mUserId;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / // /
    // constructor

    public GetVkUserRequest(Context ctx, String id) {
        super(VkResponseWrapperEntity.class, ctx);
        mUserId = id;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / // /
    // methods

    @Override public Map<String, ?> getQueryParams() {
        // A new map is built on each call, so changing the returned map does not affect later
        // calls; a null id is stored as a null value.
        Map<String, String> query = Collects.newHashMap();
        query.put("user_ids", mUserId);
        query.put("name_case", "Nom");
        query.put("v", "5.44");
        return query;
    }


}
