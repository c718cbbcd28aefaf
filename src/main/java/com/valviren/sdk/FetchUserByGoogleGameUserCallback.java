/*
 * Unpacks a success flag and a TouchUser from the first two callback values and passes them to
 * onFetchUserByGoogleGameUser, so at least two values must be given.
 */
package com.valviren.sdk;

public abstract class FetchUserByGoogleGameUserCallback implements Callback {
    @Override
    public void onFinished(Object... values) {
        Boolean success = (Boolean) values[0];
        TouchUser touchUser = (TouchUser) values[1];
        onFetchUserByGoogleGameUser(success, touchUser);
    }

    public abstract void onFetchUserByGoogleGameUser(Boolean success, TouchUser touchUser);
}
