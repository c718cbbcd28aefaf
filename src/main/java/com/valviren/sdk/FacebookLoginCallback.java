/*
 * Adapts the generic varargs Callback to a typed onLogin call, reading the FacebookUser, possibly
 * null, from the first value.
 */
package com.valviren.sdk;

public abstract class FacebookLoginCallback implements Callback {
    @Override
    public void onFinished(Object... values) {
        FacebookUser facebookUser = (FacebookUser) values[0];
        onLogin(facebookUser);
    }

    public abstract void onLogin(FacebookUser facebookUser);
}
