// Stand-in for Google Play services' GcmReceiver (the device's host program, not served here),
// named in the app's manifest: no push messages arrive here, so it drops what it is sent; a test's
// host part hands messages to the listener service's onMessageReceived directly.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
