package com.valviren.sdk;

/**
 * A result handed back by the SDK; what values holds depends on the call.
 */
public interface Callback {
    void onFinished(Object... values);
}
