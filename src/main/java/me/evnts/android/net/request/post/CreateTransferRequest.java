/*
 * Posts a PurchaseEntity to create a transfer and parses the reply as AssistTransferEntity, the
 * object SendAssistForm later reads for its target URL and form fields. The class adds @Https and
 * answers true to isAuthorized.
 */
package me.evnts.android.net.request.post;

import android.content.Context;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.PurchaseEntity;
import me.evnts.android.entity.receipt.AssistTransferEntity;
import me.evnts.android.net.request.JsonPostRequest;

@Https @UrlPath("/v2/transfer")
public class CreateTransferRequest extends JsonPostRequest<AssistTransferEntity, PurchaseEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /  /
    // constructor

    public CreateTransferRequest(Context context, PurchaseEntity entity) {
        super(AssistTransferEntity.class, context, entity);
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /  /
    // methods

    @Override public boolean isAuthorized() {
        return true;
    }
}
