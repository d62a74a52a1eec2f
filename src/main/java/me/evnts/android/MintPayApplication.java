package me.evnts.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class; holds the analytics tracker shared by all screens.
 */
public class MintPayApplication extends Application {

    /**
     * Placeholder property id; replace with the real one for a release build.
     */
    private static final String TRACKING_ID = "UA-00000000-0";

    private Tracker mTracker;

    /**
     * @return the app tracker, created on first use
     */
    public synchronized Tracker getAppTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
