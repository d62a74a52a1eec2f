/*
 * Fetches one product's public record as ProductEntity; the long id goes to JsonGetIdRequest,
 * matching the {id} placeholder in the @UrlPath template.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.net.request.JsonGetIdRequest;

@UrlPath("/v2/product/{id}/public")
public class ProductRequest extends JsonGetIdRequest<ProductEntity> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public ProductRequest(Context ctx, long id) {
        super(ProductEntity.class, ctx, id);
    }
}
