package me.evnts.android.util;

import android.app.SearchManager;

/**
 * String utilities
 */
public class Strs {

    private static final String EMPTY = "";

    /**
     * @param s string to check
     * @return true when the string is null or ""
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @param s string
     * @return the string, or "" for null
     */
    public static String nullToEmpty(String s) {
        return (s == null) ? EMPTY : s;
    }

    /**
     * @param s string
     * @return the string, or null for ""
     */
    public static String emptyToNull(String s) {
        return isNullOrEmpty(s) ? null : s;
    }

    /**
     * @return ""
     */
    public static String empty() {
        return EMPTY;
    }

    /**
     * Upper-cases the first character and keeps the rest as is, e.g. "monday" gives "Monday".
     * @param s string
     * @return capitalized string, null or "" returned as given
     */
    public static String capitalize(String s) {
        if (isNullOrEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Normalizes the last path segment of a search suggestions uri.
     * @param segment last path segment
     * @return trimmed query, "" when nothing was typed
     */
    public static String searchQuery(String segment) {
        // With nothing typed the uri ends with the suggest path itself.
        if (isNullOrEmpty(segment) || SearchManager.SUGGEST_URI_PATH_QUERY.equals(segment)) {
            return EMPTY;
        }
        return segment.trim();
    }
}
