/*
 * Google Analytics gets the raw intent before any decoding, so it still receives the referrer when
 * decoding fails. The decoded text is saved under the key "referrer", and TouchSdk.logReferrer is
 * called at once only when the SDK is already initialized.
 */
package com.valviren.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receives the install referrer broadcast, passes it on to Google Analytics
 * and stores the decoded referrer in the default shared preferences.
 */
public class InstallReferrerTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("InstallReferrerTrackingReceiver onReceive");
        CampaignTrackingReceiver googleTracker = new CampaignTrackingReceiver();
        googleTracker.onReceive(context, intent);

        String stringExtra = intent.getStringExtra("referrer");
        String referrer;
        try {
            // URL decoding turns "utm_source%3Dads" into "utm_source=ads"; a malformed escape such
            // as a lone "%" throws IllegalArgumentException, and nothing is stored.
            referrer = stringExtra == null ? null : URLDecoder.decode(stringExtra, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.v("Referrer: Unsupported Encoding!");
            return;
        } catch (IllegalArgumentException e) {
            Log.v("Referrer: Malformed Encoding!");
            return;
        }
        Log.v("Referrer: " + referrer);
        // A null or empty referrer is not written, so any value stored earlier remains.
        if (referrer != null && !referrer.equals("")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("referrer", referrer);
            // commit writes synchronously and returns only after the value is saved.
            editor.commit();
            // Before SDK init the value is only stored here, and logReferrer is not called.
            if (TouchSdk.isInit) {
                TouchSdk.logReferrer();
            }
        }
    }
}
