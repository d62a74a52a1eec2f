// Stand-in for the smartlocation library's LocationProvider (not served by any registry).
package io.nlopez.smartlocation.location;

import android.content.Context;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.location.config.LocationParams;

public interface LocationProvider {
    void init(Context context);

    void start(OnLocationUpdatedListener listener, LocationParams params, boolean singleUpdate);
}
