/*
 * Sends a DELETE to the access-token endpoint through OkHttp and builds the call by hand instead
 * of leaving it to a shared JSON path. The target address comes from the inherited getUrl(), and
 * the class carries @Https and @UrlPath. Every header from getHeaders() is copied onto the call. A
 * non-success response and any I/O failure both surface as HttpException.
 */
package me.evnts.android.net.request.delete;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import me.evnts.android.annotations.request.Https;
import me.evnts.android.annotations.request.UrlPath;
import me.evnts.android.net.HttpException;
import me.evnts.android.net.request.BaseRequest;

/**
 * Sends a DELETE to the access-token path and reads no response body; a successful one is closed
 * unread. Success yields null, since the result type is Void.
 */
@Https
@UrlPath("/v2/oauth/access_token")
public class DeleteAccessTokenRequest extends BaseRequest<Void> {
    public DeleteAccessTokenRequest(Context context) {
        super(Void.class, context);
    }

    /**
     * Overrides the inherited flag so that every instance of this request reports itself as
     * authorized.
     */
    @Override
    public boolean isAuthorized() {
        return true;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        OkHttpClient client = getOkHttpClient();
        Map<String, String> headers = getHeaders();
        Request.Builder builder = new Request.Builder();
        builder.delete();
        builder.url(getUrl());

        // addHeader appends rather than replaces, but the builder is fresh and map keys are
        // unique, so each header name is sent once.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            builder.addHeader(name, value);
        }

        try {
            Request req = builder.build();
            Response res = client.newCall(req).execute();

            // OkHttp counts only codes 200–299 as successful, so a 401 lands here: the response
            // summary is logged and the JSON error, if any, travels inside the exception.
            if (!res.isSuccessful()) {
                Log.d(getClass().getSimpleName(), res.toString());
                throw new HttpException(null, res, extractJsonErrorIfSet(res));
            }

            // Closing the unread body hands the connection back to OkHttp; skipping it would leave
            // the connection held open.
            res.body().close();
            return null;
        } catch (IOException io) {
            throw new HttpException(io);
        }
    }
}
