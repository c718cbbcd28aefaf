// Stand-in for Google Analytics' CampaignTrackingReceiver: writes the install referrer to the log (tag "GoogleAnalytics").
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Takes the install referrer broadcast and records its campaign.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GoogleAnalytics", "campaign referrer=" + intent.getStringExtra("referrer"));
    }
}
