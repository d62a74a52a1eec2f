// Stand-in for Google Play services' PendingResult (the device's host program, not served here).
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /**
     * The callback runs later on the main looper.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
