/*
 * JsonGetRequest for paged lists: the shift and limit passed to the constructor are sent as query
 * parameters.
 */
package me.evnts.android.net.request;

import android.content.Context;

import java.util.Map;

import me.evnts.android.util.Collects;

public abstract class JsonGetSequenceRequest<T> extends JsonGetRequest<T> {

    public static final String SHIFT_PARAM = "shift";
    public static final String LIMIT_PARAM = "limit";

    public static final int DEFAULT_LIMIT = 20;
    public static final int DEFAULT_SHIFT = 0;

    /**
     * Only the constructor sets these, so the field defaults are always overwritten.
     */
    private long mShift = DEFAULT_SHIFT;
    private int mLimit = DEFAULT_LIMIT;

    public JsonGetSequenceRequest(Class<T> clazz, Context ctx, long shift, int limit) {
        super(clazz, ctx);

        mShift = shift;
        mLimit = limit;
    }

    @Override
    public Map<String, ?> getQueryParams() {
        // Example: shift 40 and limit 20 give parameters shift="40" and limit="20"; no bounds are
        // checked.
        Map<String, String> params = Collects.newHashMap();
        params.put(SHIFT_PARAM, Long.toString(mShift));
        params.put(LIMIT_PARAM, Integer.toString(mLimit));
        return params;
    }

}
