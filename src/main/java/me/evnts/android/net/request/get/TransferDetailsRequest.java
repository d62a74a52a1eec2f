/*
 * Looks up a receipt transfer by its number and parses the reply as ReceiptTransferEntity. The
 * number string from the constructor is supplied through getPathParams under the key matching the
 * {number} placeholder in @UrlPath. The request is marked @Https and answers true to isAuthorized.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;

@Https @UrlPath("/v2/transfer/receipt/number/{number}")
public class TransferDetailsRequest extends JsonGetRequest<ReceiptTransferEntity>  {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // fields

    public static final String NUMBER_PARAM = "number";
    private String mNumber;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public TransferDetailsRequest(Context ctx, String innerNumber) {
        super(ReceiptTransferEntity.class, ctx);
        mNumber = innerNumber;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // methods

    @Override public boolean isAuthorized() {
        return true;
    }

    @Override public Map<String, String> getPathParams() {
        // Rebuilt on each call; the number is neither checked nor encoded here, and a null number
        // is stored as null.
        Map<String, String> params = Collects.newHashMap();
        params.put(TransferDetailsRequest.NUMBER_PARAM, mNumber);
        return params;
    }
}
