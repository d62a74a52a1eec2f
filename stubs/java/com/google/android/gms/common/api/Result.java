// Stand-in for Google Play services' Result (the device's host program, not served here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
