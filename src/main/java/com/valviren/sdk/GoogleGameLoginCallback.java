/*
 * Adapts the generic Callback to a typed login callback: the first argument is cast to
 * GoogleGameUser (null on failure) and passed to onLogin.
 */
package com.valviren.sdk;

public abstract class GoogleGameLoginCallback implements Callback {

    @Override
    public void onFinished(Object... object) {
        GoogleGameUser googleGameUser = (GoogleGameUser) object[0];
        onLogin(googleGameUser);
    }

    public abstract void onLogin(GoogleGameUser googleGameUser);
}
