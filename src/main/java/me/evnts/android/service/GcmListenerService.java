/*
 * Turns incoming cloud messages into a system notification and, for transfer-complete messages,
 * into follow-up work. onMessageReceived reads the title and body from the flat
 * "gcm.notification.*" keys or, when the title is missing there, from a nested "notification"
 * bundle, and posts a notification only when both are non-empty. Separately, a message whose
 * notify_type matches the transfer-complete key may start a receipt download through Files and
 * marks the matching local taxi order completed through the DAO wrapper. The storage and wrapper
 * fields are filled in onCreate, which Android runs before any message is delivered.
 */
package me.evnts.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import bolts.Continuation;
import bolts.Task;

import me.evnts.android.R;
import me.evnts.android.entity.ext.taxi.LocalTaxiOrderEntity;
import me.evnts.android.storage.MemoryStorage;
import me.evnts.android.storage.Storage;
import me.evnts.android.storage.db.dao.wrapper.LocalTaxiOrderDaoWrapper;
import me.evnts.android.storage.db.dao.wrapper.impl.LocalTaxiOrderDaoWrapperImpl;
import me.evnts.android.util.Files;
import me.evnts.android.util.Strs;

@SuppressWarnings("UnusedDeclaration")
public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    private static final String GCM_MESSAGE_KEY = "gcm.notification.body";
    private static final String GCM_TITLE_KEY = "gcm.notification.title";

    private static final String NOTIFY_BUNDLE = "notification";
    private static final String NOTIFY_TITLE = "title";
    private static final String NOTIFY_BODY = "body";

    private static final String NOTIFY_TYPE_KEY = "notify_type";
    private static final String NOTIFY_TYPE_TRANSFER_COMPLETE_V1_KEY = "transfer_complete_v1";

    private static final String TRANSFER_NUMBER_V1_KEY = "number";
    private static final String RECEIPT_ID_V1_KEY = "ticket";

    /**
     * Fixed id used for every message, so a newer notification replaces the one still shown rather
     * than stacking beside it.
     */
    private static final int TRANSFER_NOTIFY_ID = 4369;

    private Storage mStorage;
    private LocalTaxiOrderDaoWrapper mOrderWrapper;

    @Override
    public void onCreate() {
        super.onCreate();

        final Context ctx = this.getApplicationContext();

        mStorage = MemoryStorage.getInstance(ctx);
        mOrderWrapper = LocalTaxiOrderDaoWrapperImpl.newInstance(ctx);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onMessageReceived(String from, Bundle bundle) {

        final Context ctx = this.getApplicationContext();
        final String typeKey = bundle.getString(NOTIFY_TYPE_KEY);

        //extract notification title and body
        String title = bundle.getString(GCM_TITLE_KEY);
        String msg = bundle.getString(GCM_MESSAGE_KEY);
        // The fallback replaces both values, even a body already read from the flat key. For
        // example, a flat body "Hi" with no flat title and a nested bundle holding only a title
        // ends with msg null, so no notification is posted.
        if (Strs.isNullOrEmpty(title)) {
            final Bundle notification = bundle.getBundle(NOTIFY_BUNDLE);
            if (notification != null) {
                title = notification.getString(NOTIFY_TITLE);
                msg = notification.getString(NOTIFY_BODY);
            }
        }

        final boolean notEmptyTitle = !Strs.isNullOrEmpty(title);
        final boolean notEmptyMessage = !Strs.isNullOrEmpty(msg);

        if (notEmptyTitle && notEmptyMessage) {

            final NotificationCompat.Builder notify = new NotificationCompat.Builder(ctx);
            {
                notify.setSmallIcon(R.drawable.ic_mint_notify_24dp);
                notify.setContentTitle(title);
                notify.setContentText(msg);
                notify.setDefaults(Notification.DEFAULT_ALL);
            }

            NotificationManager systemService = (NotificationManager) ctx.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            systemService.notify(TRANSFER_NOTIFY_ID, notify.build());
        }


        // Runs whether or not a notification was posted, and the type is matched ignoring case.
        if (!Strs.isNullOrEmpty(typeKey) && typeKey
                .equalsIgnoreCase(NOTIFY_TYPE_TRANSFER_COMPLETE_V1_KEY)) {
            final String transferNumber = bundle.getString(TRANSFER_NUMBER_V1_KEY);
            final long ticketId = tryGetReceiptId(bundle);
            // Zero means no usable receipt id. The download also needs the storage instance and
            // its auto-download setting to be on.
            if (0 != ticketId && mStorage != null && mStorage.isTicketAutoDownloadOn()) {
                Files.downloadReceipt(ctx, ReceiptDownloadService.MINT_TYPE, ticketId);
            }

            //complete local order
            if (!Strs.isNullOrEmpty(transferNumber)) {
                completeLocalTaxiOrderUnsafe(transferNumber);
            }
        }
    }

    /**
     * Returns the receipt id parsed from the "ticket" string, or 0 when it is absent or not a
     * whole number. A null value, "abc" or "12.5" all make parseLong throw and leave the 0.
     */
    protected long tryGetReceiptId(Bundle bundle) {
        long result = 0;
        try {
            result = Long.parseLong(bundle.getString(RECEIPT_ID_V1_KEY));
        } catch (Exception ignored) {
            //skip any exception here
        }
        return result;
    }

    protected void completeLocalTaxiOrderUnsafe(String transferNumber) {

        // Looks the order up by transfer number and, when one is found, sets its local status to
        // completed by its id. A null lookup result skips the update and the continuation returns
        // null instead of a task. Nothing waits on the chain, so onMessageReceived returns before
        // the update ends.
        mOrderWrapper.fetchByTransferNumberAsync(transferNumber).
                continueWithTask(new Continuation<LocalTaxiOrderEntity, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<LocalTaxiOrderEntity> task) throws Exception {
                        final LocalTaxiOrderEntity result = task.getResult();
                        return (result != null) ? mOrderWrapper.updateLocalStatusAsync(result.getId(), LocalTaxiOrderEntity.LOCAL_STATUS_COMPLETED) : null;
                    }
                });
    }

}
