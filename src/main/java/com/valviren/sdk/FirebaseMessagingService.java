/*
 * Handles data-only push messages: onMessageReceived extracts an action and a JSON payload and
 * hands them to processMessage. "send_notification" logs receipt to the server and queues a local
 * notification. "get_notification" asks the server for a pending message and feeds its action and
 * data back into processMessage. Unknown actions, null values and JSON errors end processing
 * without output.
 */
package com.valviren.sdk;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private void processMessage(String action, JSONObject data) {
        if (action == null || data == null) {
            return;
        }

        if (action.equals("send_notification")) {
            // All six fields are required; if any one is missing, both the receipt log and the
            // notification are skipped.
            try {
                final String notificationID = data.getString("id");
                String title = data.getString("title");
                String message = data.getString("message");
                String pictureURL = data.getString("picture_url");
                String dataString = data.getString("data");
                boolean forceShow = data.getBoolean("force_show");

                try {
                    new API().request("notification_log", new JSONObject().put("notificationID", notificationID).put("action", "receive"), new APICallback() {
                        @Override
                        public void onFinished(Object... values) {
                        }
                    });
                } catch (JSONException jsonexception) {
                }

                // init runs before each task is added, using the service's application context.
                NotificationController.init(getApplicationContext());
                NotificationController.addNotificationTask(notificationID, "icon", title, message, pictureURL, dataString, forceShow, 0, 0);
            } catch (JSONException jsonexception) {
            }
        } else if (action.equals("get_notification")) {
            new API().request("notification_get", new JSONObject(), new APICallback() {
                @Override
                public void onFinished(Object... values) {
                    JSONObject data = (JSONObject) values[0];
                    try {
                        boolean result = data.getBoolean("result");
                        // The value is discarded, but a missing resultCode still throws and stops
                        // processing.
                        data.getString("resultCode");
                        JSONObject apiData = data.getJSONObject("data");

                        if (result) {
                            String nextAction = apiData.getString("action");
                            String nextData = apiData.getString("data");
                            // The nested data string is parsed and handled the same way, so a
                            // reply can itself be another get_notification.
                            processMessage(nextAction, new JSONObject(nextData));
                        }

                    } catch (JSONException jsonException) {
                    }
                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        android.util.Log.v("TouchSdk", remoteMessage.toString());
        // Messages that carry a notification payload, or that have no data, are ignored here.
        if (remoteMessage.getData().size() > 0  && remoteMessage.getNotification() == null) {
            String action = remoteMessage.getData().get("action");
            String dataString = remoteMessage.getData().get("data");
            JSONObject data = null;
            if(dataString != null) {
                try {
                    // Unparseable data leaves data null, which processMessage rejects.
                    data = new JSONObject(dataString);
                } catch (JSONException e) {}
            }
            android.util.Log.v("TouchSdk", "FCM Message, action = " + action + ", data = " + dataString);
            processMessage(action, data);
        }
    }
}
