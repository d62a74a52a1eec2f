package me.evnts.android.net.request;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;
import java.util.Map;

/**
 * Sends a GET with JSON headers and parses the response body with Gson into T.
 */
public class JsonGetRequest<T> extends GetRequest<T> {

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";
    private static final String JSON_TYPE = "application/json";

    public JsonGetRequest(Class<T> clazz, Context ctx) {
        super(clazz, ctx);
    }

    public Gson getMapper() {
        final GsonBuilder builder = new GsonBuilder();

        // Dates travel as epoch milliseconds, as in JsonContentRequest.
        JsonDeserializer<Date> dateDeserializer = (json, type, context) -> new Date(json.getAsJsonPrimitive().getAsLong());
        JsonSerializer<Date> dateSerializer = (date, type, context) -> (date == null) ? null : new JsonPrimitive(date.getTime());
        builder.registerTypeAdapter(Date.class, dateDeserializer);
        builder.registerTypeAdapter(Date.class, dateSerializer);

        return builder.create();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        headers.put(CONTENT_TYPE, JSON_TYPE);
        headers.put(ACCEPT, JSON_TYPE);
        return headers;
    }

    @Override
    public T loadDataFromNetwork() throws Exception {
        byte[] res = loadBytes(getUrl());

        // Decoded with the default charset, as JsonContentRequest does.
        return (res != null) ? getMapper().fromJson(new String(res), getResultType()) : null;
    }

}
