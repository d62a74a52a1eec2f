// Stand-in for Google Play services' GoogleMap (the device's host program, not served here): draws
// nothing, records the camera position and the markers added so a test can read them, and reports
// camera moves to the camera change listener later on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap() {
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        final float zoom = Float.isNaN(update.mZoom) ? mCameraPosition.zoom : update.mZoom;
        final CameraPosition position = new CameraPosition(update.mTarget, zoom);
        mCameraPosition = position;
        mHandler.post(() -> {
            if (mOnCameraChangeListener != null) {
                mOnCameraChangeListener.onCameraChange(position);
            }
        });
    }

    /**
     * Moves at once: there is no animation to show.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * The markers added so far, for tests.
     */
    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
