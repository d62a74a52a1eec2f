/*
 * Exposes the app-specific C2D_MESSAGE permission name as a string constant.
 */
package me.evnts.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "me.evnts.android.gcm.permission.C2D_MESSAGE";
    }
}
