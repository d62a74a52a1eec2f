/*
 * JSON request that always sends its entity with PUT.
 */
package me.evnts.android.net.request;

import android.content.Context;

public class JsonPutRequest<T, V> extends JsonContentRequest<T, V> {

    public JsonPutRequest(Class<T> clazz, Context ctx, V entity) {
        super(clazz, ctx, PUT_METHOD, entity);
    }

}
