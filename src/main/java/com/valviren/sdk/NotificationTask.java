/*
 * Holds one scheduled local notification and runs its life cycle through AlarmManager and
 * NotificationManager. schedule registers a broadcast alarm to NotificationTaskReceiver, keyed by
 * requestCode and carrying only the task id, and cancel rebuilds the same PendingIntent to remove
 * it. When the alarm fires, buildNotification posts a notification whose tap opens
 * NotificationHandlerActivity with the id and data extras, then raises completeCount. schedule
 * later reads that count to decide whether a repeating alarm must move past the current time.
 * Times are kept in whole seconds and are turned into milliseconds only when passed to
 * AlarmManager.
 */
package com.valviren.sdk;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;

import java.io.IOException;

public class NotificationTask {
    /**
     * Request code of the alarm PendingIntent; schedule and cancel must use the same value to
     * reach the same alarm.
     */
    private int requestCode = 0;
    private String id = "";
    private String icon = "";
    private String title = "";
    private String message = "";
    private String pictureURL = "";
    private String data = "";
    /**
     * When true, the build service posts the notification even while the app is running.
     */
    private boolean forceShow = false;
    private int triggerTime = 0; // in utc sec
    /**
     * Zero makes schedule set a one-shot alarm; any other value sets a repeating one.
     */
    private int repeatInterval = 0; // seconds
    /**
     * Number of notifications posted by buildNotification; once above zero, schedule skips the
     * intervals that have already passed.
     */
    private int completeCount = 0;

    public NotificationTask(int requestCode, String id, String icon, String title,
      String message, String pictureURL, String data, boolean forceShow, int triggerTime, int repeatInterval, int completeCount) {

        this.requestCode = requestCode;
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.pictureURL = pictureURL;
        this.data = data;
        this.forceShow = forceShow;
        this.triggerTime = triggerTime;
        this.repeatInterval = repeatInterval;
        this.completeCount = completeCount;
    }

    /**
     * Posts the notification under tag id and number 0, so a repeating task replaces its earlier
     * notification instead of adding another; auto-cancel removes it once tapped.
     */
    public void buildNotification(Context context) {

        Log.v("NotificationTask buildNotification");
        Intent intent = new Intent(context, NotificationHandlerActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("id", id);
        // Extras do not tell PendingIntents apart; the action keeps each task's tap its own.
        intent.setAction(id);
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent with
        // this task's current values.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // getIdentifier looks the icon up by drawable name in this package and yields 0 for an
        // unknown name.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
          .setSmallIcon(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()))
          .setContentTitle(title)
          .setContentText(message)
          .setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
          .setLights(Color.RED, 3000, 3000)
          .setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) )
          // Set the pending intent to be initiated when the user touches the notification.
          .setContentIntent(resultPendingIntent)
          .setAutoCancel(true);

        // Is picture?
        if(pictureURL != null && !pictureURL.equals("")) {
            // Set style
            try {
                // If either download throws IOException, the style is dropped and the notification
                // is posted as text only.
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                // Picasso's get() downloads synchronously, so this must run off the main thread,
                // as it does in the build service's worker.
                style.bigPicture(Picasso.with(context).load(pictureURL).get());
                // The same URL is fetched a second time for the large icon of the expanded view.
                style.bigLargeIcon(Picasso.with(context).load(pictureURL).get());
                style.setSummaryText(message);
                mBuilder.setStyle(style);
            } catch (IOException ex) {

            }

        }

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(id, 0, mBuilder.build());

        // Only the in-memory count changes here; the build service calls
        // NotificationController.saveNotificationTask afterwards.
        completeCount++;
    }

    /**
     * PendingIntent matching ignores extras, so the same receiver class and requestCode are enough
     * to match the alarm made by schedule. Cancelling the PendingIntent as well as the alarm also
     * invalidates it for any other holder.
     */
    public void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
          .getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationTaskReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, this.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(alarmIntent!=null) {
            alarmIntent.cancel();
            alarmManager.cancel(alarmIntent);
        }

    }

    /**
     * The alarm is keyed only by receiver and requestCode, so calling this again replaces any
     * earlier alarm of this task instead of adding a second one.
     */
    public void schedule(Context context) {
        // Use alarm manager to schedule the notification broadcast
        AlarmManager alarmManager = (AlarmManager) context
          .getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationTaskReceiver.class);
        intent.putExtra("id", id);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, this.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(repeatInterval == 0) {
            // Doesn't repeat

            // Set the alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // This will cancel alarm with same requestCode
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                  triggerTime * 1000L, alarmIntent);
            } else {
                // Before KitKat, set is already exact; from KitKat on it may be deferred, hence
                // setExact above. Multiplying by 1000L does the millisecond conversion in long.
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                  triggerTime * 1000L, alarmIntent);
            }

        } else {
            // Set the alarm can repeat
            int timeDiff = Util.getCurrentTimeStamp()-triggerTime;
            // Example: triggerTime 1000, interval 60, now 1130 gives timeDiff 130, ceil(2.17) = 3
            // and a next trigger of 1180, the first slot not before now; with now at 1120 it
            // yields exactly 1120.
            int numOfInterval = (int)Math.ceil((double)timeDiff/(double)repeatInterval);
            long nextTriggerTime = triggerTime;
            // The shift applies only after the task has fired at least once and its start lies in
            // the past. Otherwise the original triggerTime is used, and AlarmManager fires a past
            // time right away.
            if(completeCount > 0 && triggerTime < Util.getCurrentTimeStamp()) {
                nextTriggerTime += repeatInterval*numOfInterval;
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
              nextTriggerTime * 1000L, repeatInterval * 1000L, alarmIntent);
        }
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Widens the stored int seconds to long.
     */
    public long getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(int triggerTime) {
        this.triggerTime = triggerTime;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public boolean isForceShow() {
        return forceShow;
    }

    public void setForceShow(boolean forceShow) {
        this.forceShow = forceShow;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }
}
