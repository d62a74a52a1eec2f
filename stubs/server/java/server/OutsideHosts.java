/*
 * Part of the backend stand-in (see BackendServer): stand-ins for the three outside hosts that the
 * app names in @BaseUrl, none of which can be reached here. One HTTPS listener on
 * 127.0.0.1:443 answers them from the seed's "outside" records:
 * - Facebook Graph (graph.facebook.com), a sign-in service, so a plain stand-in: GET /v2.5/me
 *   answers the account of a known access_token, any other token gets Graph's OAuthException;
 * - VK API (api.vk.com): GET /method/users.get answers a known user by id, or VK's error object;
 * - Yandex reverse geocoder (geocode-maps.yandex.ru), a small working replacement: GET /1.x
 *   answers the seed's houses nearest the point "lon,lat", nearest first, at most "results",
 *   only those within 1 km.
 * The names reach this machine through stubs/server/hosts (-Djdk.net.hosts.file). The listener's
 * key, a self-signed certificate for the three names, is stubs/server/outside.p12 (relative to the
 * working directory), which the client trusts (-Djavax.net.ssl.trustStore); see README.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import server.BackendServer.Reply;

final class OutsideHosts {

    static final int PORT = 443;
    static final String KEYSTORE = "stubs/server/outside.p12";
    static final String KEYSTORE_PASSWORD = "outside";

    private static final double EARTH_RADIUS_M = 6371000;
    private static final double REACH_M = 1000;

    private final Store mStore;
    private final HttpsServer mServer;

    OutsideHosts(Store store) throws IOException {
        mStore = store;
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext("/", this::handle);
    }

    void start() {
        mServer.start();
    }

    void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Call call = new Call(exchange, null);
            synchronized (mStore) {
                if ("/v2.5/me".equals(path)) {
                    reply = fbMe(call);
                } else if ("/method/users.get".equals(path)) {
                    reply = vkUsers(call);
                } else if ("/1.x".equals(path)) {
                    reply = reverseGeocode(call);
                } else {
                    reply = Reply.error(404, null);
                }
            }
        } catch (NumberFormatException | NullPointerException | IndexOutOfBoundsException e) {
            reply = Reply.error(400, "The request could not be read");
        }
        BackendServer.send(exchange, reply);
    }

    private Reply fbMe(Call call) {
        for (JsonElement element : mStore.mOutside.getAsJsonArray("fb_accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("token").getAsString().equals(call.query("access_token"))) {
                JsonObject profile = new JsonObject();
                for (String field : call.query("fields").split(",")) {
                    if (!"token".equals(field) && account.has(field)) {
                        profile.add(field, account.get(field));
                    }
                }
                return Reply.json(200, profile);
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("message", "Invalid OAuth access token.");
        error.addProperty("type", "OAuthException");
        error.addProperty("code", 190);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return Reply.json(400, body);
    }

    private Reply vkUsers(Call call) {
        JsonObject body = new JsonObject();
        for (JsonElement element : mStore.mOutside.getAsJsonArray("vk_users")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(call.query("user_ids"))) {
                JsonArray users = new JsonArray();
                users.add(element);
                body.add("response", users);
                return Reply.json(200, body);
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("error_code", 113);
        error.addProperty("error_msg", "Invalid user id");
        body.add("error", error);
        return Reply.json(200, body);
    }

    private Reply reverseGeocode(Call call) {
        String[] point = call.query("geocode").split(",");
        double lon = Double.parseDouble(point[0]);
        double lat = Double.parseDouble(point[1]);
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement element : mStore.mOutside.getAsJsonArray("houses")) {
            if (distance(lat, lon, element.getAsJsonObject()) <= REACH_M) {
                near.add(element.getAsJsonObject());
            }
        }
        near.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));

        JsonArray members = new JsonArray();
        for (JsonObject house : near.subList(0, Math.min(near.size(), call.queryInt("results", 10)))) {
            JsonObject pos = new JsonObject();
            pos.addProperty("pos", house.get("lon").getAsString() + " " + house.get("lat").getAsString());
            JsonObject geo = new JsonObject();
            geo.addProperty("name", Store.str(house, "name"));
            geo.add("Point", pos);
            JsonObject member = new JsonObject();
            member.add("GeoObject", geo);
            members.add(member);
        }
        JsonObject collection = new JsonObject();
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject body = new JsonObject();
        body.add("response", response);
        return Reply.json(200, body);
    }

    /** Metres from the point to the house along the earth's surface (haversine). */
    private static double distance(double lat, double lon, JsonObject house) {
        double dLat = Math.toRadians(house.get("lat").getAsDouble() - lat);
        double dLon = Math.toRadians(house.get("lon").getAsDouble() - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(house.get("lat").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }

    /**
     * TLS with the key in KEYSTORE, from the first provider that has it: under Robolectric that is
     * Conscrypt, whose EC parameters the JDK's own TLS can't start with.
     */
    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("bad key in " + KEYSTORE, e);
        }
    }
}
