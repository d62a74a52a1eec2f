// Stand-in for Google Play services' analytics Tracker (the device's host program, not served
// here): records every hit it is sent so a test can read them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {

    private final List<Map<String, String>> mSentHits = new ArrayList<>();

    Tracker() {
    }

    public void send(Map<String, String> params) {
        mSentHits.add(new HashMap<>(params));
    }

    /**
     * The hits sent so far, oldest first, for tests.
     */
    public List<Map<String, String>> getSentHits() {
        return mSentHits;
    }
}
