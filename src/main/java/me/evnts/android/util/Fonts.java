/*
 * Loads TTF typefaces from the app's assets and caches them by asset file name in one shared Fonts
 * instance, so later requests for the same name reuse the loaded Typeface. getFont(int) maps an
 * integer attribute constant to a file name and then goes through the same cache as
 * getFont(String). The latest Context passed to getInstance is held weakly and is needed only when
 * a font is not yet cached.
 */
package me.evnts.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Fonts {
    public static final String ROBOTO_CONDENSED_BOLD = "roboto-condensed-bold.ttf";
    public static final String ROBOTO_CONDENSED_LIGHT = "roboto-condensed-light.ttf";
    public static final String ROBOTO_CONDENSED_REGULAR = "roboto-condensed-regular.ttf";
    public static final String ROBOTO_BOLD = "roboto-bold.ttf";
    public static final String ROBOTO_LIGHT = "roboto-light.ttf";
    public static final String ROBOTO_MEDIUM = "roboto-medium.ttf";
    public static final String ROBOTO_REGULAR = "roboto-regular.ttf";
    public static final String AWESOME = "fontawesome.ttf";

    /**
     * Values 0 to 7 each select one asset name above in getFont(int).
     */
    public static final int ROBOTO_CONDENSED_BOLD_ATTR = 0;
    public static final int ROBOTO_CONDENSED_LIGHT_ATTR = 1;
    public static final int ROBOTO_CONDENSED_REGULAR_ATTR = 2;
    public static final int ROBOTO_BOLD_ATTR = 3;
    public static final int ROBOTO_LIGHT_ATTR = 4;
    public static final int ROBOTO_MEDIUM_ATTR = 5;
    public static final int ROBOTO_REGULAR_ATTR = 6;
    public static final int AWESOME_ATTR = 7;

    private static volatile Fonts mInstance = null;

    private WeakReference<Context> mContextRef;
    /**
     * Keys are asset file names exactly as passed to getFont(String).
     */
    private HashMap<String, Typeface> mFonts = Collects.newHashMap();

    private Fonts() {
    }

    public static Fonts getInstance(Context ctx) {
        if (mInstance == null) {
            synchronized (Fonts.class) {
                if (mInstance == null) {
                    mInstance = new Fonts();
                }
            }
        }

        // Replaced on every call, so uncached fonts load through the most recently supplied
        // Context.
        mInstance.mContextRef = new WeakReference<>(ctx);

        return mInstance;
    }

    public Typeface getFont(String font) {
        Typeface fontFace = mFonts.get(font);
        // Only a cache miss touches the Context; cached fonts are still returned after it has been
        // collected, while a miss without a Context throws IllegalStateException.
        if (fontFace == null) {
            Context ctx = mContextRef.get();
            if (ctx == null) {
                throw new IllegalStateException("Trying to load font without context");
            }
            AssetManager mgr = ctx.getAssets();
            fontFace = Typeface.createFromAsset(mgr, font);
            mFonts.put(font, fontFace);
        }

        return fontFace;
    }

    public Typeface getFont(int attr) {
        String name = "";
        // An attr outside 0 to 7 matches no case, so the initial name is passed on to
        // getFont(String) unchanged.
        switch (attr) {
            case ROBOTO_CONDENSED_BOLD_ATTR:
                name = ROBOTO_CONDENSED_BOLD;
                break;
            case ROBOTO_CONDENSED_LIGHT_ATTR:
                name = ROBOTO_CONDENSED_LIGHT;
                break;
            case ROBOTO_CONDENSED_REGULAR_ATTR:
                name = ROBOTO_CONDENSED_REGULAR;
                break;
            case ROBOTO_BOLD_ATTR:
                name = ROBOTO_BOLD;
                break;
            case ROBOTO_LIGHT_ATTR:
                name = ROBOTO_LIGHT;
                break;
            case ROBOTO_MEDIUM_ATTR:
                name = ROBOTO_MEDIUM;
                break;
            case ROBOTO_REGULAR_ATTR:
                name = ROBOTO_REGULAR;
                break;
            case AWESOME_ATTR:
                name = AWESOME;
                break;
        }

        return getFont(name);
    }

    public HashMap<String, Typeface> getCachedFonts() {
        // Hands out the cache map itself, so changes made by the caller affect later lookups.
        return mFonts;
    }
}
