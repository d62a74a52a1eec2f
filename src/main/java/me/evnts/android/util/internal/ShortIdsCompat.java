/*
 * Packs a product id and a receipt id into fixed-width digit strings and reads them back. The
 * ten-digit form gives five digits to each id. The eight-digit form gives five to the product and
 * three to the receipt. Both forms keep the product in the first five characters.
 */
package me.evnts.android.util.internal;

import me.evnts.android.util.Strs;

public class ShortIdsCompat {
    public static final int SHORT_PRODUCT_ID_MAX = 99999;
    public static final int SHORT_RECEIPT_ID_MAX = 99999;

    public static final int SHORT_ID_LENGTH = 10;

    public static final int EAN_PRODUCT_ID_MAX = 99999;
    public static final int EAN_RECEIPT_ID_MAX = 999;

    public static final int EAN_ID_LENGTH = 8;

    public static final String NUMERIC_ID_REGEX = "^[0-9]+$";

    private ShortIdsCompat() {
    }

    public static String shortId(long pId, long rId) {
        if (pId > SHORT_PRODUCT_ID_MAX || rId > SHORT_RECEIPT_ID_MAX) {
            throw new IllegalArgumentException("ids out of limits: " + pId + ", " + rId);
        }
        // Zero-pads each id to five digits: product 42 and receipt 7 give "0004200007".
        return String.format("%05d%05d", pId, rId);
    }

    public static String ean8Id(long pId, long rId) {
        if (pId > EAN_PRODUCT_ID_MAX || rId > EAN_RECEIPT_ID_MAX) {
            throw new IllegalArgumentException("ids out of limits: " + pId + ", " + rId);
        }
        // Product 42 and receipt 7 give "00042007", with the receipt padded to three digits.
        return String.format("%05d%03d", pId, rId);
    }

    public static boolean isShortId(String fixture) {
        return !Strs.isNullOrEmpty(fixture) && fixture.length() == SHORT_ID_LENGTH &&
                fixture.matches(NUMERIC_ID_REGEX);
    }

    public static boolean isEan8Id(String fixture) {
        return !Strs.isNullOrEmpty(fixture) && fixture.length() == EAN_ID_LENGTH &&
                fixture.matches(NUMERIC_ID_REGEX);
    }

    public static long extractReceiptId(String fixture) {
        // The receipt is whatever follows the fifth character in either form, so "00042007" gives
        // 7. A string of neither form yields 0.
        return isShortId(fixture) ? Integer.parseInt(
                fixture.substring(5, fixture.length()), 10) : isEan8Id(fixture) ? Integer.parseInt(
                fixture.substring(5, fixture.length()), 10) : 0;
    }

    public static long extractProductId(String fixture) {
        // The product is the first five digits in both forms, so "0004200007" gives 42.
        // Unrecognised strings give 0.
        return isShortId(fixture) ? Integer.parseInt(
                fixture.substring(0, 5), 10) : isEan8Id(fixture) ? Integer.parseInt(
                fixture.substring(0, 5), 10) : 0;
    }
}
