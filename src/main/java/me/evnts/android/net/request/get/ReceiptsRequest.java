/*
 * Fetches one page of the current user's receipt products as a ReceiptProductEntity array. Paging
 * comes from the shift and limit passed to JsonGetSequenceRequest, and the class adds @Https and
 * answers true to isAuthorized.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.receipt.ReceiptProductEntity;
import me.evnts.android.net.request.JsonGetSequenceRequest;

@Https @UrlPath("/v2/receipts/user/self")
public class ReceiptsRequest extends JsonGetSequenceRequest<ReceiptProductEntity[]> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    /**
     * Constructs new request
     * @param context context
     * @param shift       shift
     * @param limit       page limit (or size)
     */
    public ReceiptsRequest(Context context, long shift, int limit) {
        super(ReceiptProductEntity[].class, context, shift, limit);
    }

    /**
     * Fixed true, independent of any field; the self path carries no user id of its own.
     */
    @Override public boolean isAuthorized() {
        return true;
    }
}
