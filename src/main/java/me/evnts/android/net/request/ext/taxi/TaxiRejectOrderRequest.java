/*
 * Sends a bodiless PUT to reject a taxi order, addressed by order id and uuid in the URL path, and
 * parses the reply into TaxiOrderStatusEntity.
 */
package me.evnts.android.net.request.ext.taxi;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.taxi.TaxiOrderStatusEntity;
import me.evnts.android.net.request.JsonPutRequest;
import me.evnts.android.util.Collects;

@UrlPath("/v2/ext/taxi/order/{id}/uuid/{uuid}/reject")
public class TaxiRejectOrderRequest extends JsonPutRequest<TaxiOrderStatusEntity, Void> {
    public static final String ID_PARAM = "id";
    public static final String UUID_PARAM = "uuid";

    private long mId;
    private String mUuid;

    public TaxiRejectOrderRequest(Context context, long id, String uuid) {
        // The body type is Void and the body passed is null, so the PUT carries no payload.
        super(TaxiOrderStatusEntity.class, context, null);
        mId = id;
        mUuid = uuid;
    }

    /**
     * Overrides the inherited flag so that every instance reports itself as authorized.
     */
    @Override
    public boolean isAuthorized() {
        return true;
    }

    /**
     * Fills {id} and {uuid}: the id becomes decimal text, such as 7 → "7", and the uuid is put in
     * unchanged.
     */
    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        params.put(ID_PARAM, Long.toString(mId));
        params.put(UUID_PARAM, mUuid);
        return params;
    }
}
