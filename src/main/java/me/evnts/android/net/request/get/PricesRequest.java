package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.product.PriceEntity;
import me.evnts.android.net.request.JsonGetIdSequenceRequest;

/**
 * Paged list of prices for one product; {id} is the product id, shift and limit are handed on to
 * the base class.
 */
@UrlPath("/v2/product/{id}/prices/public")
public class PricesRequest extends JsonGetIdSequenceRequest<PriceEntity[]> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    /**
     * Constructs new request
     * @param ctx Context
     * @param id  Product id
     * @param shift  shift
     * @param limit page limit (or size)
     */
    public PricesRequest(Context ctx, long id, long shift, int limit) {
        super(PriceEntity[].class, ctx, id, shift, limit);
    }

    /**
     * Constructs new request
     * @param ctx Context
     * @param id  Product id
     */
    public PricesRequest(Context ctx, long id) {
        // Defaults to the first page, shift 0, with at most 60 prices.
        this(ctx, id, DEFAULT_SHIFT, 60);
    }
}
