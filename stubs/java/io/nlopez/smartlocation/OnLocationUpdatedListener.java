// Stand-in for the smartlocation library's OnLocationUpdatedListener (not served by any registry).
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
