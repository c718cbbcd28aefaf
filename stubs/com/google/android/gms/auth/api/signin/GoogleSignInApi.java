// Stand-in for Google Play services' GoogleSignInApi: turns the sign-in activity's result into a GoogleSignInResult.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

/**
 * Reads the result intent of the sign-in activity (extras of GoogleSignInActivity).
 */
public class GoogleSignInApi {

    /**
     * An intent with an account id is a success, and its account is kept as the last signed-in
     * one. Anything else, null included, is a failure with the intent's status code and message
     * (GoogleSignInActivity.STATUS_CANCELED and none when absent).
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignInActivity.EXTRA_ID);
        if (id == null) {
            int statusCode = data == null ? GoogleSignInActivity.STATUS_CANCELED : data.getIntExtra(GoogleSignInActivity.EXTRA_STATUS_CODE, GoogleSignInActivity.STATUS_CANCELED);
            String statusMessage = data == null ? null : data.getStringExtra(GoogleSignInActivity.EXTRA_STATUS_MESSAGE);
            return new GoogleSignInResult(null, new Status(statusCode, statusMessage));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(GoogleSignInActivity.EXTRA_DISPLAY_NAME),
                data.getStringExtra(GoogleSignInActivity.EXTRA_EMAIL),
                data.getStringExtra(GoogleSignInActivity.EXTRA_PHOTO_URL),
                data.getStringExtra(GoogleSignInActivity.EXTRA_SERVER_AUTH_CODE));
        GoogleSignIn.keep(account);
        return new GoogleSignInResult(account, new Status(ConnectionResult.SUCCESS, null));
    }
}
