/*
 * Each start command reads the type, id, name and notification id stored by intent(), posts a
 * progress notification under that id, and runs a GetMintRequest or GetPdfRequest through a
 * SpiceManager bound to MintPaySpiceService. A DownloadListener made for each download writes its
 * own name and id back into the shared fields before calling the service's callbacks. Those
 * callbacks build the result broadcast from the fields and lower the pending count. sInstance
 * exposes the running service between onCreate and onDestroy.
 */
package me.evnts.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;

import me.evnts.android.R;
import me.evnts.android.net.request.receipt.GetMintRequest;
import me.evnts.android.net.request.receipt.GetPdfRequest;
import me.evnts.android.receiver.ReceiptDownloadReceiver;

/**
 * Started service that downloads one receipt while an indeterminate progress notification shows.
 * It reports the result with a "me.evnts.intent.action.DOWNLOAD_COMPLETE" broadcast and stops
 * itself after the last download.
 */
public class ReceiptDownloadService extends Service implements RequestListener<File> {
    /**
     * Only this exact value selects the mint request. Every other type, including a missing one
     * read as 0, goes to the PDF request.
     */
    public static final int MINT_TYPE = 16;
    public static final int PDF_TYPE = 32;

    public static final String RECEIPT_ID_EXTRA  = "receipt_id_extra_key";
    public static final String RECEIPT_TYPE_EXTRA = "receipt_type_extra_key";
    public static final String RECEIPT_NAME_EXTRA  = "receipt_name_extra_key";
    public static final String NOTIFICATION_ID_EXTRA = "notification_id_extra";

    /**
     * Set in onCreate and cleared at the start of onDestroy, so getInstance returns null whenever
     * no instance is running.
     */
    private static ReceiptDownloadService sInstance = null;

    public static ReceiptDownloadService getInstance() {
        return sInstance;
    }

    private SpiceManager mSpiceManager;
    /**
     * These hold the values of the latest start command. Each download's listener puts its own
     * back before the request callbacks report them.
     */
    private String mFileName;
    private int mNotificationId;
    /**
     * Downloads started and not yet finished; the service stops when the last one ends.
     */
    private int mPending;

    //helper method to route intent
    public static Intent intent(Context ctx, int type, long id, String name, int notificationId) {
        final Intent result = new Intent(ctx, ReceiptDownloadService.class);
        result.putExtra(RECEIPT_TYPE_EXTRA, type);
        result.putExtra(RECEIPT_ID_EXTRA, id);
        result.putExtra(RECEIPT_NAME_EXTRA, name);
        result.putExtra(NOTIFICATION_ID_EXTRA, notificationId);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSpiceManager = new SpiceManager(MintPaySpiceService.class);
        mSpiceManager.start(this);
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle extras = intent.getExtras();
        final Context ctx = this.getApplicationContext();

        // Missing number extras read as 0 and a missing name as null. The notification and the
        // request still go ahead with those values.
        final int receiptType = extras.getInt(RECEIPT_TYPE_EXTRA);
        final long receiptId = extras.getLong(RECEIPT_ID_EXTRA);
        mFileName = extras.getString(RECEIPT_NAME_EXTRA);
        mNotificationId = extras.getInt(NOTIFICATION_ID_EXTRA);


        final NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(ctx);
        {
            notifyBuilder.setSmallIcon(R.drawable.ic_file_download_white_24dp);
            notifyBuilder.setContentTitle(ctx.getString(R.string.download_started));
            notifyBuilder.setContentText(mFileName);
            // A zero maximum and zero progress with indeterminate set show a moving bar with no
            // percentage.
            notifyBuilder.setProgress(0, 0, true);
        }

        final NotificationManager notification = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.notify(mNotificationId, notifyBuilder.build());


        // Captures the name and id now, because a later start command overwrites the shared fields
        // before this download ends. After starting a.pdf with id 1 and then b.pdf with id 2, the
        // fields hold b.pdf and 2, and a.pdf's listener writes a.pdf and 1 back before its
        // broadcast is built.
        final DownloadListener listener = new DownloadListener(mFileName, mNotificationId);
        // Counted before execute, so the count already includes this download when any callback
        // lowers it.
        mPending++;
        if (MINT_TYPE == receiptType) {
            mSpiceManager.execute(new GetMintRequest(ctx, receiptId, mFileName), listener);
        } else {
            mSpiceManager.execute(new GetPdfRequest(ctx, receiptId, mFileName), listener);
        }

        //redeliver the intent if the service is killed before the download ends
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Reached through a DownloadListener, which has already put this download's name and
     * notification id back into the fields read below.
     */
    @Override
    public void onRequestFailure(SpiceException spiceException) {
        final Intent intent = new Intent("me.evnts.intent.action.DOWNLOAD_COMPLETE");
        // The failure broadcast carries no file.
        intent.putExtra("result_extra_key", ReceiptDownloadReceiver.RESULT_FAILURE);
        intent.putExtra(RECEIPT_NAME_EXTRA, mFileName);
        intent.putExtra(NOTIFICATION_ID_EXTRA, mNotificationId);
        sendBroadcast(intent);
        // Stops only once no other download is still running.
        if (--mPending == 0) {
            stopSelf();
        }
    }

    @Override
    public void onRequestSuccess(File file) {
        final Intent intent = new Intent("me.evnts.intent.action.DOWNLOAD_COMPLETE");
        intent.putExtra("result_extra_key", ReceiptDownloadReceiver.RESULT_SUCCESS);
        // The File is stored as a Serializable extra.
        intent.putExtra("receipt_file_extra_key", file);
        intent.putExtra(NOTIFICATION_ID_EXTRA, mNotificationId);
        intent.putExtra(RECEIPT_NAME_EXTRA, mFileName);

        sendBroadcast(intent);
        // With two downloads running, the first to end leaves 1 and the service keeps going. The
        // second brings the count to 0 and stops it.
        if (--mPending == 0) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so work arrives only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        try {
            if (mSpiceManager != null && mSpiceManager.isStarted()) {
                mSpiceManager.shouldStop();
            }
        } finally {
            super.onDestroy();
        }
    }

    /**
     * One download's name and notification id, handed to the service's callbacks when it ends.
     */
    private class DownloadListener implements RequestListener<File> {
        private final String mName;
        private final int mId;

        DownloadListener(String name, int id) {
            mName = name;
            mId = id;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mFileName = mName;
            mNotificationId = mId;
            ReceiptDownloadService.this.onRequestFailure(spiceException);
        }

        @Override
        public void onRequestSuccess(File file) {
            mFileName = mName;
            mNotificationId = mId;
            ReceiptDownloadService.this.onRequestSuccess(file);
        }
    }
}
