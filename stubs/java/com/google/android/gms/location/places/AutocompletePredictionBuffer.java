// Stand-in for Google Play services' AutocompletePredictionBuffer (the device's host program, not served here).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> implements Result {

    AutocompletePredictionBuffer(List<AutocompletePrediction> items) {
        super(items);
    }
}
