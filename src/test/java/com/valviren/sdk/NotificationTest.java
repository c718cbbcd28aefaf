/*
 * Tests local and push notifications. Tasks added through TouchSdk are stored by
 * NotificationController and scheduled with AlarmManager. fire delivers an alarm's broadcast,
 * drains the main looper, then runs the NotificationTaskBuildIntentService that the receiver
 * started, which shows a task only while the game is paused; a push arriving while the game runs
 * is still shown. restart clears NotificationController's private isInit by reflection and
 * initializes it again, so saved tasks are reloaded as in a new process. Pushes enter through
 * FirebaseMessagingService or the c2dm broadcast, and the server's notification_log and
 * cm_register requests are checked.
 */
package com.valviren.sdk;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends SdkTestBase {
    /**
     * The %s takes the notification id; data "{}" is the payload a tap hands to the game, and
     * picture_url, though empty, must be present for the message to be accepted.
     */
    static final String PUSH = "{\"id\":\"%s\",\"title\":\"Sale\",\"message\":\"Now\",\"picture_url\":\"\",\"data\":\"{}\",\"force_show\":true}";
    /**
     * The test application, used for the alarm and notification managers and the queue of started
     * services.
     */
    Application app;

    /** A fresh process for NotificationController on this test's application: it loads the saved tasks. */
    @Before
    public void restart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // isInit is cleared first so the init below loads the saved tasks again, as a restarted
        // process would.
        endProcess();
        NotificationController.init(app);
        shadowOf(app).clearStartedServices(); // the billing bind of init
    }

    static void endProcess() throws Exception {
        Field isInit = NotificationController.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        // The field is static, so no instance is passed.
        isInit.set(null, false);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The alarm goes off: its broadcast reaches the receiver, whose started service then runs. */
    void fire(ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        // The alarm's broadcast is delivered on the main looper; draining it runs the receiver,
        // which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationTaskBuildIntentService.class.getName(), service.getComponent().getClassName());
        // The service is built and its onHandleIntent called directly, so the task is handled
        // before fire returns.
        Robolectric.buildService(NotificationTaskBuildIntentService.class, service).create().get().onHandleIntent(service);
    }

    ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> list = alarms().getScheduledAlarms();
        // Fails unless exactly one alarm is scheduled.
        assertEquals(1, list.size());
        return list.get(0);
    }

    void receive(Map<String, String> data, RemoteMessage.Notification notification) {
        Robolectric.buildService(FirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, notification));
    }

    static String push(String id) {
        return String.format(PUSH, id);
    }

    static Map<String, String> message(String action, String data) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", action);
        map.put("data", data);
        return map;
    }

    boolean logged(String id, String action) throws Exception {
        for (JSONObject log : server.received("notification_log")) {
            // A log missing either key makes getString throw JSONException, which is passed on to
            // the caller.
            if (log.getString("notificationID").equals(id) && log.getString("action").equals(action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmShowsOneOffTaskOnlyWhileGameIsNotRunning() {
        TouchSdk.onActivityResume(activity);
        // A delay of 60 seconds with interval 0 gives a one-off alarm about 60000 ms ahead.
        TouchSdk.addNotificationTask(activity, "t1", "icon", "Hello", "Come back", 60, 0);
        ScheduledAlarm alarm = onlyAlarm();
        // The 2000 ms tolerance allows for time passing between scheduling and the check.
        assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 2000);
        fire(alarm);
        // The game is resumed, so nothing is shown, yet the one-off task is still removed.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(NotificationController.findNotificationTaskById("t1"));

        // Once paused, a task with delay 0 fires and is shown.
        TouchSdk.onActivityPause(activity);
        TouchSdk.addNotificationTask(activity, "t1", "icon", "Hello", "Come back", 0, 0);
        fire(onlyAlarm());
        Notification shown = shadowOf(notifications()).getNotification("t1", 0);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        // The icon name "icon" must resolve to the drawable of that name.
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        assertNull(NotificationController.findNotificationTaskById("t1"));
    }

    @Test
    public void repeatingTaskIsKeptWithItsCount() throws Exception {
        TouchSdk.onActivityPause(activity);
        TouchSdk.addNotificationTask(activity, "daily", "icon", "Daily", "Gift", 10, 3600);
        ScheduledAlarm alarm = onlyAlarm();
        // A repeat of 3600 seconds gives an alarm interval of 3600000 ms.
        assertEquals(3600000L, alarm.interval);
        fire(alarm);
        assertNotNull(shadowOf(notifications()).getNotification("daily", 0));
        // The completion count, 1 after one firing, must survive the reload of saved tasks.
        restart();
        assertEquals(1, NotificationController.findNotificationTaskById("daily").getCompleteCount());
    }

    @Test
    public void sameIdReplacesAndRemoveCancels() {
        TouchSdk.addNotificationTask(activity, "x", "icon", "A", "a", 100, 0);
        TouchSdk.addNotificationTask(activity, "x", "icon", "B", "b", 200, 0);
        // The second add with id "x" replaces the first: one alarm at 200 seconds from now and
        // title "B".
        assertEquals((Util.getCurrentTimeStamp() + 200) * 1000L, onlyAlarm().triggerAtTime, 2000);
        assertEquals("B", NotificationController.findNotificationTaskById("x").getTitle());
        TouchSdk.removeNotificationTask(activity, "x");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(NotificationController.findNotificationTaskById("x"));
    }

    @Test
    public void tasksSurviveRestartAndBootSchedulesThemAgain() throws Exception {
        TouchSdk.addNotificationTask(activity, "s", "icon", "Saved", "s", 300, 0);
        long trigger = onlyAlarm().triggerAtTime;
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(onlyAlarm().operation); // a reboot clears the alarms
        // NotificationController is left uninitialized, so the boot broadcast must itself load the
        // saved tasks and reschedule them.
        endProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The rescheduled alarm keeps the original trigger time instead of counting from now.
        assertEquals(trigger, onlyAlarm().triggerAtTime);
        assertEquals("Saved", NotificationController.findNotificationTaskById("s").getTitle());
    }

    @Test
    public void tapOpensHandlerWhichLogsAndStartsTheGame() throws Exception {
        // Registers a launcher activity for this package, so the handler has a game activity to
        // start.
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = app.getPackageName();
        game.activityInfo.name = "com.example.GameActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), game);
        receive(message("send_notification", push("p1")), null);
        fire(onlyAlarm());
        // a second notification, with other data, must not take over the first one's tap
        receive(message("send_notification", push("p3").replace("{}", "other")), null);
        fire(onlyAlarm());
        // The tap of p1 is inspected after p3 was shown, to prove it still carries p1's data.
        PendingIntent tap = shadowOf(notifications()).getNotification("p1", 0).contentIntent;
        Intent open = shadowOf(tap).getSavedIntent();
        NotificationHandlerActivity handler = Robolectric.buildActivity(NotificationHandlerActivity.class, open).setup().get();
        Intent started = shadowOf(handler).getNextStartedActivity();
        assertEquals("com.example.GameActivity", started.getComponent().getClassName());
        // The game gets p1's data "{}", not the "other" that p3 carried.
        assertEquals("{}", started.getStringExtra("data"));
        assertTrue(handler.isFinishing());
        // The open event is logged asynchronously, so the test polls for it.
        waitFor(() -> logged("p1", "open"));
    }

    @Test
    public void fcmSendNotificationLogsAndShowsAtOnceEvenWhileRunning() throws Exception {
        TouchSdk.onActivityResume(activity);
        receive(message("send_notification", push("f1")), null);
        ScheduledAlarm alarm = onlyAlarm();
        // A push is scheduled for now, even though the game is resumed.
        assertEquals(Util.getCurrentTimeStamp() * 1000L, alarm.triggerAtTime, 2000);
        fire(alarm);
        assertEquals("Sale", shadowOf(notifications()).getNotification("f1", 0).extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> logged("f1", "receive"));
    }

    @Test
    public void fcmDropsIncompleteAndNotificationPayloadMessages() throws Exception {
        JSONObject missing = new JSONObject(push("p2"));
        // Dropping picture_url makes the message incomplete, so it must be ignored.
        missing.remove("picture_url");
        receive(message("send_notification", missing.toString()), null);
        // A complete data message is still dropped when it also carries a notification payload.
        receive(message("send_notification", push("p1")), new RemoteMessage.Notification("Sale", "Now"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(NotificationController.findNotificationTaskById("p1"));
        assertNull(NotificationController.findNotificationTaskById("p2"));
    }

    @Test
    public void fcmGetNotificationShowsTheQueuedWelcome() throws Exception {
        // The test waits for the token registration before asking the server for its queued
        // notification.
        waitFor(() -> !server.received("cm_register").isEmpty());
        receive(message("get_notification", "{}"), null);
        // The welcome task is added asynchronously after the server answers.
        waitFor(() -> NotificationController.findNotificationTaskById("welcome") != null);
        fire(onlyAlarm());
        assertEquals("Welcome", shadowOf(notifications()).getNotification("welcome", 0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void gcmSendNotificationIsShownAndOtherTypesDropped() throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "send_notification").putExtra("data", push("g1"));
        // The same message typed as deleted_messages schedules nothing.
        app.sendBroadcast(new Intent(intent).putExtra("message_type", "deleted_messages"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        fire(onlyAlarm());
        assertNotNull(shadowOf(notifications()).getNotification("g1", 0));
        waitFor(() -> logged("g1", "receive"));
    }

    @Test
    public void tokenIsSentAtInitAndOnRefresh() throws Exception {
        waitFor(() -> !server.received("cm_register").isEmpty());
        JSONObject first = server.received("cm_register").get(0);
        assertEquals("fcm", first.getString("type"));
        assertFalse(first.getString("token").isEmpty());
        int sent = server.received("cm_register").size();
        // Running the refresh service sends one more cm_register carrying the current Firebase
        // token.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        waitFor(() -> server.received("cm_register").size() == sent + 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.received("cm_register").get(sent).getString("token"));
    }
}
