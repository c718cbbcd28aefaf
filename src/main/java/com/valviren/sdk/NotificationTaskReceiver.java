/*
 * Receives both the boot-completed broadcast and the task alarms. Alarms go on to the build
 * service through startWakefulService, which holds a wake lock until that service calls
 * completeWakefulIntent. After boot, every stored task is rescheduled, since the system drops
 * alarms across a reboot.
 */
package com.valviren.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationTaskReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //
        // Open debug mode
        //
        Log.setDebugMode(true);

        Log.v("NotificationTaskAlarmReceiver onReceive");

        if(intent.getAction()!=null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            // If boot completed, reset all notification
            Log.v("Boot Complete");

            NotificationController.init(context.getApplicationContext());

            NotificationController.rescheduleAllNotificationTask();

            completeWakefulIntent(intent);

        } else {

            // On alarm
            Log.v("onAlarm");
            Intent service = new Intent(context, NotificationTaskBuildIntentService.class);
            // Only the task id is passed on; the service reloads the rest of the task from the
            // controller.
            service.putExtra("id", intent.getStringExtra("id"));
            startWakefulService(context, service);

            Log.v("startWakefulService");
        }
    }

}
