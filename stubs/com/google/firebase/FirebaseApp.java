// Stand-in for Firebase's FirebaseApp: holds the application context that the other Firebase stand-ins need.
package com.google.firebase;

import android.content.Context;

/**
 * Set from each Firebase entry the app touches (FirebaseAnalytics.getInstance, or the
 * Firebase services when the system starts them).
 */
public class FirebaseApp {

    private static Context applicationContext;

    public static synchronized void initializeApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Null until initializeApp ran.
     */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
