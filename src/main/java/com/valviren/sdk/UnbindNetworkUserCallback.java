package com.valviren.sdk;

/**
 * values[0] must be a Boolean, the unbind's result.
 */
public abstract class UnbindNetworkUserCallback implements Callback {
    @Override
    public void onFinished(Object... values) {
        Boolean success = (Boolean) values[0];
        onUnbindNetworkUser(success);
    }

    public abstract void onUnbindNetworkUser(Boolean success);
}
