// Stand-in for Google Play services' GooglePlayServicesRepairableException: services present but unusable until repaired.
package com.google.android.gms.common;

/**
 * Thrown by a client when Google Play services need an update or to be enabled.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
