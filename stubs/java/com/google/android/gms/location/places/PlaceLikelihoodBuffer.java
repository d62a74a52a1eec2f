// Stand-in for Google Play services' PlaceLikelihoodBuffer (the device's host program, not served here).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class PlaceLikelihoodBuffer extends AbstractDataBuffer<PlaceLikelihood> implements Result {

    PlaceLikelihoodBuffer(List<PlaceLikelihood> items) {
        super(items);
    }
}
