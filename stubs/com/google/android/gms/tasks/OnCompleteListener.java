// Stand-in for Google Play services' OnCompleteListener: told when a Task is done, either way.
package com.google.android.gms.tasks;

/**
 * Called on the main thread with the task when it has succeeded or failed.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
