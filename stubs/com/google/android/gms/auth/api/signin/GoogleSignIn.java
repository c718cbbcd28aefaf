// Stand-in for Google Play services' GoogleSignIn: makes clients and keeps the last signed-in account in SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last account that signed in is kept in the stand-in's preferences until a sign-out.
 */
public class GoogleSignIn {

    private static final String PREFS = "gms_signin";

    /**
     * The application context of the latest client or lookup, where a new sign-in is kept.
     */
    private static Context applicationContext;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(remember(activity), options);
    }

    /**
     * The kept account, or null when nobody signed in since the last sign-out.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(remember(context));
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, prefs.getString("display_name", null), prefs.getString("email", null),
                prefs.getString("photo_url", null), prefs.getString("server_auth_code", null));
    }

    /**
     * Not kept when no client or lookup has given a context yet.
     */
    static void keep(GoogleSignInAccount account) {
        if (applicationContext != null) {
            prefs(applicationContext).edit()
                    .putString("id", account.getId())
                    .putString("display_name", account.getDisplayName())
                    .putString("email", account.getEmail())
                    .putString("photo_url", account.getPhotoUrl())
                    .putString("server_auth_code", account.getServerAuthCode())
                    .commit();
        }
    }

    /**
     * Clears where keep writes: the latest context, else the given one.
     */
    static void forget(Context context) {
        prefs(applicationContext != null ? applicationContext : context).edit().clear().commit();
    }

    private static Context remember(Context context) {
        applicationContext = context.getApplicationContext();
        return applicationContext;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
