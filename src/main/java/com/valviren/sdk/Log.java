package com.valviren.sdk;

import java.util.LinkedList;

/**
 * Logs to logcat only when canVerbose is true, but always keeps the latest 100 entries in memory,
 * which getAllLog drains.
 */
public class Log {

    public static boolean canVerbose = false;
    private static LinkedList<String> cachedLog = new LinkedList<>();
    private static int maxLogNumber = 100;

    public static void v(String TAG, String msg) {
        if (canVerbose) {
            android.util.Log.v(TAG, msg);
        }
        // Cached whether or not verbose output is on, as a tab-separated tag and message ending in
        // a newline.
        writeToCache(TAG + "\t" + msg + "\n");
    }

    public static void v(String msg) {
        v("TouchSdk", msg);
    }

    public static void setDebugMode(boolean canVerbose) {
        Log.canVerbose = canVerbose;
    }

    private static synchronized void writeToCache(String msg) {
        // The oldest entry is evicted before adding, so the cache never exceeds maxLogNumber.
        if (cachedLog.size() >= maxLogNumber) {
            cachedLog.removeFirst();
        }
        cachedLog.add(msg);
    }

    public static synchronized String getAllLog() {
        String allLog = "";
        // Draining empties the cache, so a second call returns "" unless new entries were logged
        // in between.
        while (cachedLog.size() > 0) {
            allLog += cachedLog.removeFirst();
        }
        return allLog;
    }

}
