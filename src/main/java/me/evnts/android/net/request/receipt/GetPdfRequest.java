/*
 * Downloads a receipt from the pdf endpoint; fetching, filling in the id and saving the file all
 * come from GetReceiptRequest.
 */
package me.evnts.android.net.request.receipt;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;

@UrlPath("/v2/receipt/{id}/pdf")
public class GetPdfRequest extends GetReceiptRequest {
    public GetPdfRequest(Context ctx, long id, String name) {
        super(ctx, id, name);
    }
}
