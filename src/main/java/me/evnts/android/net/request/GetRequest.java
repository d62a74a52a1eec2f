package me.evnts.android.net.request;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import me.evnts.android.net.HttpException;

/**
 * Sends a GET and returns the raw response bytes. Subclasses turn the bytes into the result.
 */
public abstract class GetRequest<T> extends BaseRequest<T> {

    public GetRequest(Class<T> clazz, Context ctx) {
        super(clazz, ctx);
    }

    protected byte[] loadBytes(String url) throws HttpException {
        final OkHttpClient client = getOkHttpClient();
        final Map<String, String> headers = getHeaders();

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        try {
            Request req = builder.build();
            Response res = client.newCall(req).execute();

            // Non-2xx responses become an HttpException holding the response and the parsed error
            // body, as in ContentRequest.
            if (!res.isSuccessful()) {
                Log.d(getClass().getSimpleName(), res.toString());

                throw new HttpException(null, res, extractJsonErrorIfSet(res));
            }

            return res.body().bytes();
        } catch (IOException ex) {
            throw new HttpException(ex);
        }
    }

}
