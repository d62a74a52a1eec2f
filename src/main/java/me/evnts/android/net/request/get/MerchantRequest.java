/*
 * Fetches a merchant's public record as PublicMerchantEntity; the constructor hands its id to
 * JsonGetIdRequest, and the @UrlPath template holds the matching {id} placeholder.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.merchant.PublicMerchantEntity;
import me.evnts.android.net.request.JsonGetIdRequest;

@UrlPath("/v2/merchant/{id}/public")
public class MerchantRequest extends JsonGetIdRequest<PublicMerchantEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public MerchantRequest(Context ctx, long id) {
        super(PublicMerchantEntity.class, ctx, id);
    }
}
