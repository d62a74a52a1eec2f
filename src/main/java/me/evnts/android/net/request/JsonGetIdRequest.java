/*
 * A JsonGetRequest whose URL path gets an "id" parameter from the constructor's long value.
 */
package me.evnts.android.net.request;

import android.content.Context;

import java.util.Map;

import me.evnts.android.util.Collects;

public class JsonGetIdRequest<T> extends JsonGetRequest<T> {

    public static final String ID_PARAM = "id";

    private long mId;

    public JsonGetIdRequest(Class<T> clazz, Context ctx, long id) {
        super(clazz, ctx);

        mId = id;
    }

    @Override
    public Map<String, String> getPathParams() {
        Map<String, String> params = Collects.newHashMap();
        // Example: id 42 fills the "id" placeholder with "42".
        params.put(ID_PARAM, Long.toString(mId));
        return params;
    }

}
