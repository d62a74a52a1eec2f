/*
 * Fetches one page of the current user's receipt transfers as a ReceiptTransferEntity array.
 * Paging comes from the shift and limit handed to JsonGetSequenceRequest, and the class adds
 * @Https and answers true to isAuthorized.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.net.request.JsonGetSequenceRequest;

@Https @UrlPath("/v2/transfers/receipts/user/self")
public class TransfersRequest extends JsonGetSequenceRequest<ReceiptTransferEntity[]> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    /**
     * Constructs new request
     * @param context context
     * @param shift       shift
     * @param limit       page limit (or size)
     */
    public TransfersRequest(Context context, long shift, int limit) {
        super(ReceiptTransferEntity[].class, context, shift, limit);
    }

    /**
     * Fixed true, independent of any field; the self path names no user itself.
     */
    @Override public boolean isAuthorized() {
        return true;
    }
}
