// Stand-in for the Google sign-in screen: there is no sign-in service, so it cancels at once.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of GoogleSignInClient.getSignInIntent. Its result intent, as a real sign-in would give
 * it, carries the account in the EXTRA_ID to EXTRA_SERVER_AUTH_CODE extras, or a failure in EXTRA_STATUS_CODE and
 * EXTRA_STATUS_MESSAGE.
 */
public class GoogleSignInActivity extends Activity {

    /** In the request: the server client id that a server auth code is asked for. */
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHOTO_URL = "photo_url";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";
    public static final String EXTRA_STATUS_CODE = "status_code";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";
    /** The status of a sign-in that gave no result. */
    public static final int STATUS_CANCELED = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
