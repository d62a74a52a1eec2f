/*
 * Asks the server to verify a transfer by its number and parses the reply as
 * ReceiptTransferEntity. The number from the constructor reaches the URL through getPathParams
 * under the key matching the {number} placeholder. The class is marked @Https and answers true to
 * isAuthorized.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import java.util.Map;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.net.request.JsonGetRequest;
import me.evnts.android.util.Collects;

@Https @UrlPath("/v2/transfer/{number}/verify")
public class VerifyTransferRequest extends JsonGetRequest<ReceiptTransferEntity>  {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // fields

    public static final String NUMBER_PARAM = "number";
    private String mNumber;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public VerifyTransferRequest(Context ctx, String innerNumber) {
        super(ReceiptTransferEntity.class, ctx);
        mNumber = innerNumber;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // methods

    @Override public boolean isAuthorized() {
        return true;
    }

    @Override public Map<String, String> getPathParams() {
        // A new map on each call with the number as its only entry; a null number is stored as
        // null.
        Map<String, String> params = Collects.newHashMap();
        params.put(NUMBER_PARAM, mNumber);
        return params;
    }
}
