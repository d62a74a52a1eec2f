package me.evnts.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import io.inject.InjectView;

import java.util.concurrent.Callable;

import me.evnts.android.R;
import me.evnts.android.entity.mint.MintReceiptEntity;
import me.evnts.android.util.Codes;
import me.evnts.android.util.Dimms;
import me.evnts.android.util.Strs;

/**
 * Shows one receipt as either a QR code (from its uuid) or a CODE_128 barcode (from its short id),
 * switched from the action bar.
 */
public class ReceiptFragment extends BaseFragment {
    public static final String RECEIPT_EXTRA = "receipt_key";

    /**
     * The two modes are the distinct bit values 4096 and 8192. Only equality with MODE_QR is ever
     * tested, so any other value renders a barcode.
     */
    private static final int MODE_QR      = (1 << 12); // QR receipt render mode
    private static final int MODE_BARCODE = (1 << 13); // Barcode receipt render mode

    @InjectView(R.id.image)
    private ImageView mImage;

    private MintReceiptEntity mReceipt;
    private OnReceiptErrorListener mErrorListener;

    /**
     * Holds the mode the next render will use, not the one on screen. Each render stores the
     * opposite mode, so after a QR render this is MODE_BARCODE and the menu icon shows it.
     */
    private int mRenderMode = MODE_QR;

    /**
     * QR image dimms (128dp)
     */
    private static final float QR_SIZE_DP = 128.0f;
    /**
     * Barcode image width (472px)
     */
    private static final float BARCODE_WIDTH_PX = 472.f;
    /**
     * Barcode image height (128px)
     */
    private static final float BARCODE_HEIGHT_PX = 128.f;

