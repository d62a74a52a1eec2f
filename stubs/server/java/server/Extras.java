/*
 * Part of the backend stand-in (see BackendServer): the partner bridges. HRC partner bills by
 * spot id, and the taxi service: street address resolving, plate to fare product, orders whose
 * search finds a car after a few seconds (seed "search_seconds"), apply and reject.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.BackendServer.ApiError;
import server.Store.User;

final class Extras {

    private static final int EXT_SUCCESS = 0;
    private static final int EXT_BAD_REQUEST = 2;
    private static final int EXT_NOT_FOUND = 3;
    private static final int EXT_SEARCHING = 4;
    private static final int EXT_NO_CARS = 5;
    private static final int EXT_REJECTED = 6;

    /** "street, 12", "street 12А", "street, 12к2" or "street 12/2". */
    private static final Pattern ADDRESS = Pattern.compile(
            "^(.+?)[,\\s]+(\\d+\\p{L}?)(?:\\s*(?:к|k|/)\\s*(\\d+))?$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private final Store mStore;

    Extras(Store store) {
        mStore = store;
    }

    Object hrcSpot(Call call) {
        JsonObject spot = mStore.mHrcSpots.get(call.arg(1));
        if (spot == null) {
            throw new ApiError(404, "This bill is not known");
        }
        return spot;
    }

    Object resolveAddress(Call call) {
        String address = call.query("address");
        Matcher m = ADDRESS.matcher(address == null ? "" : address.trim());
        if (!m.matches()) {
            throw new ApiError(400, "Enter a street and a house number");
        }
        String street = m.group(1).toLowerCase();
        for (JsonElement element : mStore.mTaxi.getAsJsonArray("streets")) {
            JsonObject known = element.getAsJsonObject();
            for (JsonElement name : known.getAsJsonArray("names")) {
                if (street.contains(name.getAsString())) {
                    JsonObject result = new JsonObject();
                    result.addProperty("street_title", Store.str(known, "title"));
                    result.addProperty("resolved_type", known.get("type").getAsInt());
                    result.addProperty("building", m.group(2).toUpperCase());
                    result.addProperty("building_section_index", m.group(3));
                    return result;
                }
            }
        }
        throw new ApiError(404, "This street is not served");
    }

    Object plateProduct(Call call) {
        JsonObject car = carByPlate(call.arg(1));
        if (car == null || !car.has("product_id")) {
            throw new ApiError(404, "This car can't be paid by card");
        }
        JsonObject result = new JsonObject();
        result.add("product_id", car.get("product_id"));
        return result;
    }

    Object order(Call call) {
        JsonObject body = call.json();
        int service = body.has("service_type") ? body.get("service_type").getAsInt() : 1;
        if (isEmpty(Store.str(body, "street")) || isEmpty(Store.str(body, "building"))
                || !(service >= 1 && service <= 3 || service == 14 || service == 17)) {
            return status(EXT_BAD_REQUEST, 0);
        }
        long id = mStore.mNextTaxiOrderId++;
        JsonObject order = body.deepCopy();
        order.addProperty("order_id", id);
        order.addProperty("created_at", System.currentTimeMillis());
        mStore.mTaxiOrders.put(id, order);
        return status(EXT_SUCCESS, id);
    }

    /**
     * Searching (4) until search_seconds have passed since the order, then a car (0) or no cars
     * (5); 6 once rejected.
     */
    Object orderStatus(Call call) {
        JsonObject order = order(call.argLong(1));
        long id = order.get("order_id").getAsLong();
        if (!order.has("state")) {
            long searchMs = mStore.mTaxi.get("search_seconds").getAsLong() * 1000;
            if (System.currentTimeMillis() - order.get("created_at").getAsLong() < searchMs) {
                return status(EXT_SEARCHING, id);
            }
            JsonObject car = pickCar(order);
            order.addProperty("state", car == null ? "no_cars" : "found");
            if (car != null) {
                JsonObject found = status(EXT_SUCCESS, id);
                found.add("car_type", car.get("car_type"));
                found.add("car_color", car.get("car_color"));
                found.add("car_number", car.get("plate"));
                found.addProperty("eat_minutes", 3 + id % 8);
                found.add("driver_name", car.get("driver_name"));
                found.addProperty("search_id", UUID.randomUUID().toString());
                order.add("car", found);
            }
        }
        String state = Store.str(order, "state");
        if ("no_cars".equals(state)) {
            return status(EXT_NO_CARS, id);
        }
        return "rejected".equals(state) ? status(EXT_REJECTED, id) : order.get("car");
    }

    Object applyOrder(Call call) {
        User user = mStore.caller(call);
        JsonObject order = order(call.argLong(1));
        long id = order.get("order_id").getAsLong();
        if (!"found".equals(Store.str(order, "state")) || !call.arg(2).equals(Store.str(order.getAsJsonObject("car"), "search_id"))) {
            return status("rejected".equals(Store.str(order, "state")) ? EXT_REJECTED : EXT_NOT_FOUND, id);
        }
        order.addProperty("state", "applied");
        order.addProperty("user_id", user.id);
        return status(EXT_SUCCESS, id);
    }

    Object rejectOrder(Call call) {
        mStore.caller(call);
        JsonObject order = order(call.argLong(1));
        JsonObject car = order.getAsJsonObject("car");
        if (car != null && !call.arg(2).equals(Store.str(car, "search_id"))) {
            return status(EXT_NOT_FOUND, order.get("order_id").getAsLong());
        }
        order.addProperty("state", "rejected");
        return status(EXT_SUCCESS, order.get("order_id").getAsLong());
    }

    private JsonObject order(long id) {
        JsonObject order = mStore.mTaxiOrders.get(id);
        if (order == null) {
            throw new ApiError(404, "Order not found");
        }
        return order;
    }

    /** The first car of the asked service type (any for 14/17); a payable order needs a fare product. */
    private JsonObject pickCar(JsonObject order) {
        int service = order.has("service_type") ? order.get("service_type").getAsInt() : 1;
        for (JsonElement element : mStore.mTaxi.getAsJsonArray("cars")) {
            JsonObject car = element.getAsJsonObject();
            if ((service > 3 || car.get("service_type").getAsInt() == service)
                    && (!Store.bool(order, "is_payable") || car.has("product_id"))) {
                return car;
            }
        }
        return null;
    }

    private JsonObject carByPlate(String plate) {
        String wanted = plate.replaceAll("[^\\p{L}\\p{N}]", "").toUpperCase();
        for (JsonElement element : mStore.mTaxi.getAsJsonArray("cars")) {
            String known = Store.str(element.getAsJsonObject(), "plate");
            if (!wanted.isEmpty() && known.replaceAll("[^\\p{L}\\p{N}]", "").toUpperCase().equals(wanted)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject status(int result, long orderId) {
        JsonObject status = new JsonObject();
        status.addProperty("ext_result", result);
        status.addProperty("order_id", orderId);
        return status;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
