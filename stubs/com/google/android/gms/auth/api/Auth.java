// Stand-in for Google Play services' Auth: the entry point to the sign-in API.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * Holds the sign-in API that reads sign-in results.
 */
public class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
