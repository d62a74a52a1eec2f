/*
 * Searches products by text and returns one page as a ProductEntity array. The constructor stores
 * the search text and an optional filter. getPathParams supplies the text for the {query}
 * placeholder in @UrlPath. getQueryParams adds the filter as JSON on top of the shift and limit
 * from JsonGetSequenceRequest.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Map;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.product.ProductEntity;
import me.evnts.android.entity.product.QueryFilterEntity;
import me.evnts.android.net.request.JsonGetSequenceRequest;
import me.evnts.android.util.Collects;

@UrlPath("/v2/products/search/{query}/public")
public class SearchProductsRequest extends JsonGetSequenceRequest<ProductEntity[]> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // fields

    private static final String FILTER_PARAM = "filter";
    public static final String QUERY_PARAM = "query";

    private String mQuery;
    private QueryFilterEntity mFilter;

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public SearchProductsRequest(Context ctx, String query, QueryFilterEntity filter, long shift, int limit) {
        super(ProductEntity[].class, ctx, shift, limit);
        mQuery = query;
        mFilter = filter;
    }

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // methods

    @Override public Map<String, String> getPathParams() {
        // A fresh map on each call holds only the search text; a null query is stored as a null
        // value.
        Map<String, String> path = Collects.newHashMap();
        path.put(QUERY_PARAM, mQuery);
        return path;
    }

    @Override public Map<String, ?> getQueryParams() {
        // Starts from the parent's shift and limit; with no filter only those and the path query
        // are sent.
        @SuppressWarnings("unchecked") Map<String, String> query = (Map<String, String>) super.getQueryParams();
        // With a filter, a new Gson serializes it on each call into the filter parameter; put
        // depends on the parent's returned map being modifiable.
        if (mFilter != null) {
            query.put(FILTER_PARAM, new Gson().toJson(mFilter));
        }
        return query;
    }
}
