/*
 * Maps the four role codes to Android string resources, and from there to a localized label
 * through the given Context.
 */
package me.evnts.android.util;

import android.content.Context;

import me.evnts.android.R;

public class Roles {
    public static final int ROLE_USER = 0;
    public static final int ROLE_PRIVILEGED = 4096;
    public static final int ROLE_MERCHANT = 8192;
    public static final int ROLE_ADMIN = 12288;

    public static int toStringRes(int role) {
        // Stays 0 for any role code not listed below, and toString passes that value straight to
        // getString.
        int resId = 0;
        switch (role) {
            case ROLE_USER:
                resId = R.string.role_user;
                break;
            case ROLE_PRIVILEGED:
                resId = R.string.role_privileged;
                break;
            case ROLE_MERCHANT:
                resId = R.string.role_merchant;
                break;
            case ROLE_ADMIN:
                resId = R.string.role_admin;
                break;
            default:
                // ignore
        }

        return resId;
    }

    public static String toString(Context ctx, int role) {
        return ctx.getString(toStringRes(role));
    }
}
