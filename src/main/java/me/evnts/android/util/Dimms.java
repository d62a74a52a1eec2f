package me.evnts.android.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Dimension utilities
 */
public class Dimms {

    /**
     * @param dp size in dp
     * @return size in pixels for the device display
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }
}
