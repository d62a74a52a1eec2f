/*
 * Describes an authorized HTTPS PUT that declines a receipt transfer. The transfer number is
 * stored at construction and returned by getPathParams to fill the {number} placeholder of the
 * path, and the reply is parsed as a ReceiptTransferEntity.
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
@UrlPath("/v2/transfer/receipt/number/{number}/decline")
public class DeclineTransferRequest extends JsonPutRequest<ReceiptTransferEntity, Void> {
    public static final String NUMBER_PARAM = "number";
    private String mNumber;

    public DeclineTransferRequest(Context ctx, String number) {
        // The body type is Void and the entity is null, so the number travels only in the URL
        // path.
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
        params.put(NUMBER_PARAM, mNumber);

        return params;
    }
}
