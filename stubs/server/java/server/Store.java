/*
 * Part of the backend stand-in (see BackendServer): the in-memory data, loaded once from the seed
 * file, and the small helpers every handler shares. Catalogue records (categories, products,
 * prices, spots, merchants) are kept as the JSON the app reads; users, transfers and receipts are
 * plain objects written with snake_case names and dates as epoch milliseconds.
 */
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    static final int ROLE_USER = 0;
    static final int ROLE_PRIVILEGED = 4096;
    static final int ROLE_MERCHANT = 8192;
    static final int ROLE_ADMIN = 12288;

    static final long TOKEN_LIFETIME_SECONDS = 10L * 365 * 24 * 3600;

    /** Seed dates may be written relative to start, e.g. "+10d", "-2h", "+30m". */
    private static final Pattern RELATIVE_DATE = Pattern.compile("([+-])(\\d+)([dhm])");

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, String> mClients = new HashMap<>();
    final PrivateKey mSigningKey;
    final JsonArray mCategories;
    final Map<Long, JsonObject> mProducts = new LinkedHashMap<>();
    final Map<Long, JsonObject> mPrices = new LinkedHashMap<>();
    final Map<Long, JsonObject> mSpots = new HashMap<>();
    final Map<Long, JsonObject> mMerchants = new HashMap<>();
    final Map<String, JsonObject> mHrcSpots = new HashMap<>();
    final JsonObject mTaxi;
    final JsonObject mOutside;

    final Map<Long, User> mUsers = new LinkedHashMap<>();
    final Map<String, Long> mTokens = new HashMap<>();
    final Map<String, Challenge> mChallenges = new HashMap<>();
    final Map<String, Long> mExtAccounts = new HashMap<>();
    final Map<String, Long> mNotifyTokens = new HashMap<>();
    /** Transfers by inner number and receipts by id, both in creation order. */
    final Map<String, Transfer> mTransfers = new LinkedHashMap<>();
    final Map<Long, Receipt> mReceipts = new LinkedHashMap<>();
    final Map<Long, JsonObject> mTaxiOrders = new HashMap<>();
    /** Order numbers that were posted to the gateway stand-in. */
    final Set<String> mGatewayOrders = new HashSet<>();

    long mNextUserId = 1;
    long mNextTransferId = 1;
    long mNextReceiptId = 1;
    long mNextTaxiOrderId = 5001;

    Store(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(
                new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        resolveDates(seed, System.currentTimeMillis() / 60000 * 60000);

        for (JsonElement client : seed.getAsJsonArray("oauth_clients")) {
            mClients.put(str(client.getAsJsonObject(), "id"), str(client.getAsJsonObject(), "secret"));
        }
        try {
            byte[] key = Base64.getDecoder().decode(seed.get("signing_key").getAsString());
            mSigningKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        } catch (GeneralSecurityException e) {
            throw new IOException("bad signing_key in seed", e);
        }
        mCategories = seed.getAsJsonArray("categories");
        index(seed.getAsJsonArray("products"), mProducts);
        index(seed.getAsJsonArray("prices"), mPrices);
        index(seed.getAsJsonArray("spots"), mSpots);
        index(seed.getAsJsonArray("merchants"), mMerchants);
        mTaxi = seed.getAsJsonObject("taxi");
        mOutside = seed.getAsJsonObject("outside");

        for (JsonElement element : seed.getAsJsonArray("hrc_spots")) {
            JsonObject spot = element.getAsJsonObject();
            BigDecimal total = BigDecimal.ZERO;
            for (JsonElement line : spot.getAsJsonArray("products")) {
                total = total.add(line.getAsJsonObject().get("amount").getAsBigDecimal());
            }
            JsonObject wire = new JsonObject();
            wire.addProperty("title", str(spot, "title"));
            wire.addProperty("total_amount", total);
            wire.add("products", ia(spot.getAsJsonArray("products")));
            mHrcSpots.put(str(spot, "id"), wire);
        }

        Gson seedReader = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC)
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        for (JsonElement element : seed.getAsJsonArray("users")) {
            User user = seedReader.fromJson(element, User.class);
            user.pwdMd5 = user.pwdMd5.toLowerCase();
            mUsers.put(user.id, user);
            mNextUserId = Math.max(mNextUserId, user.id + 1);
        }
    }

    // users and tokens

    User userByEmail(String email) {
        for (User user : mUsers.values()) {
            if (user.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user;
            }
        }
        return null;
    }

    /**
     * The caller named by "Authorization: Bearer"; 401 without a message otherwise.
     */
    User caller(Call call) {
        String header = call.header("Authorization");
        Long userId = null;
        if (header != null && header.startsWith("Bearer ")) {
            userId = mTokens.get(header.substring(7).trim());
        }
        User user = userId == null ? null : mUsers.get(userId);
        if (user == null) {
            throw new BackendServer.ApiError(401, null);
        }
        return user;
    }

    User addUser(String email, String pwdMd5) {
        User user = new User();
        user.id = mNextUserId++;
        user.email = email.trim();
        user.pwdMd5 = pwdMd5;
        user.role = ROLE_USER;
        mUsers.put(user.id, user);
        return user;
    }

    JsonObject issueToken(User user) {
        String token = random("0123456789abcdef", 32);
        mTokens.put(token, user.id);
        JsonObject entity = new JsonObject();
        entity.addProperty("access_token", token);
        entity.addProperty("token_type", "bearer");
        entity.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        return entity;
    }

    // catalogue

    JsonObject product(long id) {
        JsonObject product = mProducts.get(id);
        if (product == null) {
            throw new BackendServer.ApiError(404, "Product not found");
        }
        return product;
    }

    /** True when the record has an expires_at in the past. */
    static boolean isOver(JsonObject record) {
        Long expires = date(record, "expires_at");
        return expires != null && expires < System.currentTimeMillis();
    }

    // JSON helpers

    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return (value == null || value.isJsonNull()) ? null : value.getAsString();
    }

    static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    static Long date(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return (value == null || value.isJsonNull()) ? null : value.getAsLong();
    }

    /** Wraps a list the way the app reads nested lists: {"ia": [...]}. */
    static JsonObject ia(JsonElement items) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("ia", items);
        return wrapper;
    }

    static String random(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    static String md5Hex(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void index(JsonArray records, Map<Long, JsonObject> into) {
        for (JsonElement record : records) {
            into.put(record.getAsJsonObject().get("id").getAsLong(), record.getAsJsonObject());
        }
    }

    /** Turns relative seed dates ("+10d") in *_at fields into epoch milliseconds. */
    private static void resolveDates(JsonElement element, long now) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                resolveDates(item, now);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                Matcher m = value.isJsonPrimitive() ? RELATIVE_DATE.matcher(value.getAsString()) : null;
                if (entry.getKey().endsWith("_at") && m != null && m.matches()) {
                    long unit = "d".equals(m.group(3)) ? 86400000L : "h".equals(m.group(3)) ? 3600000L : 60000L;
                    long offset = Long.parseLong(m.group(2)) * unit;
                    entry.setValue(new JsonPrimitive("-".equals(m.group(1)) ? now - offset : now + offset));
                } else {
                    resolveDates(value, now);
                }
            }
        }
    }

    // records (written to the wire with Store.GSON; transient fields stay on the server)

    static class User {
        long id;
        String email;
        String name;
        String imageUrl;
        int role;
        transient String pwdMd5;
        /** A temporary password from recovery, also accepted until the password is changed. */
        transient String tempMd5;
        transient long merchantId;
    }

    static class Challenge {
        String answer;
        long createdAt;
    }

    static class Transfer {
        static final int COMPLETED = 1;
        static final int DECLINED = 2;
        static final int PENDING = 3;
        static final int REFUNDED = 4;

        long id;
        String innerNumber;
        String outerNumber;
        BigDecimal priceAmount;
        BigDecimal clientFeeAmount;
        BigDecimal totalAmount;
        int currency;
        int method = 3;
        long payerId;
        long payeeId;
        int status = PENDING;
        Long createdAt;
        Long completedAt;
        String comment;
        long productId;
        long priceId;
        String scheduledAt;
        long receiptId;
    }

    static class Receipt {
        long id;
        long productId;
        long priceId;
        long userId;
        long checkedUserId;
        String uuid;
        boolean blocked;
        boolean returned;
        Long boughtAt;
        Long checkedAt;
        transient Transfer transfer;
    }
}
