/*
 * Decodes CODE_128 and QR barcodes from camera frames on its own looper thread. The caller starts
 * the thread, then posts frames with decode and stops it with quit. Both post through mHandler,
 * which run creates on this thread, so they must not be called before run has set it. Each frame
 * yields one message to the callback Handler: RESULT with the zxing Result, ERROR with the
 * exception, or RETRY when decode gives no result.
 */
package me.evnts.android.camera;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

import me.evnts.android.util.Collects;

public class DecodeThread extends Thread {
    
    public static final String TAG = "DECODE_THREAD";
    /**
     * Codes this thread receives; the three codes below are the ones it sends to the callback.
     */
    public static final int DECODE_MESSAGE = 0x00001000;
    public static final int QUIT_MESSAGE = 0x00002000;
    
    public static final int RESULT_MESSAGE = 0x00003000;
    public static final int RETRY_MESSAGE = 0x00004000;
    public static final int ERROR_MESSAGE = 0x00005000;
    
    /**
     * Held weakly so the thread does not keep the caller's Handler alive; once it is collected,
     * outcomes are dropped.
     */
    private WeakReference<Handler> mCallbackRef;
    
    private MultiFormatReader mReader;
    
    private Handler mHandler;
    
    public DecodeThread(Handler callback) {
        mCallbackRef = new WeakReference<Handler>(callback);
        Collection<BarcodeFormat> formats = Collects.newArrayList();
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = Collects.newHashMap();
        // Limiting POSSIBLE_FORMATS to these two keeps the reader from trying every other format
        // on each frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        mReader = new MultiFormatReader();
        mReader.setHints(hints);
    }
    
    @Override
    @SuppressLint("HandlerLeak")
    public void run() {
        // The Handler built next binds to the Looper prepared here, so its messages run on this
        // thread; loop then blocks until QUIT.
        Looper.prepare();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (DECODE_MESSAGE == msg.what) {
                    int w = msg.arg1;
                    int h = msg.arg2;
                    byte[] data = (byte[]) msg.obj;
                    
                    Handler callback = mCallbackRef.get();
                    
                    Result result = null;
                    // Reads the first w*h bytes as luminance over the whole frame, uncropped and
                    // not mirrored, which fits an NV21 frame's Y plane; 640x480 reads 307200
                    // bytes.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    try {
                        // zxing reports a frame without a barcode by throwing NotFoundException,
                        // so such a frame ends in the catch below.
                        result = mReader.decode(bitmap);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.obtainMessage(ERROR_MESSAGE, e).sendToTarget();
                        }
                        // The error is this frame's one outcome, so no RETRY follows it.
                        return;
                    }
                    
                    if (result != null) {
                        if (callback != null) {
                            callback.obtainMessage(RESULT_MESSAGE, result).sendToTarget();
                        }
                    } else {
                        if (callback != null) {
                            callback.obtainMessage(RETRY_MESSAGE).sendToTarget();
                        }
                    }
                } else if (QUIT_MESSAGE == msg.what) {
                    // Ends loop so run returns and the thread finishes; messages still queued are
                    // discarded.
                    Looper.myLooper().quit();
                } else {
                    Log.i(TAG, "Got unknown message");
                }
            }
        };
        
        Looper.loop();
    }
    
    public void decode(byte[] frame, int w, int h) {
        // Width and height go in arg1 and arg2 and the frame bytes in obj, as handleMessage
        // unpacks them.
        Message msg = mHandler.obtainMessage(DECODE_MESSAGE, w, h, frame);
        msg.sendToTarget();
    }
    
    public void quit() {
        Message msg = mHandler.obtainMessage(QUIT_MESSAGE);
        msg.sendToTarget();
    }

}
