/*
 * Keeps a SpiceManager bound to MintPaySpiceService for the life of the service, starting it in
 * onCreate and stopping it in onDestroy. Each time the instance ID token is refreshed, it hands
 * that manager and the application context to GcmRegisterHelper.tryRegister.
 */
package me.evnts.android.service;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.octo.android.robospice.SpiceManager;

import me.evnts.android.util.gcm.GcmRegisterHelper;

public class InstanceIdListenerService extends InstanceIDListenerService {

    private SpiceManager mSpiceManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mSpiceManager = new SpiceManager(MintPaySpiceService.class);
        mSpiceManager.start(this);
    }

    @Override
    public void onTokenRefresh() {
        final Context ctx = this.getApplicationContext();
        GcmRegisterHelper.tryRegister(ctx, mSpiceManager, null);
    }

    @Override
    public void onDestroy() {
        // The finally block runs super.onDestroy even if stopping the manager throws.
        try {
            if (mSpiceManager != null && mSpiceManager.isStarted()) {
                mSpiceManager.shouldStop();
            }
        } finally {
            super.onDestroy();
        }

    }

}
