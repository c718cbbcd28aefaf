package com.valviren.sdk;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by a tap on a local notification: logs the open, starts the app with the notification's
 * data and closes at once.
 */
public class NotificationHandlerActivity extends TouchSdkBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String id = getIntent().getStringExtra("id");
        String data = getIntent().getStringExtra("data");

        try {
            // The reply is ignored.
            new API().request("notification_log", new JSONObject().put("notificationID", id).put("action", "open"), new APICallback() {
                @Override
                public void onFinished(Object... values) {
                }
            });
        } catch (JSONException e) {
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.putExtra("data", data);
            startActivity(launchIntent);
        }

        finish();
    }
}
