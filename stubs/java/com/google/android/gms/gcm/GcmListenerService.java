// Stand-in for Google Play services' GcmListenerService (the device's host program, not served
// here): a plain Service base; no messages arrive by themselves, a test's host part calls
// onMessageReceived directly.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
