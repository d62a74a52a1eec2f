/*
 * Asks the Facebook Graph API for the profile that belongs to a given access token, and relies on
 * the inherited JSON GET handling to parse the reply into FbProfileEntity.
 */
package me.evnts.android.net.request.ext.fb;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.BaseUrl;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.fb.FbProfileEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;

/**
 * The base URL on this class points the request at the Graph host instead of the app's own server.
 */
@BaseUrl("https://graph.facebook.com")
@UrlPath("/v2.5/me")
public class GetFbUserRequest extends JsonGetRequest<FbProfileEntity> {

    /**
     * Stored as given and sent unchanged as the access_token query value; no null check is made.
     */
    private String mAccessToken;

    public GetFbUserRequest(Context context, String accessToken) {
        super(FbProfileEntity.class, context);
        mAccessToken = accessToken;

    }

    /**
     * Builds a fresh map on each call; "fields" limits the profile to id, name and email.
     */
    @Override
    public Map<String, ?> getQueryParams() {
        Map<String, String> params = Collects.newHashMap();
        params.put("access_token", mAccessToken);
        params.put("fields", "id,name,email");
        params.put("format", "json");
        return params;
    }
}
