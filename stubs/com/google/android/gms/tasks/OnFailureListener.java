// Stand-in for Google Play services' OnFailureListener: told the exception of a failed Task.
package com.google.android.gms.tasks;

/**
 * Called on the main thread with the exception when a task fails.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
