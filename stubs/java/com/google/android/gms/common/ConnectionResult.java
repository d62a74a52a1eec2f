// Stand-in for Google Play services' ConnectionResult (the device's host program, not served here):
// the stand-in client never fails to connect, so nothing is carried.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
