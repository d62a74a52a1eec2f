/*
 * Allows one retry after a 2500 ms delay, with a 1.0 backoff multiplier so the delay does not
 * grow.
 */
package me.evnts.android.net;

import com.octo.android.robospice.retry.DefaultRetryPolicy;

public class SingleRetryPolicy extends DefaultRetryPolicy {

    public static final int RETRY_COUNT = 1;

    public SingleRetryPolicy() {
        super(RETRY_COUNT, 2500L, 1.0F);
    }

}
