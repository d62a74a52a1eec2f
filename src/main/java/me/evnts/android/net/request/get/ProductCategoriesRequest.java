/*
 * Fetches the product category list as a CategoryEntity array through a plain JSON GET, with no
 * path or query parameters beyond those JsonGetRequest supplies.
 */
package me.evnts.android.net.request.get;

import android.content.Context;

import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.entity.CategoryEntity;
import me.evnts.android.net.request.JsonGetRequest;

@UrlPath("/v2/products/categories")
public class ProductCategoriesRequest extends JsonGetRequest<CategoryEntity[]> {

    // / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
    // constructor

    public ProductCategoriesRequest(Context ctx) {
        super(CategoryEntity[].class, ctx);
    }
}
