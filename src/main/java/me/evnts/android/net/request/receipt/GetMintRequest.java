/*
 * Downloads a receipt from the mint endpoint; fetching, filling in the id and saving the file all
 * come from GetReceiptRequest.
 */
package me.evnts.android.net.request.receipt;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;

@UrlPath("/v2/receipt/{id}/mint")
public class GetMintRequest extends GetReceiptRequest {
    public GetMintRequest(Context ctx, long id, String name) {
        super(ctx, id, name);
    }
}
