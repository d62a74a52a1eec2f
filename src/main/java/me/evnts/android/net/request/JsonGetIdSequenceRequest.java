/*
 * Paged JsonGetSequenceRequest that also fills the "id" path parameter with the given long value,
 * on top of the shift and limit query parameters.
 */
package me.evnts.android.net.request;

import android.content.Context;

import java.util.Map;

import me.evnts.android.util.Collects;

public class JsonGetIdSequenceRequest<T> extends JsonGetSequenceRequest<T> {

    public static String ID_PARAM = "id";

    private long mId;

    public JsonGetIdSequenceRequest(Class<T> clazz, Context ctx, long id, long shift, int limit) {
        super(clazz, ctx, shift, limit);

        mId = id;
    }

    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        // Example: id 7 fills the "id" placeholder with "7".
        params.put(ID_PARAM, Long.toString(mId));
        return params;
    }

}
