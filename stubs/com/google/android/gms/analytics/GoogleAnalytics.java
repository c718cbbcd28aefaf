// Stand-in for Google Analytics' GoogleAnalytics: makes trackers and reports activity starts to them.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

/**
 * One per process. Hits are written to the log at once, so there is nothing to dispatch later.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final ArrayList<Tracker> trackers = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Nothing waits for dispatch here: every hit is logged when sent.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * The app reports its activities through reportActivityStart, which is all the stand-in
     * needs.
     */
    public void enableAutoActivityReports(Application application) {
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /**
     * Each tracker with auto activity tracking sends a screen view of the activity.
     */
    public void reportActivityStart(Activity activity) {
        for (Tracker tracker : trackers) {
            tracker.activityStarted(activity);
        }
    }

    /**
     * A stop sends no hit.
     */
    public void reportActivityStop(Activity activity) {
    }
}
