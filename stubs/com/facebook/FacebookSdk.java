// Stand-in for the Facebook SDK's FacebookSdk: holds the application context, app id and logging settings.
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's settings. sdkInitialize keeps the application context, after which the SDK counts as
 * initialised.
 */
public final class FacebookSdk {
    private static Context applicationContext;
    private static String applicationId;
    private static boolean isDebugEnabled = false;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized void setApplicationId(String id) {
        applicationId = id;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        isDebugEnabled = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
