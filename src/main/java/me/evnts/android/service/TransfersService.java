/*
 * Background worker that, for each queued intent, waits four seconds, sends a transfer
 * verification or a refund-assist request for the given transfer number, logs the outcome, and
 * waits four seconds more. The requests go through a SpiceManager bound to MintPaySpiceService.
 * IntentService hands intents to onHandleIntent one at a time on its worker thread, so the delays
 * add up across queued intents. The manager is created in the constructor, started in onStart and
 * stopped in onDestroy.
 */
package me.evnts.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import me.evnts.android.entity.ReceiptTransferEntity;
import me.evnts.android.net.request.get.VerifyTransferRequest;
import me.evnts.android.net.request.put.RefundAssistRequest;

public class TransfersService extends IntentService {
    private static final String SERVICE_NAME = "refresh_transfer_service";

    private static final String TRANSFER_NUMBER_EXTRA = "transfer_number_extra_key";
    private static final String TRANSFER_REQUEST_EXTRA = "transfer_request_extra_key";
    private static final int TYPE_REFUND = 1;
    private static final int TYPE_REFRESH = 2;
    private static final long DELAY_MILLIS = 4000L;

    private static final String TAG = TransfersService.class.getSimpleName();

    private SpiceManager mSpiceManager;

    /**
     * Builds the intent for the refund path; intentRefresh differs only in the request type it
     * stores.
     */
    public static Intent intentRefund(Context ctx, String transferNumber) {
        final Intent result = new Intent(ctx, TransfersService.class);
        result.putExtra(TRANSFER_NUMBER_EXTRA, transferNumber);
        result.putExtra(TRANSFER_REQUEST_EXTRA, TYPE_REFUND);

        return result;
    }

    public static Intent intentRefresh(Context ctx, String transferNumber) {
        final Intent result = new Intent(ctx, TransfersService.class);
        result.putExtra(TRANSFER_NUMBER_EXTRA, transferNumber);
        result.putExtra(TRANSFER_REQUEST_EXTRA, TYPE_REFRESH);

        return result;
    }

    public TransfersService() {
        super(SERVICE_NAME);
        mSpiceManager = new SpiceManager(MintPaySpiceService.class);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A second intent can come while the first is still handled; the manager is started once.
        if (!mSpiceManager.isStarted()) {
            mSpiceManager.start(this);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String number = intent.getStringExtra(TRANSFER_NUMBER_EXTRA);
        // A missing type falls back to refresh. Any value other than TYPE_REFRESH, not just
        // TYPE_REFUND, takes the refund branch.
        final int type = intent.getIntExtra(TRANSFER_REQUEST_EXTRA, TYPE_REFRESH);
        try {
            //delay for 4 sec before request
            Thread.sleep(DELAY_MILLIS);
            if (TYPE_REFRESH == type) {
                final VerifyTransferRequest verifyRequest = new VerifyTransferRequest(this, number);
                // execute only submits the request. The result arrives later in the listener,
                // which logs it and passes nothing back.
                mSpiceManager.execute(verifyRequest, new RequestListener<ReceiptTransferEntity>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Log.e(TAG, spiceException.getMessage());
                    }

                    @Override
                    public void onRequestSuccess(ReceiptTransferEntity entity) {
                        Log.i(TAG, number);
                    }
                });
            } else {
                final RefundAssistRequest refundRequest = new RefundAssistRequest(this, number);
                mSpiceManager.execute(refundRequest, new RequestListener<ReceiptTransferEntity>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Log.e(TAG, spiceException.getMessage());
                    }

                    @Override
                    public void onRequestSuccess(ReceiptTransferEntity entity) {
                        Log.i(TAG, entity.getOuterNumber());
                    }
                });
            }
            // Keeps onHandleIntent from returning right after submitting. Once it returns with no
            // other intent queued, IntentService stops itself and onDestroy stops the manager,
            // possibly before the request finishes.
            Thread.sleep(DELAY_MILLIS);
        } catch (InterruptedException e) {
            // An interrupt during the first wait skips the request entirely; during the second,
            // the request has already been submitted.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (mSpiceManager != null && mSpiceManager.isStarted()) {
                mSpiceManager.shouldStop();
            }
        } finally {
            super.onDestroy();
        }
    }
}
