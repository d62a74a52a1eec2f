/*
 * Wraps the legacy android.hardware.Camera in one shared instance that configures it for portrait
 * use and ties preview to a SurfaceHolder. The expected order is getInstance, open, startPreview,
 * then stopPreview and close. Preview needs a surface, so startPreview before surfaceCreated only
 * records the listener, and surfaceCreated starts preview. Each frame goes through
 * FramePreviewCallback to the continuous listener and, on request, once to a single-frame
 * listener. Context, holder and listeners are held weakly, so callers must keep their own
 * references.
 */
package me.evnts.android.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import me.evnts.android.util.Collects;

public class SimpleCamera {
    
    public static final int AUTO_FOCUS_ON = 0;
    public static final int AUTO_FOCUS_OFF = 1;
    
    public static final int FLASH_LIGHT_OFF = 3;
    public static final int FLASH_LIGHT_TORCH = 2;
    
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile SimpleCamera mInstance;
    
    private WeakReference<Context> mContextRef;
    private WeakReference<SurfaceHolder> mHolderRef;
    private Camera mCamera;
    /**
     * A listener nobody else holds can be collected, after which frames just stop reaching it.
     */
    private WeakReference<OnPreviewFrameListener> mFrameListenerRef;
    private WeakReference<OnSinglePreviewFrameListener> mSingleListenerRef;
    private SurfaceHolderCallback mCallback;
    private boolean mOpened = false;
    /**
     * Set when startPreview really starts the camera preview; while false, stopPreview does
     * nothing.
     */
    private boolean mPreviewing = false;
    private boolean mHasSurface = false;
    /**
     * Stays true when open finds no continuous focus mode; surfaceCreated then runs one autofocus
     * pass instead.
     */
    private boolean mOnlySimpleFocus = true;
    
    private SimpleCamera(Context ctx, SurfaceHolder holder) {
        mContextRef = new WeakReference<Context>(ctx);
        mHolderRef = new WeakReference<SurfaceHolder>(holder);
        mCallback = new SurfaceHolderCallback();
    }
    
    /**
     * Creates the instance once under the class lock, then on every call rebinds it to the given
     * context and holder, so the latest caller's objects win.
     */
    public static SimpleCamera getInstance(Context ctx, SurfaceHolder holder) {
        if (mInstance == null) {
            synchronized (SimpleCamera.class) {
                if (mInstance == null) {
                    mInstance = new SimpleCamera(ctx, holder);
                }
            }
        }
        mInstance.setContext(ctx);
        mInstance.setHolder(holder);
        return mInstance;
    }
    
    public void open() throws NotAvailableException {
        if (!isOpened()) {
            try {
                // Opens the first back-facing camera; it throws when the camera is busy or
                // disabled and returns null when there is none, and both cases become
                // NotAvailableException.
                mCamera = Camera.open();
            } catch (Exception e) {
                throw new NotAvailableException(e);
            }
            if (mCamera == null) throw new NotAvailableException("Camera's not available");

            // A camera that fails to be set up is released, so a later open can take it again.
            try {
                Camera.Parameters params = mCamera.getParameters();
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                params.set("orientation", "portrait");
                List<String> modes = params.getSupportedFocusModes();
                // Prefers continuous-picture focus and takes continuous-video only if that is
                // missing; modes [auto, continuous-video] pick video and clear mOnlySimpleFocus,
                // while [auto, macro] keep the default mode.
                if (!Collects.isEmpty(modes)) {
                    for (String s : modes) {
                        if (s.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            mOnlySimpleFocus = false;
                        }
                    }
                    if (mOnlySimpleFocus) {
                        for (String s : modes) {
                            if (s.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                mOnlySimpleFocus = false;
                            }
                        }
                    }
                }
                // Turns only the on-screen preview 90 degrees for portrait; frame bytes given to
                // callbacks stay in sensor orientation.
                mCamera.setDisplayOrientation(90);
                mCamera.setParameters(params);
            
                SurfaceHolder holder = mHolderRef.get();
                if (holder == null) throw new IllegalStateException("Can't open. SurfaceHolder is null");
                // Through this callback the surface lifecycle starts preview in surfaceCreated and
                // stops it in surfaceDestroyed.
                holder.addCallback(mCallback);
                holder.setSizeFromLayout();
                holder.setKeepScreenOn(true);
            } catch (RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            }
            
            mOpened = true;
        }
    }
    
