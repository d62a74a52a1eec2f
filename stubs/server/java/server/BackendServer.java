/*
 * Stand-in for the app's own backend (string resource Active: every /v2/... call), for the
 * card payment gateway page the backend hands out (external "__base_url") and for the image host
 * of product posters (image_url, /images/<name>.png). None of these real servers can
 * be reached here, so this small program does their work in memory: accounts and bearer tokens,
 * the catalogue, transfers and receipts with signed .mint e-tickets, ticket checks, HRC bills and
 * taxi orders. It is seeded from one data file, stubs/server/seed.json (relative to the working
 * directory; the system property server.seed overrides it), and serves
 * http://127.0.0.1:<port>/thor/ (default port 8089; "thor" in the base keeps @Https calls on http).
 * With it start and stop the stand-ins of the outside hosts (OutsideHosts, https on port 443).
 *
 * Start: java -cp <classes>:<gson.jar> server.BackendServer [port]
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String BASE_PATH = "/thor";
    public static final String SEED_PROPERTY = "server.seed";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private static volatile boolean sGatewayPaid;

    private final HttpServer mServer;
    private final Store mStore;
    private final List<Route> mRoutes = new ArrayList<>();
    private final OutsideHosts mOutside;

    public BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        mStore = new Store(Paths.get(System.getProperty(SEED_PROPERTY, DEFAULT_SEED)));

        Accounts accounts = new Accounts(mStore);
        route("POST", "/v2/oauth/access_token", accounts::accessToken);
        route("DELETE", "/v2/oauth/access_token", accounts::revokeToken);
        route("POST", "/v2/ext/oauth/account", accounts::extAccount);
        route("GET", "/v2/challenge", accounts::challenge);
        route("POST", "/v2/user", accounts::register);
        route("GET", "/v2/user/self", accounts::self);
        route("PUT", "/v2/user/password", accounts::changePassword);
        route("PUT", "/v2/user/password/recover", accounts::recoverPassword);
        route("PUT", "/v2/ext/notify/register/self", accounts::notifyToken);

        Catalogue catalogue = new Catalogue(mStore);
        route("GET", "/v2/products/categories", catalogue::categories);
        route("GET", "/v2/products/public", catalogue::products);
        route("GET", "/v2/products/search/(.+)/public", catalogue::search);
        route("GET", "/v2/product/(\\d+)/public", catalogue::product);
        route("GET", "/v2/product/(\\d+)/prices/public", catalogue::prices);
        route("GET", "/v2/merchant/(\\d+)/public", catalogue::merchant);
        route("GET", "/v2/spot/(\\d+)", catalogue::spot);
        route("GET", "/images/([\\w-]+)\\.png", catalogue::poster);

        Purchases purchases = new Purchases(mStore);
        route("POST", "/v2/transfer", purchases::createTransfer);
        route("GET", "/v2/transfer/receipt/number/([^/]+)", purchases::transfer);
        route("GET", "/v2/transfer/([^/]+)/verify", purchases::verifyTransfer);
        route("PUT", "/v2/transfer/receipt/number/([^/]+)/decline", purchases::declineTransfer);
        route("PUT", "/v2/transfer/([^/]+)/refund", purchases::refundTransfer);
        route("GET", "/v2/transfers/receipts/user/self", purchases::transfers);
        route("GET", "/v2/receipts/user/self", purchases::receipts);
        route("PUT", "/v2/receipts/verify/uuid/([^/]+)", purchases::verifyReceipt);
        route("GET", "/v2/receipt/(\\d+)/mint", purchases::mint);
        route("GET", "/v2/receipt/(\\d+)/pdf", purchases::pdf);
        route("POST", Pattern.quote(Purchases.GATEWAY_PAY_PATH), purchases::gatewayPay);
        route("GET", Pattern.quote(Purchases.GATEWAY_RESULT_PATH), purchases::gatewayResult);

        Extras extras = new Extras(mStore);
        route("GET", "/v2/ext/hrc/spot/([A-Za-z0-9]+)", extras::hrcSpot);
        route("GET", "/v2/ext/taxi/geo/resolve", extras::resolveAddress);
        route("GET", "/v2/ext/taxi/plate/([^/]*)/resolve/product/unsafe", extras::plateProduct);
        route("POST", "/v2/ext/taxi/order", extras::order);
        route("GET", "/v2/ext/taxi/order/(\\d+)/status", extras::orderStatus);
        route("PUT", "/v2/ext/taxi/order/(\\d+)/uuid/([^/]+)/apply", extras::applyOrder);
        route("PUT", "/v2/ext/taxi/order/(\\d+)/uuid/([^/]+)/reject", extras::rejectOrder);

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(BASE_PATH + "/", this::handle);
        mOutside = new OutsideHosts(mStore);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.mServer.start();
        server.mOutside.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
        mOutside.stop();
    }

    /**
     * For tests only: makes the gateway stand-in charge the card of every order posted to it.
     * Off by default, so the gateway answers "unpaid" and transfers stay pending.
     */
    public static void setGatewayPaid(boolean paid) {
        sGatewayPaid = paid;
    }

    static boolean isGatewayPaid() {
        return sGatewayPaid;
    }

    /**
     * For tests only: the text drawn into a captcha this server issued, or null.
     */
    public String challengeAnswer(String uuid) {
        synchronized (mStore) {
            Store.Challenge challenge = mStore.mChallenges.get(uuid);
            return challenge == null ? null : challenge.answer;
        }
    }

    /**
     * For tests only: the e-mail of the user a notification token is registered for, or null.
     */
    public String notifyTokenUser(String token) {
        synchronized (mStore) {
            Long userId = mStore.mNotifyTokens.get(token);
            Store.User user = userId == null ? null : mStore.mUsers.get(userId);
            return user == null ? null : user.email;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + BASE_PATH + "/"
                + " and the outside hosts' on https://127.0.0.1:" + OutsideHosts.PORT + "/");
    }

    private void route(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            Route route = null;
            Matcher matcher = null;
            for (int i = 0; i < mRoutes.size() && route == null; i++) {
                matcher = mRoutes.get(i).mPath.matcher(path);
                if (mRoutes.get(i).mMethod.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    route = mRoutes.get(i);
                }
            }
            if (route == null) {
                throw new ApiError(404, null);
            }
            Object result;
            Call call = new Call(exchange, matcher);
            synchronized (mStore) {
                result = route.mHandler.handle(call);
            }
            reply = (result instanceof Reply) ? (Reply) result : Reply.json(200, result);
        } catch (ApiError e) {
            reply = Reply.error(e.mStatus, e.getMessage());
        } catch (JsonParseException | IllegalStateException | NumberFormatException | ClassCastException
                | NullPointerException e) {
            reply = Reply.error(400, "The request could not be read");
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, null);
        }
        send(exchange, reply);
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        // No kept-alive connections: a pooled one the server has dropped would stall the app's next call.
        exchange.getResponseHeaders().set("Connection", "close");
        if (reply.mLocation != null) {
            exchange.getResponseHeaders().set("Location", reply.mLocation);
        }
        if (reply.mBody == null) {
            exchange.sendResponseHeaders(reply.mStatus, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.mType);
            exchange.sendResponseHeaders(reply.mStatus, reply.mBody.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.mBody);
            }
        }
        exchange.close();
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static class Route {
        final String mMethod;
        final Pattern mPath;
        final Handler mHandler;

        Route(String method, Pattern path, Handler handler) {
            mMethod = method;
            mPath = path;
            mHandler = handler;
        }
    }

    /**
     * A failure answered as {"code": status, "message": text}. A null message is left out, which
     * the app needs for 401/403 to reach its logout and "unauthorized" paths.
     */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int mStatus;

        ApiError(int status, String message) {
            super(message, null, false, false);
            mStatus = status;
        }
    }

    /**
     * An answer other than plain JSON: raw bytes, a redirect or an error.
     */
    static class Reply {
        final int mStatus;
        final String mType;
        final byte[] mBody;
        final String mLocation;

        Reply(int status, String type, byte[] body, String location) {
            mStatus = status;
            mType = type;
            mBody = body;
            mLocation = location;
        }

        static Reply json(int status, Object value) {
            if (value == null) {
                return new Reply(status, null, null, null);
            }
            String text = (value instanceof JsonElement) ? value.toString() : Store.GSON.toJson(value);
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("code", status);
            if (message != null) {
                body.addProperty("message", message);
            }
            return json(status, body);
        }

        static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body, null);
        }

        static Reply redirect(String location) {
            return new Reply(302, null, null, location);
        }
    }
}
