// Stand-in for Google Play services' InstanceIDListenerService (the device's host program, not
// served here): a plain Service base; nothing here refreshes tokens, so onTokenRefresh is called
// only by whoever drives the service.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
