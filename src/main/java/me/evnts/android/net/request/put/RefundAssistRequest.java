/*
 * Describes an authorized HTTPS PUT that asks for a refund on a transfer. The number given to the
 * constructor fills the {number} placeholder through getPathParams, and the reply is parsed as a
 * ReceiptTransferEntity.
 */
package me.evnts.android.net.request.put;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.net.request.JsonPutRequest;
import me.evnts.android.util.Collects;

@Https
@UrlPath("/v2/transfer/{number}/refund")
public class RefundAssistRequest extends JsonPutRequest<ReceiptTransferEntity, Void> {
    public static final String NUMBER_PARAM = "number";
    private String mNumber;

    public RefundAssistRequest(Context ctx, String number) {
        super(ReceiptTransferEntity.class, ctx, null);
        mNumber = number;
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }

    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        // NUMBER_PARAM must match the {number} placeholder in @UrlPath exactly, or the path is not
        // filled.
        params.put(NUMBER_PARAM, mNumber);

        return params;
    }
}
