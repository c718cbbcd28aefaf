/*
 * Covers the device-facing parts of the SDK: battery and Wi-Fi broadcasts passed to the listener,
 * the stored device id, custom logs and remote logs in crash reports, the 100-line log buffer,
 * toasts that replace each other, and app store links. Before each test, the broadcast receivers
 * that TouchSdk registered at init are put back so that broadcasts still reach them. Crash reports
 * are read from the test server by waiting for one more exception_log request than there was
 * before.
 */
package com.valviren.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceStateTest extends SdkTestBase {
    /**
     * Filled on the first run with every receiver whose class is nested in TouchSdk, then replayed
     * before each later test.
     */
    static List<ShadowApplication.Wrapper> sdkReceivers;

    /** Robolectric drops registered receivers between tests; the device would keep init's. */
    @Before
    public void keepInitReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        if (sdkReceivers == null) {
            sdkReceivers = new ArrayList<ShadowApplication.Wrapper>();
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                // Only receivers declared inside TouchSdk are kept, so receivers registered by
                // other code are not registered again.
                if (w.broadcastReceiver.getClass().getEnclosingClass() == TouchSdk.class) {
                    sdkReceivers.add(w);
                }
            }
        } else {
            for (ShadowApplication.Wrapper w : sdkReceivers) {
                app.registerReceiver(w.broadcastReceiver, w.intentFilter);
            }
        }
    }

    @Test
    public void batteryAndWifiBroadcastsReachListener() {
        Context app = RuntimeEnvironment.getApplication();
        // The level is scaled to percent: 45 out of 50 gives 90.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        // The same 90 is reported both by the getter and as the listener's latest event.
        assertEquals(90, TouchSdk.getBatteryLevel(activity));
        assertEquals("battery 90", heard.get(heard.size() - 1));

        // Marks Wi-Fi as the connected active network, so the SDK reports the signal as WIFI.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        ShadowWifiManager.setSignalLevelInPercent(0.5f); // Robolectric's calculateSignalLevel
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        NetworkSignal signal = TouchSdk.getNetworkSignal(activity);
        assertEquals(NetworkSignal.TYPE.WIFI, signal.getType());
        // Half the signal strength is reported as 49, not 50.
        assertEquals(49, signal.getLevel());
        // The listener receives the NetworkSignal object that the getter returns.
        assertEquals(signal, heard.get(heard.size() - 1));
    }

    @Test
    public void deviceIdIsKeptAndReplacesNonUuid() {
        String cached = TouchSdk.deviceId;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // Emptying the cached id makes getDeviceId read the preferences again instead of
            // returning its cache.
            TouchSdk.deviceId = "";
            prefs.edit().putString("deviceId", "not-a-uuid").commit();
            // A stored value that is not a UUID is replaced by a new valid UUID, which is then
            // saved and returned on later calls.
            String id = TouchSdk.getDeviceId(activity);
            assertTrue(Util.isUUIDValid(id));
            assertEquals(id, prefs.getString("deviceId", ""));
            assertEquals(id, TouchSdk.getDeviceId(activity));
        } finally {
            // Restored in finally so that tests which run afterwards keep the id the SDK started
            // with.
            TouchSdk.deviceId = cached;
        }
        // With the cache set, getDeviceId returns it unchanged.
        assertEquals(cached, TouchSdk.getDeviceId(activity));
    }

    @Test
    public void addLogGoesIntoCrashReportAndDebugModeToLogcat() throws Exception {
        TouchSdk.setDebugMode(false);
        TouchSdk.addLog("game", "quiet line");
        // With debug mode off, addLog writes nothing to logcat under the given tag.
        assertTrue(ShadowLog.getLogsForTag("game").isEmpty());
        TouchSdk.setDebugMode(true);
        TouchSdk.addLog("game", "loud line");
        assertEquals("loud line", ShadowLog.getLogsForTag("game").get(0).msg);

        // Both lines end up in the crash report's custom log whatever the debug mode, each as tag,
        // tab and message followed by a newline.
        assertTrue(crashReport().getString("custom_log").contains("game\tquiet line\ngame\tloud line\n"));
        // addLog lines do not enter the buffer that Log.getAllLog returns.
        assertFalse(Log.getAllLog().contains("loud line"));
        // Debug mode is switched off again so later tests start with it off.
        TouchSdk.setDebugMode(false);
    }

    @Test
    public void remoteLoggingSendsTheDeviceLogOnlyWhileOn() throws Exception {
        // While remote logging is on, the crash report's log field carries the device log; after
        // it is stopped, the field is an empty string.
        TouchSdk.startRemoteLogging(activity);
        assertEquals("device log line\n", crashReport().getString("log"));
        TouchSdk.stopRemoteLogging(activity);
        assertEquals("", crashReport().getString("log"));
    }

    /**
     * Sends a crash report and returns the request that caused it, picked by its index among the
     * exception_log requests received so far.
     */
    private JSONObject crashReport() throws Exception {
        int before = server.received("exception_log").size();
        TouchSdk.reportCrash("Boom", "trace", "game");
        waitFor(() -> server.received("exception_log").size() > before);
        return server.received("exception_log").get(before);
    }

    @Test
    public void logBufferKeepsTheLast100() {
        Log.getAllLog();
        // Logs 101 lines, numbered 0 to 100, one more than the buffer holds.
        for (int i = 0; i <= 100; i++) {
            Log.v("t", "line " + i);
        }
        String all = Log.getAllLog();
        assertEquals(100, all.split("\n").length);
        assertTrue(all.startsWith("t\tline 1\n") && all.endsWith("t\tline 100\n"));
    }

    @Test
    public void showToastReplacesThePreviousOne() {
        TouchSdk.showToast(activity, "one");
        Toast first = ShadowToast.getLatestToast();
        TouchSdk.showToast(activity, "two");
        // Showing a new toast cancels the one still on screen, and the new one stays live.
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void openAppStoreUsesMarketLinkElseWebLink() {
        // With activity checks on, starting an activity only succeeds when a registered activity
        // matches the intent, so the result depends on the viewers that addViewer adds.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        addViewer("com.browser", "http");
        // Without a market viewer the web link is used, with the referrer form-encoded: "a b&c"
        // becomes "a+b%26c".
        Util.openAppStore(activity, "com.game", "a b&c");
        assertEquals("http://play.google.com/store/apps/details?id=com.game&referrer=a+b%26c",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once something handles the market scheme, the market link is preferred, and this
        // TouchSdk call adds no referrer.
        addViewer("com.android.vending", "market");
        TouchSdk.openAppStore(activity, "com.game");
        assertEquals("market://details?id=com.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a fake activity that accepts VIEW intents for the given scheme, so links with that
     * scheme can be resolved.
     */
    private void addViewer(String pkg, String scheme) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }
}
