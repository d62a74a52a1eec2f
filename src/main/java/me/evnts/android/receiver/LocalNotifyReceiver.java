/*
 * Shows a one-off local notification after a delay. schedule puts the title and message into an
 * intent aimed at this receiver and arms a wakeup alarm on the elapsed-realtime clock. onReceive
 * later turns those extras into a notification.
 */
package me.evnts.android.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

import me.evnts.android.R;
import me.evnts.android.util.Strs;

public class LocalNotifyReceiver extends BroadcastReceiver {
    private static final String TITLE_EXTRA = "title_extra_key";
    private static final String MESSAGE_EXTRA = "message_extra_key";

    public static PendingIntent schedule(Context ctx, String title, String message, long delayMillis) {
        Intent intent = new Intent(ctx, LocalNotifyReceiver.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(MESSAGE_EXTRA, message);

        int pFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // With request code 0 and FLAG_UPDATE_CURRENT, every call yields the same PendingIntent
        // with refreshed extras. Setting an alarm for it replaces any earlier alarm, so only the
        // latest schedule fires.
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, intent, pFlags);

        // elapsedRealtime counts since boot, including sleep, so wall-clock changes do not shift
        // the alarm. For example, delayMillis 60000 fires about a minute later, and the alarm
        // wakes the device.
        long notifyTime = SystemClock.elapsedRealtime() + delayMillis;
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, notifyTime, pIntent);

        // This is the PendingIntent the alarm holds, so passing it to AlarmManager.cancel cancels
        // the scheduled notification.
        return pIntent;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String title = intent.getStringExtra(TITLE_EXTRA);
        String msg = intent.getStringExtra(MESSAGE_EXTRA);

        // Both extras must be non-empty; otherwise the broadcast is dropped and nothing is shown.
        if (!Strs.isNullOrEmpty(title) && !Strs.isNullOrEmpty(msg)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            builder.setSmallIcon(R.drawable.ic_mint_notify_24dp);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setDefaults(Notification.DEFAULT_ALL);

            NotificationManager nfManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A random id keeps each notification separate instead of replacing the previous one.
            int nId = new Random().nextInt();
            nfManager.notify(nId, builder.build());
        }
    }
}
