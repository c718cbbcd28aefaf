/*
 * Runs on the IntentService worker thread when a task's alarm fires. It looks the task up by the
 * id extra and posts its notification if the app is not running or the task forces it. It then
 * drops one-shot tasks, saves the task list and releases the receiver's wake lock.
 */
package com.valviren.sdk;

import android.app.IntentService;
import android.content.Intent;

public class NotificationTaskBuildIntentService extends IntentService {

    public NotificationTaskBuildIntentService() {
        super("NotificationTaskBuildIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        android.util.Log.v("TouchSdk", "onHandleIntent");

        // Receive data from broadcast receiver
        String notificationTaskId = intent.getStringExtra("id");

        if(notificationTaskId != null) {

            // init is called before each lookup so the task list is available to this service.
            NotificationController.init(this.getApplicationContext());

            NotificationTask notificationTask = NotificationController.findNotificationTaskById(notificationTaskId);

            if(notificationTask!=null) {

                android.util.Log.v("TouchSdk", "NotificationTaskAlarmReceiver do task id: "+notificationTaskId);

                if(!TouchSdk.isRunning || notificationTask.isForceShow()) {
                    android.util.Log.v("TouchSdk", "NotificationTaskAlarmReceiver app not running, build notification");
                    notificationTask.buildNotification(this);
                }

                // If this notification isn't repeating, remove it from the list
                if(notificationTask.getRepeatInterval()==0) {
                    NotificationController.removeNotificationTask(notificationTaskId);
                }

                // Runs whether or not the notification was shown or the task was removed.
                NotificationController.saveNotificationTask();

            }

        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        NotificationTaskReceiver.completeWakefulIntent(intent);
    }

}
