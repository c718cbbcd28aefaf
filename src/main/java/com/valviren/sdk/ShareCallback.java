/*
 * Adapts the generic Callback by casting its first argument to Boolean and passing it to onShare.
 */
package com.valviren.sdk;

public abstract class ShareCallback implements Callback {
    public void onFinished(Object... object) {
        Boolean result = (Boolean) object[0];
        onShare(result);
    }

    public abstract void onShare(boolean result);
}
