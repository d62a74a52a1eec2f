/*
 * Posts a TaxiOrderEntity to the taxi order endpoint and parses the reply into
 * TaxiOrderStatusEntity.
 */
package me.evnts.android.net.request.ext.taxi;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.taxi.TaxiOrderEntity;
import me.evnts.android.entity.ext.taxi.TaxiOrderStatusEntity;
import me.evnts.android.net.request.JsonPostRequest;

@UrlPath("/v2/ext/taxi/order")
public class TaxiOrderRequest extends JsonPostRequest<TaxiOrderStatusEntity, TaxiOrderEntity> {
    /**
     * The order entity is handed to the inherited POST handling as the request body.
     */
    public TaxiOrderRequest(Context context, TaxiOrderEntity orderEntity) {
        super(TaxiOrderStatusEntity.class, context, orderEntity);
    }
}
