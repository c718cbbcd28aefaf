/*
 * Wraps Firebase Analytics and push-token registration in static methods. init fills the event and
 * parameter maps, tags the analytics user with the device id and sets the flag that
 * setUserProperty and logEvent require. updateToken sends the current messaging token to the
 * server and does not check that flag.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class FirebaseController {

    private static boolean isInit = false;
    private static FirebaseAnalytics firebaseAnalytics = null;

    public static HashMap<String, String> eventNameMap = new HashMap<String, String>();
    public static HashMap<String, String> eventParamMap = new HashMap<String, String>();
    public static void init(Activity activity) {
        if(isInit){
            return;
        }

        eventNameMap.put("APP_OPEN", FirebaseAnalytics.Event.APP_OPEN);
        eventNameMap.put("LOGIN", FirebaseAnalytics.Event.LOGIN);
        eventNameMap.put("SIGN_UP", FirebaseAnalytics.Event.SIGN_UP);

        //Map event params
        eventParamMap.put("LEVEL", "level");
        eventParamMap.put("UID", "uid");
        eventParamMap.put("GAME_PLAY_COUNT", "game_play_count");

        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        firebaseAnalytics.setUserProperty("deviceId", TouchSdk.getDeviceId(activity));
        isInit = true;
    }

    /**
     * Unlike logEvent, this uses the mapped name, so LEVEL is stored as the "level" property;
     * unmapped properties are ignored.
     */
    public static void setUserProperty(EventController.EventParam property, String value){
        if(isInit) {
            if (eventParamMap.get(property.toString()) != null) {
                firebaseAnalytics.setUserProperty(eventParamMap.get(property.toString()), value);
            }
        }
    }
    public static void logEvent(EventController.EventName event, Bundle bundle) {
        if(!isInit){
            return;
        }
        //Drop params without a mapping
        if(bundle != null){
            // Keys are copied so that removal doesn't change the set being iterated. The caller's
            // bundle is trimmed in place, and kept keys keep their own names.
            Set<String> keys = new HashSet<String>(bundle.keySet());
            for(String key : keys){
                if(eventParamMap.get(key) == null){
                    bundle.remove(key);
                }
            }
        }
        if (eventNameMap.get(event.toString()) != null) {
            firebaseAnalytics.logEvent(eventNameMap.get(event.toString()), bundle);
        }
    }

    /**
     * With a null token nothing is sent. Otherwise the token is posted to cm_register with type
     * "fcm", the reply is ignored and any exception is swallowed.
     */
    public static void updateToken() {
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (fcmToken != null) {
            try {
                Log.v("FCM ID = " + fcmToken);

                JSONObject postData = new JSONObject();
                postData.put("type", "fcm");
                postData.put("token", fcmToken);
                new API().request("cm_register", postData, new APICallback() {
                    @Override
                    public void onFinished(Object... values) {
                    }
                });
            } catch(Exception e) {
            }
        }
    }
}
