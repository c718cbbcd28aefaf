/*
 * Handles incoming GCM broadcasts: a regular message whose action is "send_notification" and whose
 * data extra is a JSON object is logged to the server as received, then queued for display through
 * NotificationController. Other message types, other actions and malformed data are dropped
 * without a notification.
 */
package com.valviren.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();

		Log.v("IN GcmBroadcastReceiver");
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		
		// Only regular GCM messages are handled.
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
		{
			String action = extras.getString("action");
			String data = extras.getString("data");
			
			JSONObject dataJSON = null;
			if (data != null)
			{
				try
				{
					// A parse failure leaves dataJSON null, which the check below treats the same
					// as absent data.
					dataJSON = new JSONObject(data);
				}
				catch (JSONException e)
				{

				}
			}

			Log.v("GCM Message, action = " + action + ", data = " + data);
			
			if (action != null && dataJSON != null && action.equals("send_notification"))
			{
				try
				{
					// All six fields are required; if any is missing or has the wrong type, the
					// JSONException skips both the receipt log and the notification.
					final String notificationID = dataJSON.getString("id");
					final String title = dataJSON.getString("title");
					final String message = dataJSON.getString("message");
					final String pictureURL = dataJSON.getString("picture_url");
					final String notificationData = dataJSON.getString("data");
					final boolean forceShow = dataJSON.getBoolean("force_show");
					
					// notification log
					try
					{
						// The receipt log runs first and its outcome is ignored, so a failed
						// request still lets the notification be shown.
						new API().request("notification_log", new JSONObject().put("notificationID", notificationID).put("action", "receive"), new APICallback()
						{
							@Override
							public void onFinished(Object... object)
							{
								
							}
						});
					} catch (JSONException e)
					{
					}

					// show notification
					NotificationController.init(context.getApplicationContext());
					NotificationController.addNotificationTask(notificationID, "icon", title, message, pictureURL, notificationData, forceShow, 0, 0);
				} catch (JSONException e)
				{
					
				}
			}
		}
	}
}
