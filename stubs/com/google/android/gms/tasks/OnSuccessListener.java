// Stand-in for Google Play services' OnSuccessListener: told the result of a successful Task.
package com.google.android.gms.tasks;

/**
 * Called on the main thread with the result when a task succeeds.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
