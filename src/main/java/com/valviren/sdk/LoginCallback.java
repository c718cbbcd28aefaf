package com.valviren.sdk;

/**
 * values[0] must be the TouchUser that logged in.
 */
public abstract class LoginCallback implements Callback {
    @Override
    public void onFinished(Object... values) {
        TouchUser touchUser = (TouchUser) values[0];
        onLogin(touchUser);
    }

    public abstract void onLogin(TouchUser touchUser);
}
