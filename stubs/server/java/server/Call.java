/*
 * Part of the backend stand-in (see BackendServer): one incoming request with its path groups,
 * query, body and headers, as the handlers read them.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

final class Call {

    private final HttpExchange mExchange;
    private final Matcher mPath;
    private final Map<String, String> mQuery;
    private final byte[] mBody;

    Call(HttpExchange exchange, Matcher path) throws IOException {
        mExchange = exchange;
        mPath = path;
        mQuery = parseForm(exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        mBody = out.toByteArray();
    }

    String arg(int group) {
        return mPath.group(group);
    }

    long argLong(int group) {
        return Long.parseLong(mPath.group(group));
    }

    String query(String name) {
        return mQuery.get(name);
    }

    int queryInt(String name, int fallback) {
        String value = mQuery.get(name);
        return value == null ? fallback : Integer.parseInt(value);
    }

    /**
     * The shift/limit page of a list: the default limit when none is sent, never over 100.
     */
    <T> List<T> page(List<T> items, int defaultLimit) {
        int shift = Math.max(queryInt("shift", 0), 0);
        int limit = Math.min(Math.max(queryInt("limit", defaultLimit), 0), 100);
        return shift >= items.size() ? new ArrayList<T>() : items.subList(shift, Math.min(items.size(), shift + limit));
    }

    /**
     * The JSON body as an object; an empty body reads as an empty object.
     */
    JsonObject json() {
        String text = new String(mBody, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    Map<String, String> form() {
        return parseForm(new String(mBody, StandardCharsets.UTF_8));
    }

    String header(String name) {
        return mExchange.getRequestHeaders().getFirst(name);
    }

    boolean isRussian() {
        String language = header("Accept-Language");
        return language != null && language.toLowerCase().startsWith("ru");
    }

    /**
     * The server's own base as the client reached it, e.g. http://127.0.0.1:8089/thor.
     */
    String baseUrl() {
        String host = header("Host");
        if (host == null) {
            host = "127.0.0.1:" + mExchange.getLocalAddress().getPort();
        }
        return "http://" + host + BackendServer.BASE_PATH;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                values.put(key, value);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
