/*
 * Carries a failed network call as one exception: the underlying cause, the OkHttp response if one
 * arrived, and the parsed server error body if any. ResponseHelper unwraps it from a
 * SpiceException to decide which error to show.
 */
package me.evnts.android.net;

import com.squareup.okhttp.Response;

import javax.annotation.Nullable;

import me.evnts.android.entity.ErrEntity;

public class HttpException extends Exception {

    private static final long serialVersionUID = 3249097104680843270L;

    private Response mResponse;
    private ErrEntity mError;

    public HttpException(@Nullable Throwable cause, @Nullable Response res, @Nullable ErrEntity error) {
        // With no cause the message is an empty string, not null.
        super((cause == null) ? "" : cause.getMessage(), cause);
        mResponse = res;
        mError = error;
    }

    public HttpException(@Nullable Throwable root, @Nullable Response res) {
        this(root, res, null);
    }

    public HttpException(@Nullable Throwable root) {
        this(root, null, null);
    }

    public ErrEntity getError() {
        return mError;
    }

    public Response getResponse() {
        return mResponse;
    }

}
