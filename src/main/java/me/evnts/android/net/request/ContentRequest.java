/*
 * Sends a byte body by POST or PUT with BaseRequest's headers and URL, returning the raw response
 * bytes. Every failure becomes an HttpException. A non-success status carries the response and any
 * parsed error body. A transport failure carries only the IOException.
 */
package me.evnts.android.net.request;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import me.evnts.android.net.HttpException;

import org.apache.commons.lang3.ArrayUtils;

public abstract class ContentRequest<T, V> extends BaseRequest<T> {

    public static final int POST_METHOD = 0x01000;
    public static final int PUT_METHOD = 0x02000;

    private V mRequestEntity;
    private int mMethod;

    public ContentRequest(Class<T> clazz, Context ctx, int method, V entity) {
        super(clazz, ctx);
        this.mRequestEntity = entity;
        this.mMethod = method;
    }

    protected byte[] postBytes(String url, byte[] bytes) throws HttpException {
        final OkHttpClient client = getOkHttpClient();
        final Map<String, String> headers = getHeaders();
        RequestBody body;

        // A null payload becomes an empty body, so a request without an entity still sends a body.
        body = RequestBody.create(getRequestType(), ArrayUtils.nullToEmpty(bytes));

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            builder.addHeader(name, value);
        }

        // Any method value other than POST_METHOD is sent as PUT.
        if (POST_METHOD == mMethod) {
            builder.post(body);
        } else {
            builder.put(body);
        }

        try {
            Request req = builder.build();
            Response res = client.newCall(req).execute();

            if (!res.isSuccessful()) {
                // The error body is read below, so it cannot be read again after this point.
                Log.d(getClass().getSimpleName(), res.toString());

                throw new HttpException(null, res, extractJsonErrorIfSet(res));
            }

            return res.body().bytes();
        } catch (IOException ex) {
            // The HttpException thrown above is not an IOException, so it passes through
            // unchanged. Only transport errors are wrapped here, with no response attached.
            throw new HttpException(ex);
        }
    }

    public V getRequestEntity() {
        return mRequestEntity;
    }

    public void setRequestEntity(V entity) {
        this.mRequestEntity = entity;
    }

    public MediaType getRequestType() {
        return MediaType.parse("application/octet-stream");
    }

}
