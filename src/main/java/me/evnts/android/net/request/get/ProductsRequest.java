package me.evnts.android.net.request.get;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.product.QueryFilterEntity;
import me.evnts.android.net.request.JsonGetSequenceRequest;

@UrlPath("/v2/products/public")
public class ProductsRequest extends JsonGetSequenceRequest<ProductEntity[]> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // fields

    private static final String FILTER_PARAM = "filter";
    private QueryFilterEntity mFilter;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    /**
     * Constructs new request
     * @param context context
     * @param filter  filter options
     * @param shift   shift
     * @param limit   page limit (or size)
     */
    public ProductsRequest(Context context, QueryFilterEntity filter, long shift, int limit) {
        super(ProductEntity[].class, context, shift, limit);
        mFilter = filter;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // methods

    @Override public Map<String, ?> getQueryParams() {
        // Starts from the parent's shift and limit; with no filter only those are sent.
        @SuppressWarnings("unchecked") Map<String, String> query = (Map<String, String>) super.getQueryParams();
        if (mFilter != null) {
            try {
                // The filter is turned into JSON and URL-encoded here, which is why
                // hasEncodedQueryParams returns true below.
                query.put(FILTER_PARAM, URLEncoder.encode(getMapper().toJson(mFilter), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 encoding fails the filter is only logged and left out, so the request
                // goes out unfiltered.
                Log.w(getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
        }
        return query;
    }

    /**
     * Must stay true while getQueryParams encodes the filter value itself.
     */
    @Override public boolean hasEncodedQueryParams() {
        return true;
    }
}
