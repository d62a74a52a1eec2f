/*
 * Reduces the default locale's language to one of two codes: "ru" when it is Russian in any letter
 * case, otherwise "en".
 */
package me.evnts.android.util;

import java.util.Locale;

public class Locales {
    public static final String EN = "en";
    public static final String RU = "ru";

    public static String acceptLanguage() {
        Locale locale = Locale.getDefault();

        if (locale.getLanguage().equalsIgnoreCase(RU)) {
            return RU;
        }

        return EN;
    }
}
