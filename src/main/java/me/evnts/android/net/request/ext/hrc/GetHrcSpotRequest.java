/*
 * Fetches one spot by id from the app's own server, filling the {id} placeholder in the URL path,
 * and parses the JSON into HrcSpotEntity.
 */
package me.evnts.android.net.request.ext.hrc;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.hrc.HrcSpotEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;

@UrlPath("/v2/ext/hrc/spot/{id}")
public class GetHrcSpotRequest extends JsonGetRequest<HrcSpotEntity> {
    private static final String ID_PARAM = "id";
    private String mId;

    public GetHrcSpotRequest(Context context, String id) {
        super(HrcSpotEntity.class, context);
        mId = id;
    }

    /**
     * Builds a fresh map on each call; mId is put in as given and is not checked for null.
     */
    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        params.put(ID_PARAM, mId);
        return params;
    }
}
