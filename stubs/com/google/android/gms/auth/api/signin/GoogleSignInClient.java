// Stand-in for Google Play services' GoogleSignInClient: the sign-in intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Made by GoogleSignIn.getClient for one set of options.
 */
public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The intent to start for result; its result goes to Auth.GoogleSignInApi.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(context, GoogleSignInActivity.class);
        intent.putExtra(GoogleSignInActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        return intent;
    }

    /**
     * Forgets the last signed-in account.
     */
    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Task.forResult(null);
    }
}
