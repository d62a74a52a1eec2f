// Stand-in for Google Play services' analytics HitBuilders (the device's host program, not served
// here): an event hit is a map of the measurement protocol's keys.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static final class EventBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder(String category, String action) {
            mParams.put("&t", "event");
            mParams.put("&ec", category);
            mParams.put("&ea", action);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
