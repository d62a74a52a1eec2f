/*
 * Turns a download-result broadcast into a notification. The extras carry the result code, a
 * notification id, the receipt name and the saved File. Success and failure pick different title
 * and text strings. Only a file whose name contains ".mint" also gets a tap action that opens
 * ReceiptActivity with that file.
 */
package me.evnts.android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import me.evnts.android.R;
import me.evnts.android.activity.ReceiptActivity;

public class ReceiptDownloadReceiver extends BroadcastReceiver {
    public static final String DOWNLOAD_COMPLETE = "me.evnts.intent.action.DOWNLOAD_COMPLETE";
    public static final String NOTIFICATION_ID_EXTRA = "notification_id_extra";
    public static final String RECEIPT_FILE_EXTRA = "receipt_file_extra_key";
    public static final String RESULT_EXTRA = "result_extra_key";
    public static final String RECEIPT_NAME_EXTRA = "receipt_name_extra_key";

    /**
     * Any result other than RESULT_SUCCESS, including a missing extra that reads as 0, takes the
     * failure branch.
     */
    public static final int RESULT_SUCCESS = 4096;
    public static final int RESULT_FAILURE = 8192;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Bundle extras = intent.getExtras();
        int result = extras.getInt(RESULT_EXTRA);
        // A missing id reads as 0, and that value is used both as the notification id and as the
        // PendingIntent request code.
        int notification = extras.getInt(NOTIFICATION_ID_EXTRA);
        String name = extras.getString(RECEIPT_NAME_EXTRA);
        File receipt = (File) extras.getSerializable(RECEIPT_FILE_EXTRA);

        NotificationManager nfManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        String title;
        String txtFmt;
        int image;

        if (ReceiptDownloadReceiver.RESULT_SUCCESS == result) {
            image = R.drawable.ic_mint_notify_24dp;
            title = ctx.getString(R.string.download_complete);
            txtFmt = ctx.getString(R.string.download_notification_notice_format);
        }
        else {
            image = R.drawable.ic_mint_notify_24dp;
            title = ctx.getString(R.string.download_failure);
            txtFmt = ctx.getString(R.string.download_notification_error_format);
        }

        builder = new NotificationCompat.Builder(ctx);
        builder.setSmallIcon(image);
        builder.setContentTitle(title);
        // The name is formatted into the chosen string; a null name is printed as "null".
        builder.setContentText(String.format(txtFmt, name));

        // A PDF or a missing file gets a notification with no tap action.
        if (null != receipt && receipt.getName().contains(".mint")) {
            Intent oIntent = new Intent(ctx, ReceiptActivity.class);
            oIntent.putExtra(RECEIPT_FILE_EXTRA, receipt);

            int pFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Using the notification id as the request code gives each download its own
            // PendingIntent, so FLAG_UPDATE_CURRENT only refreshes the one for the same id.
            PendingIntent pIntent = PendingIntent.getActivity(ctx, notification, oIntent, pFlags);
            builder.setContentIntent(pIntent);
        }

        // Posting under the given id replaces any notification already shown with that id.
        nfManager.notify(notification, builder.build());
    }
}
