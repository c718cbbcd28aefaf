package com.valviren.sdk;

/**
 * values[0] must be a Boolean, the bind's result.
 */
public abstract class BindNetworkUserCallback implements Callback {
    @Override
    public void onFinished(Object... values) {
        Boolean success = (Boolean) values[0];
        onBindNetworkUser(success);
    }

    public abstract void onBindNetworkUser(Boolean success);
}
