/*
 * Reads the running app's own package info from the PackageManager and reports its version, either
 * as a display string or as the bare version code.
 */
package me.evnts.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Android Application specific utilities
 */
public class Apps {

    /**
     * Get application version name and code
     * @param ctx Context
     * @return appVersionName (appVersionCode)
     */
    public static String getVersion(Context ctx) {
        String packageName = ctx.getPackageName();
        PackageManager pkgMan = ctx.getPackageManager();
        String version = null;

        try {
            // Flags 0 request only the basic PackageInfo, which already carries versionName and
            // versionCode; for example versionName "1.2" with code 15 gives "1.2 (15)".
            PackageInfo pkgInfo = pkgMan.getPackageInfo(packageName, 0);
            String versionName = pkgInfo.versionName;
            int versionCode = pkgInfo.versionCode;

            version = versionName + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            version = Strs.nullToEmpty(null);
        }

        return version;
    }

    public static int getVersionCode(Context ctx) {
        String packageName = ctx.getPackageName();
        PackageManager pkgMan = ctx.getPackageManager();
        // The catch block leaves this at -1, so -1 is what a failed package lookup returns.
        int versionCode = -1;

        try {
            PackageInfo pkgInfo = pkgMan.getPackageInfo(packageName, 0);
            versionCode = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }
}
