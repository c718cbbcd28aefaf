/*
 * Runs one end-to-end login under Robolectric. It reads the SDK's API_URL meta-data, starts
 * BackendServer on that URL's port, registers a billing service for the store's bind intent,
 * builds GameActivity and waits until its SDK reports ready. It then logs in through TouchSdk and
 * prints the uid. waitFor is the only waiting step, and it pumps the main looper so callbacks
 * posted there run.
 */
package com.valviren.example;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.valviren.sdk.LoginCallback;
import com.valviren.sdk.TouchSdk;
import com.valviren.sdk.TouchUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the backend stand-in on the manifest's API_URL port and the device's part around
 * GameActivity. Run it with
 * mvn -B -q test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        // The port comes from the same API_URL key that API.request appends actions to, so server
        // and SDK use the same address; a URL without an explicit port makes getPort() return -1.
        String url = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo("com.valviren.sdk",
                PackageManager.GET_META_DATA).metaData.getString("com.valviren.sdk.API_URL");
        BackendServer server = BackendServer.start(new URL(url).getPort());
        try {
            // Registering this intent with the shadow application makes bindService for this
            // action and package connect to the given PlayStoreBillingService. It is done before
            // GameActivity is built so any bind during setup finds it.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "PlayStoreBillingService"),
                    new PlayStoreBillingService(RuntimeEnvironment.getApplication()));

            // setup() drives create, start and resume, so TouchSdk.init, onActivityStart and
            // onActivityResume all run here.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            waitFor(() -> game.ready);
            // A one-element array lets the anonymous callback store a result that the enclosing
            // method reads; it stays null until onLogin runs.
            final TouchUser[] user = new TouchUser[1];
            TouchSdk.login(game, new LoginCallback() {
                @Override
                public void onLogin(TouchUser touchUser) {
                    user[0] = touchUser;
                }
            });
            waitFor(() -> user[0] != null);
            System.out.println("game: logged in as uid " + user[0].getUid());
        } finally {
            // Stopping the server in finally frees the port even when waitFor throws its timeout
            // AssertionError.
            server.stop();
        }
    }

    interface Condition {
        boolean met();
    }

    /**
     * Polls at most 200 times, idling the main looper and sleeping 25 ms each round, so about 5
     * seconds plus callback time. The check after the loop throws only if the condition is still
     * false, so a condition met during the last round still passes.
     */
    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!condition.met()) {
            throw new AssertionError("timed out");
        }
    }
}
