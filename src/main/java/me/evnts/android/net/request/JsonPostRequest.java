/*
 * JSON request that always sends its entity with POST.
 */
package me.evnts.android.net.request;

import android.content.Context;

public abstract class JsonPostRequest<T, V> extends JsonContentRequest<T, V> {

    public JsonPostRequest(Class<T> clazz, Context ctx, V entity) {
        super(clazz, ctx, POST_METHOD, entity);
    }

}
