// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: services missing on the device.
package com.google.android.gms.common;

/**
 * Thrown by a client when Google Play services are not on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
