/*
 * Fetches the status of one taxi order by numeric id, placed in the URL path, and parses the reply
 * into TaxiCarEntity.
 */
package me.evnts.android.net.request.ext.taxi;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.taxi.TaxiCarEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;

@UrlPath("/v2/ext/taxi/order/{id}/status")
public class TaxiOrderInfoRequest extends JsonGetRequest<TaxiCarEntity> {
    public static final String ID_PARAM = "id";
    private long mId;

    public TaxiOrderInfoRequest(Context context, long id) {
        super(TaxiCarEntity.class, context);
        mId = id;
    }

    /**
     * Builds a fresh map on each call; Long.toString turns an id of 1234 into "1234" for the {id}
     * placeholder.
     */
    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        params.put(ID_PARAM, Long.toString(mId));
        return params;
    }
}
