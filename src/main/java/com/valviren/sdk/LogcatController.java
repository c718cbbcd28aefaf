package com.valviren.sdk;

/**
 * Captures the device log for crash reports while remote logging is on.
 */
public class LogcatController {

    private static boolean isInit = false;
    private static boolean isCapturing = false;

    public static void init() {
        isInit = true;
    }

    public static void startCapture() {
        if (isInit) {
            isCapturing = true;
        }
    }

    public static void stopCapture() {
        if (isInit) {
            isCapturing = false;
        }
    }

    /**
     * The device log while capturing, else "".
     */
    public static String getLogCatDetails() {
        if (isInit && isCapturing) {
            return Util.execCommand("logcat -d -v time");
        }
        return "";
    }

    public static void clearLog() {
        if (isInit) {
            Util.execCommand("logcat -c");
        }
    }
}
