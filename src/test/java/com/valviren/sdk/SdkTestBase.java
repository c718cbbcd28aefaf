package com.valviren.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the host's part for the tests: the backend stand-in on the manifest's API_URL port, the
 * unpaid store as the billing service, and TouchSdk.init once per JVM (the SDK keeps static state,
 * so each test class runs in a JVM of its own).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    public static final String APP_KEY = "demo-app-key";
    public static final String SECRET = "demo-secret";

    static BackendServer server;
    static final List<Object> heard = new ArrayList<Object>();
    static final TouchSdkListener listener = new TouchSdkListener() {
        public void onReady() { heard.add("ready"); }
        public void onBatteryLevelChange(int level) { heard.add("battery " + level); }
        public void onNetworkSignalChange(NetworkSignal signal) { heard.add(signal); }
        public void onAddCurrency(int amount) { heard.add(amount); }
    };

    protected Activity activity;

    @Before
    public void startHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            String url = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.valviren.sdk.API_URL");
            server = BackendServer.start(new URL(url).getPort());
        }
        registerStore(new PlayStoreBillingService(app));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (!TouchSdk.isInit) {
            assertTrue(TouchSdk.init(activity, APP_KEY, SECRET, "en", listener));
            waitFor(() -> TouchSdk.isAvailable());
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    static void registerStore(PlayStoreBillingService store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper, where API callbacks arrive, until the condition holds (5 s at most). */
    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.met());
    }

    /** Sends one request through the SDK's API client and waits for its parsed reply. */
    static JSONObject request(String action, JSONObject data) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        new API().request(action, data, values -> reply[0] = (JSONObject) values[0]);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /**
     * Waits for Picasso to put the backend's logo into the view and checks the logo by its colour:
     * Picasso hands results to the main thread 200 ms later by the device's clock, so the wait
     * moves that clock on.
     */
    static void waitForImage(ImageView view, int color) throws Exception {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue("no image", view.getDrawable() instanceof BitmapDrawable);
        Bitmap logo = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(color, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
    }

    /**
     * Logs in through TouchSdk and waits for the user, its config and the offer list, whose
     * replies would be lost at the end of the test.
     */
    static TouchUser login(Activity activity) throws Exception {
        final TouchUser[] user = new TouchUser[1];
        TouchSdk.login(activity, new LoginCallback() {
            @Override
            public void onLogin(TouchUser touchUser) {
                user[0] = touchUser;
            }
        });
        waitFor(() -> user[0] != null && TouchSdk.isUserConfigFetch && !TouchSdk.isCachingOfferList);
        return user[0];
    }
}
