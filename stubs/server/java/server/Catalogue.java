/*
 * Part of the backend stand-in (see BackendServer): the public catalogue. Categories, product
 * lists by filter, text search, one product, its prices (with booked slots), merchants and spots,
 * and the poster images their image_url points to.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import server.BackendServer.ApiError;
import server.BackendServer.Reply;
import server.Store.Transfer;

final class Catalogue {

    private static final int DEFAULT_LIMIT = 60;
    private static final List<String> SORT_FIELDS = Arrays.asList("id", "expires_at", "launches_at", "updated_at");

    private final Store mStore;

    Catalogue(Store store) {
        mStore = store;
    }

    Object categories(Call call) {
        JsonArray result = new JsonArray();
        for (JsonElement element : mStore.mCategories) {
            JsonObject seed = element.getAsJsonObject();
            JsonObject category = new JsonObject();
            category.add("id", seed.get("id"));
            category.addProperty("name", Store.str(seed, call.isRussian() ? "name_ru" : "name"));
            result.add(category);
        }
        return result;
    }

    Object products(Call call) {
        return select(call, filter(call), null);
    }

    Object search(Call call) {
        return select(call, filter(call), call.arg(1).trim().toLowerCase());
    }

    Object product(Call call) {
        return mStore.product(call.argLong(1));
    }

    /**
     * Prices still on sale, dearest first (the app shows the last one as the cheapest). A price
     * tied to a schedule layout carries the slots already taken.
     */
    Object prices(Call call) {
        long productId = mStore.product(call.argLong(1)).get("id").getAsLong();
        List<JsonObject> prices = new ArrayList<>();
        for (JsonObject price : mStore.mPrices.values()) {
            if (price.get("product_id").getAsLong() == productId && !Store.isOver(price)) {
                JsonObject copy = price.deepCopy();
                if (Store.str(price, "schedule_layout_uuid") != null) {
                    copy.add("schedule_entries", Store.ia(bookedSlots(mStore, price.get("id").getAsLong())));
                }
                prices.add(copy);
            }
        }
        prices.sort((a, b) -> b.get("amount").getAsBigDecimal().compareTo(a.get("amount").getAsBigDecimal()));
        return call.page(prices, DEFAULT_LIMIT);
    }

    Object merchant(Call call) {
        JsonObject merchant = mStore.mMerchants.get(call.argLong(1));
        if (merchant == null) {
            throw new ApiError(404, "Organizer not found");
        }
        return merchant;
    }

    Object spot(Call call) {
        JsonObject spot = mStore.mSpots.get(call.argLong(1));
        if (spot == null) {
            throw new ApiError(404, "Venue not found");
        }
        return spot;
    }

    /** A poster as an image host serves it: a PNG in one colour taken from its name. */
    Object poster(Call call) throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(call.arg(1).hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Reply.bytes("image/png", out.toByteArray());
    }

    /** "yyyy-MM-dd HH:mm" slots of a price held by pending or completed transfers. */
    static JsonArray bookedSlots(Store store, long priceId) {
        JsonArray slots = new JsonArray();
        for (Transfer transfer : store.mTransfers.values()) {
            if (transfer.priceId == priceId && transfer.scheduledAt != null
                    && (transfer.status == Transfer.PENDING || transfer.status == Transfer.COMPLETED)) {
                slots.add(transfer.scheduledAt);
            }
        }
        return slots;
    }

    private static JsonObject filter(Call call) {
        String text = call.query("filter");
        return text == null || text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Applies the app's QueryFilterEntity: published/opened (true when left out), free, category,
     * spot, merchant, and the time window (ends after start_ts; launches before end_ts only when
     * end_ts is not before start_ts, as the app's fixed end date is long past).
     */
    private Object select(Call call, JsonObject filter, String text) {
        Long start = filterDate(filter, "start_ts");
        Long end = filterDate(filter, "end_ts");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : mStore.mProducts.values()) {
            Long expires = Store.date(product, "expires_at");
            Long launches = Store.date(product, "launches_at");
            boolean matches = !Store.bool(product, "is_blocked")
                    && flag(filter, "is_published", true) == Store.bool(product, "is_published")
                    && flag(filter, "is_opened", true) == Store.bool(product, "is_opened")
                    && (!filter.has("is_free") || filter.get("is_free").getAsBoolean() == Store.bool(product, "is_free"))
                    && same(filter, "category", product) && same(filter, "spot_id", product)
                    && same(filter, "merchant_id", product)
                    && (start == null || expires == null || expires >= start)
                    && (end == null || launches == null || (start != null && end < start) || launches <= end)
                    && (text == null || (Store.str(product, "title") + " " + Store.str(product, "description")).toLowerCase().contains(text));
            if (matches) {
                found.add(product);
            }
        }
        String sortBy = Store.str(filter, "sort_by");
        final String field = SORT_FIELDS.contains(sortBy) ? sortBy : "launches_at";
        Comparator<JsonObject> order = Comparator.comparing(p -> Store.date(p, field),
                Comparator.nullsLast(Comparator.<Long>naturalOrder()));
        if (filter.has("is_sort_ascending") && !filter.get("is_sort_ascending").getAsBoolean()) {
            order = Comparator.comparing(p -> Store.date(p, field),
                    Comparator.nullsLast(Comparator.<Long>reverseOrder()));
        }
        found.sort(order);
        return call.page(found, DEFAULT_LIMIT);
    }

    private static boolean flag(JsonObject filter, String key, boolean fallback) {
        return filter.has(key) && !filter.get(key).isJsonNull() ? filter.get(key).getAsBoolean() : fallback;
    }

    private static boolean same(JsonObject filter, String key, JsonObject product) {
        return !filter.has(key) || filter.get(key).isJsonNull()
                || (product.has(key) && filter.get(key).getAsLong() == product.get(key).getAsLong());
    }

    private static Long filterDate(JsonObject filter, String key) {
        JsonElement value = filter.get(key);
        return (value == null || value.isJsonNull() || !value.getAsJsonPrimitive().isNumber()) ? null : value.getAsLong();
    }
}
