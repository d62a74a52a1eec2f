package me.evnts.android.listener;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Request listener with disabled {@link #onRequestFailure(SpiceException)}
 *
 * @param <T> Request type
 */
public abstract class NopFailureRequestListener<T> implements RequestListener<T> {

    /**
     * Failures are dropped without any action, so subclasses only have to implement the success
     * callback.
     */
    @Override
    public void onRequestFailure(SpiceException ex) { }

}
