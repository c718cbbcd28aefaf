package com.valviren.sdk;

import android.content.Intent;
import android.os.Bundle;

public class GoogleLoginActivity extends TouchSdkBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both SDK and Games init are required. Otherwise it closes without any login callback,
        // leaving isLoggingIn set.
        if (!TouchSdk.isInit || !TouchSdk.isGoogleGameInit) {
            finish();
            return;
        }
        Log.v("GoogleLoginActivity");
        Intent intent = GoogleGameController.signInClient.getSignInIntent();
        // The request code comes from the extra set by doLogin, so the result matches RC_SIGN_IN.
        // A recreated activity gets the result of the sign-in it already started.
        if (savedInstanceState == null) startActivityForResult(intent, getIntent().getExtras().getInt("RC_SIGN_IN"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v("GoogleLoginActivity onActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes itself so the controller can finish this activity once the result is handled.
        GoogleGameController.onActivityResult(this, requestCode, resultCode, intent);
    }
}
