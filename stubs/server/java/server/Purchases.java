/*
 * Part of the backend stand-in (see BackendServer): purchases. Transfers (create for a price, a
 * booked slot, a free amount or an HRC bill; detail, list, verify, decline, refund), receipts
 * (list, ticket check at the door, signed .mint e-ticket, PDF), and the card gateway stand-in the
 * transfers point to. The gateway bills nothing: it answers "unpaid" unless a test switched it
 * with BackendServer.setGatewayPaid(true).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.BackendServer.ApiError;
import server.BackendServer.Reply;
import server.Store.Receipt;
import server.Store.Transfer;
import server.Store.User;

final class Purchases {

    static final String GATEWAY_PAY_PATH = "/gateway/pay";
    static final String GATEWAY_RESULT_PATH = "/gateway/result.cfm";

    private static final BigDecimal MAX_AMOUNT = new BigDecimal(99999999);
    /** ISO 4217 codes the app knows, with their numbers at the same index. */
    private static final List<String> CURRENCY_CODES = Arrays.asList("BYR", "BYN", "RUB", "EUR", "USD");
    private static final List<Integer> CURRENCY_NUMBERS = Arrays.asList(974, 933, 643, 978, 840);

    private final Store mStore;

    Purchases(Store store) {
        mStore = store;
    }

    // transfers

    Object createTransfer(Call call) {
        User user = mStore.caller(call);
        JsonObject body = call.json();
        String number = Store.str(body, "inner_number");
        if (number != null) {
            Transfer transfer = ownTransfer(user, number);
            if (transfer.status != Transfer.PENDING) {
                throw new ApiError(400, "This payment can no longer be paid");
            }
            return assist(call, transfer);
        }

        JsonObject product = mStore.product(body.get("product_id").getAsLong());
        if (!Store.bool(product, "is_opened") || Store.bool(product, "is_blocked")
                || Store.bool(product, "is_cancelled") || Store.isOver(product)) {
            throw new ApiError(400, "Sales for this product are closed");
        }
        Transfer transfer = new Transfer();
        long priceId = body.has("price_id") ? body.get("price_id").getAsLong() : 0;
        if (priceId != 0) {
            JsonObject price = mStore.mPrices.get(priceId);
            if (price == null || price.get("product_id").getAsLong() != product.get("id").getAsLong()) {
                throw new ApiError(404, "Price not found");
            }
            if (Store.isOver(price)) {
                throw new ApiError(400, "This price is no longer on sale");
            }
            transfer.priceId = priceId;
            transfer.priceAmount = price.get("amount").getAsBigDecimal();
            transfer.currency = price.get("currency").getAsInt();
            String code = Store.str(body, "currency");
            if (code != null && !code.equals(currencyCode(transfer.currency))) {
                throw new ApiError(400, "The currency does not match the price");
            }
            String layout = Store.str(price, "schedule_layout_uuid");
            if (layout != null) {
                transfer.scheduledAt = checkSlot(product, priceId, layout, Store.str(body, "scheduled_at"));
            }
        } else {
            if (!Store.bool(product, "is_spare_prices")) {
                throw new ApiError(400, "Choose a price");
            }
            BigDecimal amount = body.has("amount") ? body.get("amount").getAsBigDecimal() : null;
            if (amount == null || amount.signum() <= 0 || amount.compareTo(MAX_AMOUNT) >= 0) {
                throw new ApiError(400, "Enter an amount greater than zero");
            }
            int index = CURRENCY_CODES.indexOf(body.has("currency") ? Store.str(body, "currency") : "BYR");
            if (index < 0) {
                throw new ApiError(400, "This currency is not accepted");
            }
            transfer.priceAmount = amount;
            transfer.currency = CURRENCY_NUMBERS.get(index);
        }
        transfer.id = mStore.mNextTransferId++;
        transfer.innerNumber = String.format("%06d", transfer.id) + Store.random("ABCDEFGHJKLMNPQRSTUVWXYZ", 4);
        transfer.clientFeeAmount = BigDecimal.ZERO;
        transfer.totalAmount = transfer.priceAmount.add(transfer.clientFeeAmount);
        transfer.payerId = user.id;
        transfer.payeeId = product.get("merchant_id").getAsLong();
        transfer.createdAt = System.currentTimeMillis();
        transfer.comment = Store.str(product, "title");
        transfer.productId = product.get("id").getAsLong();
        mStore.mTransfers.put(transfer.innerNumber, transfer);
        return assist(call, transfer);
    }

    Object transfer(Call call) {
        return ownTransfer(mStore.caller(call), call.arg(1));
    }

    Object verifyTransfer(Call call) {
        Transfer transfer = ownTransfer(mStore.caller(call), call.arg(1));
        syncWithGateway(transfer);
        return transfer;
    }

    Object declineTransfer(Call call) {
        Transfer transfer = ownTransfer(mStore.caller(call), call.arg(1));
        syncWithGateway(transfer);
        if (transfer.status != Transfer.PENDING) {
            throw new ApiError(400, "Only a pending payment can be cancelled");
        }
        transfer.status = Transfer.DECLINED;
        return transfer;
    }

    /**
     * Card-link mode asks for the refund right after the gateway page, before any verify, so the
     * transfer is synced with the gateway first.
     */
    Object refundTransfer(Call call) {
        Transfer transfer = ownTransfer(mStore.caller(call), call.arg(1));
        syncWithGateway(transfer);
        if (transfer.status != Transfer.COMPLETED) {
            throw new ApiError(400, "Only a completed payment can be refunded");
        }
        if (Store.bool(mStore.product(transfer.productId), "is_user_refunds_forbidden")) {
            throw new ApiError(403, "Refunds are not allowed for this product");
        }
        Receipt receipt = mStore.mReceipts.get(transfer.receiptId);
        if (receipt.checkedUserId != 0) {
            throw new ApiError(400, "The ticket has already been used");
        }
        transfer.status = Transfer.REFUNDED;
        receipt.returned = true;
        return transfer;
    }

    Object transfers(Call call) {
        User user = mStore.caller(call);
        List<Transfer> own = new ArrayList<>();
        for (Transfer transfer : mStore.mTransfers.values()) {
            if (transfer.payerId == user.id) {
                own.add(0, transfer);
            }
        }
        return call.page(own, 20);
    }

    // receipts

    Object receipts(Call call) {
        User user = mStore.caller(call);
        List<JsonObject> own = new ArrayList<>();
        for (Receipt receipt : mStore.mReceipts.values()) {
            if (receipt.userId == user.id) {
                JsonObject item = new JsonObject();
                item.add("receipt", Store.GSON.toJsonTree(receipt));
                item.add("product", mStore.product(receipt.productId));
                own.add(0, item);
            }
        }
        return call.page(own, 20);
    }

    /**
     * The scanner's check. Only privileged users, admins and a merchant's own staff may check;
     * others get 403 without a message, an unknown ticket 404 without a message.
     */
    Object verifyReceipt(Call call) {
        User user = mStore.caller(call);
        if (user.role != Store.ROLE_PRIVILEGED && user.role != Store.ROLE_MERCHANT && user.role != Store.ROLE_ADMIN) {
            throw new ApiError(403, null);
        }
        Receipt receipt = null;
        for (Receipt r : mStore.mReceipts.values()) {
            if (r.uuid.equalsIgnoreCase(call.arg(1))) {
                receipt = r;
            }
        }
        if (receipt == null) {
            throw new ApiError(404, null);
        }
        JsonObject product = mStore.product(receipt.productId);
        if (user.role == Store.ROLE_MERCHANT && user.merchantId != product.get("merchant_id").getAsLong()) {
            throw new ApiError(403, null);
        }
        int code;
        if (receipt.returned) {
            code = 16384;
        } else if (receipt.blocked) {
            code = 12288;
        } else if (Store.bool(product, "is_cancelled") || Store.bool(product, "is_blocked") || Store.isOver(product)) {
            code = 20480;
        } else if (receipt.checkedUserId == 0) {
            code = 4096;
            receipt.checkedUserId = user.id;
            receipt.checkedAt = System.currentTimeMillis();
        } else {
            code = receipt.checkedUserId == user.id ? 8192 : 24576;
        }
        Transfer transfer = receipt.transfer;
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("scheduled_at", transfer.scheduledAt);
        result.add("receipt", Store.GSON.toJsonTree(receipt));
        result.addProperty("title", Store.str(product, "title"));
        result.addProperty("amount", transfer.priceAmount);
        return result;
    }

    /**
     * The e-ticket: a zip of receipt.json and signatures.json (SHA-256 and SHA256withRSA of the
     * exact receipt.json bytes, Base64), signed with the key whose public half the app ships.
     */
    Object mint(Call call) throws Exception {
        Receipt receipt = ownReceipt(call);
        Transfer transfer = receipt.transfer;
        JsonObject product = mStore.product(receipt.productId);
        JsonObject spot = mStore.mSpots.get(product.get("spot_id").getAsLong());
        JsonObject merchant = mStore.mMerchants.get(product.get("merchant_id").getAsLong());
        User owner = mStore.mUsers.get(receipt.userId);

        JsonObject ticket = new JsonObject();
        ticket.addProperty("title", Store.str(product, "title"));
        ticket.addProperty("spot", spot == null ? "" : Store.str(spot, "title"));
        ticket.addProperty("address", spot == null ? "" : Store.str(spot, "address"));
        ticket.addProperty("owner", owner.name != null ? owner.name : owner.email);
        ticket.addProperty("merchant", merchant == null ? "" : Store.str(merchant, "title"));
        ticket.addProperty("uuid", receipt.uuid);
        ticket.addProperty("short_id", String.format("%05d%05d", receipt.productId, receipt.id));
        if (receipt.productId <= 99999 && receipt.id <= 999) {
            ticket.addProperty("ean8_id", String.format("%05d%03d", receipt.productId, receipt.id));
        }
        ticket.addProperty("price", transfer.priceAmount);
        ticket.addProperty("currency_code", currencyCode(transfer.currency));
        ticket.addProperty("purchased_at", receipt.boughtAt);
        ticket.addProperty("modified_at", System.currentTimeMillis());
        byte[] ticketBytes = ticket.toString().getBytes(StandardCharsets.UTF_8);

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(mStore.mSigningKey);
        signature.update(ticketBytes);
        JsonObject signatures = new JsonObject();
        signatures.addProperty("contents_version", 1);
        signatures.addProperty("sha256", Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(ticketBytes)));
        signatures.addProperty("sha256_rsa", Base64.getEncoder().encodeToString(signature.sign()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("receipt.json"));
            zip.write(ticketBytes);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("signatures.json"));
            zip.write(signatures.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return Reply.bytes("application/octet-stream", out.toByteArray());
    }

    Object pdf(Call call) {
        Receipt receipt = ownReceipt(call);
        Transfer transfer = receipt.transfer;
        JsonObject product = mStore.product(receipt.productId);
        JsonObject spot = mStore.mSpots.get(product.get("spot_id").getAsLong());
        List<String> lines = new ArrayList<>();
        lines.add("E-ticket #" + receipt.id);
        lines.add(Store.str(product, "title"));
        if (spot != null) {
            lines.add(Store.str(spot, "title") + ", " + Store.str(spot, "address"));
        }
        if (transfer.scheduledAt != null) {
            lines.add("Time: " + transfer.scheduledAt);
        }
        lines.add("Price: " + transfer.priceAmount.toPlainString() + " " + currencyCode(transfer.currency));
        lines.add("Bought: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(receipt.boughtAt)));
        lines.add("Code: " + receipt.uuid);
        if (receipt.returned) {
            lines.add("REFUNDED");
        }
        return Reply.bytes("application/pdf", pdfOf(lines));
    }

    // gateway stand-in

    /**
     * The payment form target: remembers the order and redirects (absolute Location, as the app
     * drops the port of a relative one) to the result page, whose URL holds "result.cfm".
     */
    Object gatewayPay(Call call) {
        Map<String, String> form = call.form();
        String number = form.get("OrderNumber");
        Transfer transfer = mStore.mTransfers.get(number);
        if (transfer == null || transfer.status != Transfer.PENDING
                || transfer.totalAmount.compareTo(new BigDecimal(form.get("OrderAmount"))) != 0) {
            throw new ApiError(400, "The payment gateway does not know this order");
        }
        mStore.mGatewayOrders.add(number);
        return Reply.redirect(call.baseUrl() + GATEWAY_RESULT_PATH + "?OrderNumber=" + number + "&Mobile=false");
    }

    Object gatewayResult(Call call) {
        String number = call.query("OrderNumber");
        boolean paid = number != null && mStore.mGatewayOrders.contains(number) && BackendServer.isGatewayPaid();
        String text = paid ? "Payment accepted." : "Payment not completed: the card was not charged.";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body><h1>"
                + text + "</h1><p>Order " + (number == null ? "" : number.replaceAll("[^A-Za-z0-9]", ""))
                + "</p></body></html>";
        return Reply.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // helpers

    private JsonObject assist(Call call, Transfer transfer) {
        JsonObject external = new JsonObject();
        external.addProperty("__base_url", call.baseUrl() + GATEWAY_PAY_PATH);
        external.addProperty("Merchant_ID", "evnts-stand-in");
        external.addProperty("OrderNumber", transfer.innerNumber);
        external.addProperty("OrderAmount", transfer.totalAmount.toPlainString());
        external.addProperty("OrderCurrency", currencyCode(transfer.currency));
        JsonObject result = new JsonObject();
        result.add("transfer", Store.GSON.toJsonTree(transfer));
        result.add("external", external);
        return result;
    }

    /** Completes a pending transfer the gateway reports paid, issuing its receipt. */
    private void syncWithGateway(Transfer transfer) {
        if (transfer.status != Transfer.PENDING || !BackendServer.isGatewayPaid()
                || !mStore.mGatewayOrders.contains(transfer.innerNumber)) {
            return;
        }
        long now = System.currentTimeMillis();
        Receipt receipt = new Receipt();
        receipt.id = mStore.mNextReceiptId++;
        receipt.uuid = UUID.randomUUID().toString();
        receipt.productId = transfer.productId;
        receipt.priceId = transfer.priceId;
        receipt.userId = transfer.payerId;
        receipt.boughtAt = now;
        receipt.transfer = transfer;
        mStore.mReceipts.put(receipt.id, receipt);
        transfer.status = Transfer.COMPLETED;
        transfer.completedAt = now;
        transfer.outerNumber = "GW" + Store.random("0123456789", 10);
        transfer.receiptId = receipt.id;
    }

    /** Validates a "yyyy-MM-dd HH:mm" slot against the price's schedule layout and bookings. */
    private String checkSlot(JsonObject product, long priceId, String layoutUuid, String slot) {
        JsonObject layout = null;
        JsonObject layouts = product.getAsJsonObject("schedule_layouts");
        for (JsonElement item : layouts == null ? new JsonArray() : layouts.getAsJsonArray("ia")) {
            if (layoutUuid.equalsIgnoreCase(Store.str(item.getAsJsonObject(), "uuid"))) {
                layout = item.getAsJsonObject();
            }
        }
        if (slot == null || layout == null || !slot.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
            throw new ApiError(400, "Choose a time");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setLenient(false);
        Date when;
        try {
            when = format.parse(slot);
        } catch (ParseException e) {
            throw new ApiError(400, "Choose a time");
        }
        String day = new SimpleDateFormat("EEEE", Locale.US).format(when).toLowerCase();
        String rule = String.valueOf(Store.str(layout, "repeat_rule"));
        boolean dayFits = rule.contains("daily")
                || (rule.contains("weekly") && String.valueOf(Store.str(layout, "repeat_layout")).contains(day));
        boolean timeFits = layout.getAsJsonObject("day_layout").getAsJsonArray("ia").contains(
                new JsonPrimitive(slot.substring(11)));
        if (!dayFits || !timeFits || when.getTime() < System.currentTimeMillis()) {
            throw new ApiError(400, "This time is not available");
        }
        if (Catalogue.bookedSlots(mStore, priceId).contains(new JsonPrimitive(slot))) {
            throw new ApiError(409, "This time is already booked");
        }
        return slot;
    }

    private Transfer ownTransfer(User user, String number) {
        Transfer transfer = mStore.mTransfers.get(number);
        if (transfer == null || (transfer.payerId != user.id && user.role != Store.ROLE_ADMIN)) {
            throw new ApiError(404, "Payment not found");
        }
        return transfer;
    }

    private Receipt ownReceipt(Call call) {
        User user = mStore.caller(call);
        Receipt receipt = mStore.mReceipts.get(call.argLong(1));
        if (receipt == null || receipt.userId != user.id) {
            throw new ApiError(404, "Ticket not found");
        }
        return receipt;
    }

    private static String currencyCode(int number) {
        int index = CURRENCY_NUMBERS.indexOf(number);
        return index < 0 ? "BYR" : CURRENCY_CODES.get(index);
    }

    /** A one-page PDF with the lines in Helvetica, built by hand (non-ASCII shown as '?'). */
    private static byte[] pdfOf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 20 TL 50 780 Td\n");
        for (String line : lines) {
            String safe = line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append('(').append(safe).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
