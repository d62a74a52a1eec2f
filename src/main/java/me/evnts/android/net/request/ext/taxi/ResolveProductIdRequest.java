/*
 * Asks the app's server to resolve a taxi plate into a product id, with the plate placed in the
 * URL path and the JSON reply parsed into ResolvedProductIdEntity.
 */
package me.evnts.android.net.request.ext.taxi;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ext.taxi.ResolvedProductIdEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;
import me.evnts.android.util.Strs;

@UrlPath("/v2/ext/taxi/plate/{plate}/resolve/product/unsafe")
public class ResolveProductIdRequest extends JsonGetRequest<ResolvedProductIdEntity> {
    public static final String PLATE_PARAM = "plate";
    private String mTaxiPlate;

    public ResolveProductIdRequest(Context context, String taxiPlate) {
        super(ResolvedProductIdEntity.class, context);
        mTaxiPlate = taxiPlate;

    }

    /**
     * The plate goes through Strs.nullToEmpty each time the map is built rather than once in the
     * constructor.
     */
    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        params.put(PLATE_PARAM, Strs.nullToEmpty(mTaxiPlate));
        return params;
    }
}