    public void close() {
        // A no-op unless open succeeded; preview stops before release because stopPreview still
        // needs the camera and the opened flag.
        if (mCamera != null && isOpened()) {
            stopPreview();
            SurfaceHolder holder = mHolderRef.get();
            if (holder != null) {
                holder.removeCallback(mCallback);
            }
            mCamera.release();
            mCamera = null;
            
            mOpened = false;
        }
    }
    
    public void startPreview(@Nullable OnPreviewFrameListener listener) throws IllegalStateException {
        if (mCamera == null || !isOpened()) {
            String message = "Can't start preview without opened camera";
            throw new IllegalStateException(message);
        }
        // Starts the camera only with a surface and no running preview; otherwise just the
        // listener is swapped, replacing it mid-preview or keeping it for surfaceCreated.
        if (!isPreviewing() && mHasSurface) {
            try {                
                // Stored before the callback is registered so the first frame already sees it; a
                // null listener only turns off continuous delivery.
                mFrameListenerRef = new WeakReference<OnPreviewFrameListener>(listener);
                
                SurfaceHolder holder = mHolderRef.get();
                if (holder == null) throw new IllegalStateException("Can't start. SurfaceHolder is null");
                mCamera.setPreviewDisplay(holder);
                // Registered even for a null listener, because pending single-frame requests are
                // also served through this callback.
                mCamera.setPreviewCallback(new FramePreviewCallback());
                mCamera.startPreview();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Preview starts - it's on
            mPreviewing = true;
        } else {
            mFrameListenerRef = new WeakReference<OnPreviewFrameListener>(listener);
            mCamera.setPreviewCallback(new FramePreviewCallback());
        }
    }
    
    public void startPreview() {
        startPreview(null);
    }
    
    public void stopPreview() throws IllegalStateException {
        if (isPreviewing()) {
            if (mCamera == null || !isOpened()) {
                String message = "Can't stop preview without opened camera";
                throw new IllegalStateException(message);
            }
            // Focus is cancelled and the frame callback removed first, so frames stop reaching the
            // listeners before preview halts.
            mCamera.cancelAutoFocus();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            // Preview stops - it's off
            mPreviewing = false;
        }
    }
    
    public void requestSingleFrame(@Nonnull OnSinglePreviewFrameListener listener) {
        // The request is kept first; without a running preview it waits and surfaceCreated repeats
        // it. isPreviewing leads the test below because a running preview means startPreview
        // already set mFrameListenerRef, which is then dereferenced.
        mSingleListenerRef = new WeakReference<SimpleCamera.OnSinglePreviewFrameListener>(listener);
        // A one-shot callback would take the continuous listener's place, so while one listens its
        // callback hands on the next frame instead.
        if (isPreviewing() && mCamera != null && isOpened() && mFrameListenerRef.get() == null) {            
            mCamera.setOneShotPreviewCallback(new SingleFramePreviewCallback());
        }
    }
    
    public boolean isOpened() {
        return mOpened;
    }
    
    public boolean isPreviewing() {
        return mPreviewing;
    }
    
    /**
     * Checks that the device declares a camera; like the two checks below, it throws
     * IllegalStateException once the context has been collected.
     */
    public boolean isAvailable() {
        Context ctx = mContextRef.get();
        if (ctx == null) throw new IllegalStateException("Context is null");
        PackageManager pkgMan = ctx.getPackageManager();
        return pkgMan != null && pkgMan.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    public boolean hasAutoFocus() {
        Context ctx = mContextRef.get();
        if (ctx == null) throw new IllegalStateException("Context is null");
        PackageManager pkgMan = ctx.getPackageManager();
        return pkgMan != null && pkgMan.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }
    
    public boolean hasFlashLight() {
        Context ctx = mContextRef.get();
        if (ctx == null) throw new IllegalStateException("Context is null");
        PackageManager pkgMan = ctx.getPackageManager();
        return pkgMan != null && pkgMan.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    
    /**
     * Does nothing without a flash or an open camera; any other mode still writes the unchanged
     * parameters back.
     */
    public void setFlashLight(int mode) {
        if (hasFlashLight() && mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            switch (mode) {
                case FLASH_LIGHT_TORCH:
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                break;
                case FLASH_LIGHT_OFF:
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
            }
            mCamera.setParameters(params);

        }
    }
    
    public Context getContext() {
        return mContextRef.get();
    }
    
    public Camera getCamera() {
        return mCamera;
    }
    
    public SurfaceHolder getHolder() {
        return mHolderRef.get();
    }
    
    public void setContext(Context ctx) {
        mContextRef = new WeakReference<Context>(ctx);
    }
    
    public void setHolder(SurfaceHolder holder) {
        mHolderRef = new WeakReference<SurfaceHolder>(holder);
    }
    
    /**
     * Needs a running preview, as the platform's autoFocus does; AUTO_FOCUS_ON starts one focus
     * pass whose result is ignored.
     */
    protected void setAutoFocus(int mode) {
        if (hasAutoFocus() && mCamera != null && isPreviewing()) {
            switch (mode) {
                case AUTO_FOCUS_ON:
                    mCamera.autoFocus(new CameraAutoFocusCallback());
                break;
                case AUTO_FOCUS_OFF:
                    mCamera.cancelAutoFocus();
                break;
            }
        }
    }
    
    private class SurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Surface only now allows to start Preview...
            mHasSurface = true;
            // Do not forget to start preview after first Surface creation
            OnPreviewFrameListener listener = null;
            if (mFrameListenerRef != null) {
                listener = mFrameListenerRef.get();
            }
            // Uses the listener kept by an earlier startPreview call, or none, and its weak
            // reference may already be empty.
            startPreview(listener);
            if (mOnlySimpleFocus) {
                setAutoFocus(AUTO_FOCUS_ON);
            }
            if (mSingleListenerRef != null) {
                // Repeat a pending single frame request now that preview runs
                OnSinglePreviewFrameListener singleListener = mSingleListenerRef.get();
                if (singleListener != null) {
                    // Works now that mPreviewing was just set; if a continuous listener exists,
                    // its callback serves the request instead.
                    requestSingleFrame(singleListener);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Handle any changes is unnecessary
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Surface is gone - simply stop preview
            mHasSurface = false;
            // Preview must stop before the surface it draws on goes away; with mHasSurface false,
            // later startPreview calls only record their listener.
            stopPreview();
        }
        
    }
    
    private class FramePreviewCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // mFrameListenerRef is set here, since startPreview assigns it before installing this
            // callback.
            OnPreviewFrameListener listener = mFrameListenerRef.get();
            if (listener != null) {                
                Camera.Size size = mCamera.getParameters().getPreviewSize();
                listener.onPreviewFrame(data, size.width, size.height, SimpleCamera.this);
            }
            if (mSingleListenerRef != null) {
                // Passing the same frame on fulfils a pending single request and clears it, so one
                // frame reaches the continuous listener and then the single one.
                new SingleFramePreviewCallback().onPreviewFrame(data, camera);
            }
        }
        
    }
    
    private class SingleFramePreviewCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Set by requestSingleFrame before this one-shot callback is registered, and cleared
            // here, so a fulfilled request is not sent again.
            OnSinglePreviewFrameListener listener = mSingleListenerRef.get();
            // Cleared before the listener runs, so a listener that calls requestSingleFrame again
            // keeps its new request.
            mSingleListenerRef = null;
            if (listener != null) {
                Camera.Size size = mCamera.getParameters().getPreviewSize();
                listener.onSinglePreviewFrame(data, size.width, size.height, SimpleCamera.this);
            }
        }
        
    }
    
    private class CameraAutoFocusCallback implements Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
        
    }
    
    /**
     * Gets every preview frame, w by h, in the camera's preview format, which is NV21 by default
     * as open leaves the format unchanged.
     */
    public static interface OnPreviewFrameListener {
        
        public void onPreviewFrame(byte[] data, int w, int h, SimpleCamera camera);
        
    }
    
    public static interface OnSinglePreviewFrameListener {
        
        public void onSinglePreviewFrame(byte[] data, int w, int h, SimpleCamera camera);
        
    }

}
