/*
 * Describes an authorized HTTPS PUT that verifies a receipt by its uuid, with no request body. The
 * uuid fills the {uuid} placeholder via getPathParams, and the reply becomes a VerifyResultEntity.
 */
package me.evnts.android.net.request.put;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.receipt.VerifyResultEntity;
import me.evnts.android.net.request.JsonPutRequest;
import me.evnts.android.util.Collects;

@Https
@UrlPath("/v2/receipts/verify/uuid/{uuid}")
public class VerifyReceiptRequest extends JsonPutRequest<VerifyResultEntity, Void>{
    public static final String UUID_PARAM = "uuid";
    private String mUuid;

    public VerifyReceiptRequest(Context ctx, String uuid) {
        super(VerifyResultEntity.class, ctx, null);
        mUuid = uuid;
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }

    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        // The key is UUID_PARAM, which must equal the placeholder name in @UrlPath.
        params.put(UUID_PARAM, mUuid);

        return params;
    }
}
