/*
 * Checks what the SDK does after the base class's single init: it reports the device to the
 * backend, copies the config into TouchSdk's static fields, calls onReady once, beats a heartbeat
 * while an activity is resumed, and sends crash reports with the custom log. Init runs only once
 * per JVM, so these tests take the server's counts as a baseline and wait for them to grow. The
 * heartbeat test moves the main looper's clock instead of waiting in real time. It reads the
 * session ID by reflection from a private static field.
 */
package com.valviren.sdk;

import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start after a plain init: device report, config, heartbeat and crash reports. */
public class StartTest extends SdkTestBase {
    @Test
    public void initReportsTheDeviceAndLoadsTheConfigThenReadiesOnce() throws Exception {
        // The device report can arrive after the SDK turns available, so the test waits instead of
        // checking at once.
        waitFor(() -> !server.received("device_report").isEmpty());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(TouchSdk.applicationContext).getId(),
                server.received("device_report").get(0).getString("advertisingId"));
        JSONObject config = server.config();
        assertEquals(config.getString("unit_en"), TouchSdk.getUnit());
        assertEquals(config.getDouble("prize_ratio"), TouchSdk.prizeRatio, 0);
        // The config sends its flags as the strings "true" or other text, while the SDK exposes
        // them as booleans.
        assertEquals(config.getString("is_facebook_enable").equals("true"), TouchSdk.isFacebookEnable);
        assertEquals(config.getString("is_offerwall_enable").equals("true"), TouchSdk.isOfferWallEnable);
        // heard holds every listener call since init in this JVM; init is guarded by isInit, so
        // "ready" must appear once however many tests ran before.
        assertEquals(1, Collections.frequency(heard, "ready"));
    }

    @Test
    public void heartbeatBeatsWhileResumedAndKeepsTheServersSession() throws Exception {
        // Pausing first makes the resume below a fresh start, and the count read after the pause
        // is the baseline.
        TouchSdk.onActivityPause(activity);
        int beats = server.received("heartbeat_beat").size();
        TouchSdk.onActivityResume(activity);
        // A resume is expected to send one beat without waiting for the timer.
        waitFor(() -> server.received("heartbeat_beat").size() == beats + 1);
        // The session ID comes from the server's reply to the beat, so the test waits until it is
        // no longer empty.
        waitFor(() -> !sessionId().equals(""));
        String session = sessionId();
        // Sixty-one seconds of looper time must bring exactly one more beat, and that beat must
        // carry the session from the first reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> server.received("heartbeat_beat").size() == beats + 2);
        assertEquals(session, server.received("heartbeat_beat").get(beats + 1).getString("session_id"));
        TouchSdk.onActivityPause(activity);
        // While paused, five minutes of looper time must send no beat. The real 300 ms sleep lets
        // any request already in flight land before counting, and the session must survive the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(300);
        assertEquals(beats + 2, server.received("heartbeat_beat").size());
        assertEquals(session, sessionId());
    }

    @Test
    public void reportCrashSendsTheCrashWithTheLog() throws Exception {
        // The added log line must appear inside the crash report's custom_log field.
        TouchSdk.addLog("game", "level 3 started");
        TouchSdk.reportCrash("GameCrash", "at level 3", "game");
        waitFor(() -> !server.received("exception_log").isEmpty());
        JSONObject crash = server.received("exception_log").get(0);
        assertEquals("GameCrash", crash.getString("name"));
        assertEquals("at level 3", crash.getString("message"));
        assertEquals("game", crash.getString("tag"));
        assertTrue(crash.getString("custom_log").contains("level 3 started"));
    }

    private static String sessionId() throws Exception {
        // sessionID is a private static field of HeartBeatController, so it is read by reflection
        // with a null receiver.
        Field field = HeartBeatController.class.getDeclaredField("sessionID");
        field.setAccessible(true);
        return (String) field.get(null);
    }
}
