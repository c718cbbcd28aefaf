// Stand-in for Google Play services' ConnectionResult: the result codes of an availability check.
package com.google.android.gms.common;

/**
 * Result codes of GoogleApiAvailability.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
