/*
 * Keeps a static list of notification tasks that every public method reads or changes while
 * holding the class lock. init must run first, because it stores the context that scheduling,
 * cancelling and saving all use, and it fills the list from the JSON array saved under
 * notificationTasks. addNotificationTask and removeNotificationTask cancel or schedule a task's
 * alarm, change the list and then rewrite the whole array, so the saved copy follows each change.
 * rescheduleAllNotificationTask only schedules the tasks already held in memory.
 */
package com.valviren.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the local notification tasks, schedules their alarms and saves them as JSON in the default
 * SharedPreferences, so they can be scheduled again after a reboot.
 */
public class NotificationController {

    private static final String PREFERENCE_KEY = "notificationTasks";
    private static Context context;
    private static ArrayList<NotificationTask> notificationTaskList = new ArrayList<NotificationTask>();
    private static boolean isInit = false;

    /**
     * Only the first call does anything: it keeps the context and loads the saved tasks.
     */
    public static synchronized void init(Context context) {
        if (isInit) {
            return;
        }
        NotificationController.context = context;
        notificationTaskList = new ArrayList<NotificationTask>();
        // With nothing saved yet, the default "[]" parses to an empty array and the list stays
        // empty.
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEY, "[]");
        try {
            JSONArray tasks = new JSONArray(saved);
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                // Each entry must carry all eleven keys that saveNotificationTask writes. A
                // missing or mistyped key throws, and the tasks read before that entry stay in the
                // list while the rest are skipped.
                notificationTaskList.add(new NotificationTask(task.getInt("requestCode"), task.getString("id"),
                        task.getString("icon"), task.getString("title"), task.getString("message"),
                        task.getString("pictureURL"), task.getString("data"), task.getBoolean("forceShow"),
                        task.getInt("triggerTime"), task.getInt("repeatInterval"), task.getInt("completeCount")));
            }
        } catch (JSONException e) {
            Log.v("NotificationController load error: " + e.getMessage());
        }
        // Set even when parsing failed, so a later call never tries the load again.
        isInit = true;
    }

    /**
     * A task with the same id is cancelled and replaced. The new one fires delaySeconds from now,
     * then every repeatIntervalSeconds when that is above zero.
     */
    public static synchronized void addNotificationTask(String id, String icon, String title, String message,
            String pictureURL, String data, boolean forceShow, int delaySeconds, int repeatIntervalSeconds) {
        // Replacing by id keeps at most one task per id, and cancelling first stops the old alarm
        // from firing alongside the new one.
        NotificationTask old = findNotificationTaskById(id);
        if (old != null) {
            old.cancel(context);
            notificationTaskList.remove(old);
        }

        // Picks the lowest request code not in use, starting at 1: with codes 1, 2 and 4 taken,
        // the loop stops at 3.
        int requestCode = 1;
        while (isRequestCodeUsed(requestCode)) {
            requestCode++;
        }

        // The trigger time is an absolute time on the Util.getCurrentTimeStamp clock: a delay of
        // 60 at time 1000 gives 1060. The completion count starts at 0.
        NotificationTask task = new NotificationTask(requestCode, id, icon, title, message, pictureURL, data,
                forceShow, Util.getCurrentTimeStamp() + delaySeconds, repeatIntervalSeconds, 0);
        task.schedule(context);
        notificationTaskList.add(task);
        saveNotificationTask();
    }

    public static synchronized void removeNotificationTask(String id) {
        NotificationTask task = findNotificationTaskById(id);
        if (task != null) {
            task.cancel(context);
            notificationTaskList.remove(task);
            saveNotificationTask();
        }
    }

    public static synchronized NotificationTask findNotificationTaskById(String id) {
        for (NotificationTask task : notificationTaskList) {
            if (task.getId().equals(id)) {
                return task;
            }
        }
        return null;
    }

    public static synchronized void saveNotificationTask() {
        JSONArray tasks = new JSONArray();
        try {
            for (NotificationTask task : notificationTaskList) {
                tasks.put(new JSONObject()
                        .put("requestCode", task.getRequestCode())
                        .put("id", task.getId())
                        .put("icon", task.getIcon())
                        .put("title", task.getTitle())
                        .put("message", task.getMessage())
                        .put("pictureURL", task.getPictureURL())
                        .put("data", task.getData())
                        .put("forceShow", task.isForceShow())
                        .put("triggerTime", task.getTriggerTime())
                        .put("repeatInterval", task.getRepeatInterval())
                        .put("completeCount", task.getCompleteCount()));
            }
        } catch (JSONException e) {
            // Returning before the write leaves the previously saved array in place.
            Log.v("NotificationController save error: " + e.getMessage());
            return;
        }
        // commit writes synchronously, so the stored array is current when this call returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEY, tasks.toString()).commit();
    }

    /**
     * Alarms are lost on reboot, so every saved task is scheduled again.
     */
    public static synchronized void rescheduleAllNotificationTask() {
        for (NotificationTask task : notificationTaskList) {
            task.schedule(context);
        }
    }

    /**
     * Called only from addNotificationTask, which already holds the class lock.
     */
    private static boolean isRequestCodeUsed(int requestCode) {
        for (NotificationTask task : notificationTaskList) {
            if (task.getRequestCode() == requestCode) {
                return true;
            }
        }
        return false;
    }
}
