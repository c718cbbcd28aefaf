// Stand-in for Google Play services' GoogleApiAvailability: the stand-in services are always present.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used on this device.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * The stand-ins of this folder are compiled into the app, so they are always available.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
