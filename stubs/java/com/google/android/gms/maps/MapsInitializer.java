// Stand-in for Google Play services' MapsInitializer (the device's host program, not served here):
// the stand-in map needs no setup.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
