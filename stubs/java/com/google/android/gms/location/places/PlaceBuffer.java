// Stand-in for Google Play services' PlaceBuffer (the device's host program, not served here).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class PlaceBuffer extends AbstractDataBuffer<Place> implements Result {

    PlaceBuffer(List<Place> items) {
        super(items);
    }
}
