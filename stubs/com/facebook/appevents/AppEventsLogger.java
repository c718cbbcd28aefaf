// Stand-in for the Facebook SDK's AppEventsLogger: writes each app event and purchase to the device log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Logs events under the app id set when it was made: one line each, tag "AppEventsLogger".
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(FacebookSdk.getApplicationId());
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder line = new StringBuilder("app " + applicationId + " event " + eventName + " {");
        if (parameters != null) {
            String separator = "";
            for (String key : parameters.keySet()) {
                line.append(separator).append(key).append('=').append(parameters.get(key));
                separator = ", ";
            }
        }
        Log.i(TAG, line.append('}').toString());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "app " + applicationId + " purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
