/*
 * Adds JSON on top of ContentRequest. It serializes the request entity with Gson and sends it as
 * application/json. It then parses the response bytes into the result type. Dates cross the wire
 * as epoch milliseconds, in both directions.
 */
package me.evnts.android.net.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.squareup.okhttp.MediaType;

import java.util.Date;

public abstract class JsonContentRequest<T, V> extends ContentRequest<T, V> {

    public JsonContentRequest(Class<T> clazz, Context ctx, int method, V entity) {
        super(clazz, ctx, method, entity);
    }

    public Gson getMapper() {
        final GsonBuilder builder = new GsonBuilder();

        // Expects a number, e.g. 1000 becomes a Date one second after the epoch.
        JsonDeserializer<Date> dateDeserializer = (json, type, context) -> new Date(json.getAsJsonPrimitive().getAsLong());
        JsonSerializer<Date> dateSerializer = (date, type, context) -> (date == null) ? null : new JsonPrimitive(date.getTime());
        builder.registerTypeAdapter(Date.class, dateDeserializer);
        builder.registerTypeAdapter(Date.class, dateSerializer);

        return builder.create();
    }

    @Override
    public T loadDataFromNetwork() throws Exception {
        Gson mapper = getMapper();

        String url = getUrl();
        V entity = getRequestEntity();

        byte[] json = null;
        // A null entity sends an empty body.
        if (entity != null) {
            json = mapper.toJson(entity).getBytes(CONTENT_ENCODING);
        }

        byte[] res = postBytes(url, json);

        // The response text is mapped straight to getResultType() with the same date handling.
        return (res != null) ? mapper.fromJson(new String(res), getResultType()) : null;
    }

    @Override
    public MediaType getRequestType() {
        return MediaType.parse("application/json");
    }

}
