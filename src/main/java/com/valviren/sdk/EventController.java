package com.valviren.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hands analytics events and user properties to Facebook and Firebase, which map the names.
 * Nothing is sent until init has run.
 */
public class EventController {
    public enum EventName {APP_OPEN, LOGIN, SIGN_UP, PURCHASE}

    public enum EventParam {PRICE, LEVEL, UID, GAME_PLAY_COUNT}

    private static boolean isInit = false;

    public static void init(Activity activity) {
        isInit = true;
    }

    public static void logEvent(EventName eventName) {
        logEvent(eventName, null);
    }

    public static void logEvent(EventName eventName, Bundle parameters) {
        if (isInit) {
            FacebookController.logEvent(eventName, parameters);
            FirebaseController.logEvent(eventName, parameters);
        }
    }

    public static void setUserProperty(EventParam property, String value) {
        if (isInit) {
            FirebaseController.setUserProperty(property, value);
        }
    }
}
