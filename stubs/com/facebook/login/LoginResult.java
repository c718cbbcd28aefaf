// Stand-in for the Facebook SDK's LoginResult: what a successful login hands its callback.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * The token a successful login made current.
 */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
