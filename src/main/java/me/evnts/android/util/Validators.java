package me.evnts.android.util;

import java.util.regex.Pattern;

/**
 * Format checks
 */
public class Validators {

    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * @param s string to check
     * @return true for a canonical 8-4-4-4-12 hex uuid
     */
    public static boolean isUuid(String s) {
        return s != null && UUID_PATTERN.matcher(s).matches();
    }
}
