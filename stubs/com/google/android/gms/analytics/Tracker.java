// Stand-in for Google Analytics' Tracker: writes each hit, with the tracker's fields, to the log (tag "GoogleAnalytics").
package com.google.android.gms.analytics;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends hits for one tracking id ("&tid"); fields set on it go with every later hit.
 */
public class Tracker {

    private final HashMap<String, String> fields = new HashMap<>();
    private boolean autoActivityTracking = false;
    private boolean exceptionReporting = false;
    private boolean exceptionHandlerSet = false;

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        TreeMap<String, String> hit = new TreeMap<>(fields);
        hit.putAll(params);
        Log.i("GoogleAnalytics", "hit " + hit);
    }

    /**
     * The stand-in sends no advertising id.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /**
     * While enabled, an uncaught exception sends a fatal exception hit before the handler that was
     * there before runs.
     */
    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
        if (enabled && !exceptionHandlerSet) {
            exceptionHandlerSet = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    if (exceptionReporting) {
                        HashMap<String, String> hit = new HashMap<>();
                        hit.put("&t", "exception");
                        hit.put("&exd", throwable.toString());
                        hit.put("&exf", "1");
                        send(hit);
                    }
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            });
        }
    }

    void activityStarted(Activity activity) {
        if (autoActivityTracking) {
            HashMap<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            hit.put("&cd", activity.getClass().getName());
            send(hit);
        }
    }
}