    /**
     * Static fragment's {@link android.os.Bundle} argument initializer
     * @param receipt {@link me.evnts.android.entity.mint.MintReceiptEntity} for this fragment
     * @return {@link ReceiptFragment} instance
     */
    public static ReceiptFragment newInstance(MintReceiptEntity receipt) {
        final ReceiptFragment fragment = new ReceiptFragment();

        final Bundle args = new Bundle();
        args.putSerializable(RECEIPT_EXTRA, receipt);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        final Bundle args = getArguments();
        // Without arguments mReceipt stays null and onViewCreated dereferences it, so create this
        // fragment through newInstance.
        if (args != null) mReceipt = (MintReceiptEntity) args.getSerializable(RECEIPT_EXTRA);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.receipt_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(Strs.nullToEmpty(mReceipt.getTitle()));


        // Renders the stored mode, then flips the field. A view rebuilt on the same instance
        // therefore shows the other format.
        if (mRenderMode == MODE_QR) {
            mRenderMode = MODE_BARCODE;
            renderReceiptAsync(MODE_QR, mReceipt.getUuid());
        } else {
            mRenderMode = MODE_QR;
            renderReceiptAsync(MODE_BARCODE, mReceipt.getShortId());
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.receipt_render_menu, menu);
        // The icon names the mode the next tap will render, which is the value stored after the
        // last render.
        final MenuItem item = menu.findItem(R.id.action_receipt_render);
        if (item != null) {
            if (mRenderMode == MODE_BARCODE) {
                item.setIcon(R.drawable.ic_barcode_white_24dp);
            } else {
                item.setIcon(R.drawable.ic_qrcode_white_24dp);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean handled;

        // Tap order matters: the stored mode is rendered first, then the field and icon switch to
        // the format the following tap will produce.
        if (R.id.action_receipt_render == id) {
            if (mRenderMode == MODE_QR) {
                mRenderMode = MODE_BARCODE;
                item.setIcon(R.drawable.ic_barcode_white_24dp);
                renderReceiptAsync(MODE_QR, mReceipt.getUuid());
            } else {
                mRenderMode = MODE_QR;
                item.setIcon(R.drawable.ic_qrcode_white_24dp);
                renderReceiptAsync(MODE_BARCODE, mReceipt.getShortId());
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Defines {@link me.evnts.android.fragment.ReceiptFragment.OnReceiptErrorListener}
     * @param listener
     */
    public void setOnReceiptErrorListener(final OnReceiptErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * Render receipt image
     * @param mode mode to apply (see {@link me.evnts.android.fragment.ReceiptFragment#MODE_QR}
     *             and {@link me.evnts.android.fragment.ReceiptFragment#MODE_BARCODE} for details)
     * @param uuid content to encode
     * @return Bitmap image for receipt
     * @throws WriterException
     */
    protected Bitmap renderReceipt(final int mode, final String uuid) throws WriterException {
        // This runs on a background thread from renderReceiptAsyncTask. The application context is
        // used only to read colors.
        final Context ctx = getBaseActivity().getApplicationContext();

        // Grab colors from resources
        final int black = ContextCompat.getColor(ctx, R.color.primary_text);
        final int white = ContextCompat.getColor(ctx, R.color.white);

        final Bitmap bitmap;
        if (mode == MODE_QR) { // QR Code render
            // The QR bitmap is square. Its side comes from 128dp via Dimms.dpToPx, then rounded to
            // whole pixels.
            final int qrSize = Math.round(Dimms.dpToPx(QR_SIZE_DP));
            bitmap = Codes.asBitmap(BarcodeFormat.QR_CODE, uuid, qrSize, qrSize, black, white);
        } else { // Barcode render
            // Barcode size is fixed in pixels, not scaled by density. Rounding the integral
            // constants gives exactly 472 by 128 px.
            final int width = Math.round(BARCODE_WIDTH_PX);
            final int height = Math.round(BARCODE_HEIGHT_PX);
            bitmap = Codes.asBitmap(BarcodeFormat.CODE_128, uuid, width, height, black, white);
        }

        return bitmap;
    }

    /**
     * Runs {@link me.evnts.android.fragment.ReceiptFragment#renderReceiptAsyncTask(int, String)}
     * and shows its result.
     *
     * <p>
     * Used {@link bolts.Task#UI_THREAD_EXECUTOR} thread to set image to view.
     * </p>
     *
     * @param mode mode to apply (see {@link me.evnts.android.fragment.ReceiptFragment#MODE_QR}
     *             and {@link me.evnts.android.fragment.ReceiptFragment#MODE_BARCODE} for details)
     * @param uuid content to encode
     */
    protected void renderReceiptAsync(final int mode, final String uuid) {
        renderReceiptAsyncTask(mode, uuid).continueWith(new Continuation<Bitmap, Void>() {
            @Override
            public Void then(final Task<Bitmap> task) throws Exception {
                // With no error listener set, a failed render is dropped and the previous image
                // stays.
                if (task.isFaulted()) { // error occurred
                    if (mErrorListener != null) {  // run receipt render error listener
                        mErrorListener.onReceiptRenderError(task.getError());
                    }
                } else { // set result to view
                    // Runs on UI_THREAD_EXECUTOR because views may only be touched from the main
                    // thread.
                    mImage.setImageBitmap(task.getResult());
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Create a new {@link bolts.Task} to run receipt image rendering in background
     * @param mode mode to apply (see {@link me.evnts.android.fragment.ReceiptFragment#MODE_QR}
     *             and {@link me.evnts.android.fragment.ReceiptFragment#MODE_BARCODE} for details)
     * @param uuid content to encode
     * @return {@link bolts.Task} task to run
     */
    protected Task<Bitmap> renderReceiptAsyncTask(final int mode, final String uuid) {
        // Exceptions thrown by renderReceipt, such as WriterException, fault the returned task
        // instead of propagating. renderReceiptAsync reads them via isFaulted.
        return Task.callInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return renderReceipt(mode, uuid);
            }
        });
    }

    public interface OnReceiptErrorListener {
        /**
         * Receipt image render error event
         * @param throwable {@link java.lang.Throwable} thrown error
         */
        public void onReceiptRenderError(final Throwable throwable);
    }

}
