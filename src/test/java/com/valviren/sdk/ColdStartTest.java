/*
 * Starts the SDK against a local test backend after seeding the state a relaunch would find: an
 * open count of 4, an install referrer broadcast before init, and a default uncaught-exception
 * handler. The backend's config reply lacks unit_en, so init ends on an error dialog that one test
 * confirms. The launch runs once for the whole class, and every test reads the shared server,
 * dialog and handler list it leaves behind. Tests can run in any order, so each makes assertions
 * that hold whether or not the others have run first.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static com.valviren.sdk.SdkTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A launch that finds state from earlier ones (an open count, a stored install referrer, a crash
 * handler) and a config reply missing a key: the init is this class's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {
    /**
     * Shared across tests and stopped only after the last one.
     */
    static BackendServer server;
    static AlertDialog errorDialog;
    /**
     * Collects whatever reaches the handler installed before init. It is synchronized because the
     * crashing thread adds to it while the test thread reads it.
     */
    static final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());

    @Before
    public void launch() throws Exception {
        // The launch must run only once, because a second init would count another open and fetch
        // the config again.
        if (server != null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the API_URL meta-data in the manifest, so the server listens where
        // the SDK sends its requests.
        server = BackendServer.start(new URL(app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.valviren.sdk.API_URL")).getPort());
        SdkTestBase.registerStore(new PlayStoreBillingService(app));
        // Seeded before init so the test can check that init adds exactly one: 4 becomes 5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("openCount", 4).commit();
        // The referrer arrives URL-encoded and before init, which must keep it and send it in
        // decoded form later.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail"));
        // Installed before init so the SDK's own crash handler finds it and passes each crash on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // Dropping one key makes the config reply incomplete, so init shows its error dialog
        // instead of becoming ready.
        server.config().remove("unit_en");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init returns true even though the config turns out to be incomplete; the failure
        // surfaces only as the dialog.
        assertTrue(TouchSdk.init(activity, SdkTestBase.APP_KEY, SdkTestBase.SECRET, "en", SdkTestBase.listener));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        errorDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void configMissingAKeyShowsTheErrorDialogWhoseConfirmFetchesAgain() throws Exception {
        // While the dialog is up the SDK is unavailable and the listener has not heard ready.
        assertFalse(TouchSdk.isAvailable());
        assertFalse(SdkTestBase.heard.contains("ready"));
        server.config().put("unit_en", "coins");
        // Restoring the key before the click lets the second fetch succeed; the positive button is
        // what triggers that fetch.
        errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> TouchSdk.isAvailable());
        // Exactly two config requests: the failed one from init and the retry triggered by the
        // dialog.
        assertEquals(2, server.received("config_get").size());
        assertEquals("coins", TouchSdk.getUnit());
        // Ready is reported once, only after the successful retry.
        assertEquals(1, Collections.frequency(SdkTestBase.heard, "ready"));
    }

    @Test
    public void openCountGrowsByOneAndReachesTheServer() throws Exception {
        // The count is raised once per launch, not per config fetch, so every config_get request,
        // including the retry, carries 5.
        assertEquals(5, TouchSdk.openCount);
        for (JSONObject request : server.received("config_get")) {
            assertEquals(5, request.getInt("open_count"));
        }
    }

    @Test
    public void referrerStoredBeforeInitIsDecodedAndSentOnce() throws Exception {
        // The stored referrer is sent on its own after init, so the test waits for it to arrive.
        waitFor(() -> !server.received("referrer_log").isEmpty());
        // A referrer that does not decode is dropped, and the stored one stays.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3D100%"));
        // Runs the main looper so the receiver handles the second broadcast before logReferrer is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        // Calling the send again, and then allowing 300 ms for any extra request, shows that the
        // referrer is sent only once.
        TouchSdk.logReferrer();
        Thread.sleep(300);
        assertEquals(1, server.received("referrer_log").size());
        assertEquals("utm_source=newsletter&utm_medium=email",
                server.received("referrer_log").get(0).getString("referrer"));
    }

    @Test
    public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
        // A thread that dies uncaught exercises the process-wide handler without stopping the test
        // thread.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        waitFor(() -> !server.received("exception_log").isEmpty());
        JSONObject crash = server.received("exception_log").get(0);
        // The report names the exception by its simple class name, without the package.
        assertEquals("IllegalStateException", crash.getString("name"));
        assertTrue(crash.getString("message").contains("boom"));
        // After reporting, the SDK's handler passes the same throwable on to the handler set
        // before init.
        assertEquals("boom", handedOn.get(0).getMessage());
    }
}
