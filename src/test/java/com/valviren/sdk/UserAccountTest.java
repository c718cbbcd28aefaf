package com.valviren.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserAccountTest extends SdkTestBase {
    /**
     * For calls that are expected to throw, where no callback should ever run.
     */
    static final LoginCallback IGNORE = new LoginCallback() {
        public void onLogin(TouchUser touchUser) {
        }
    };

    @Test
    public void firstLoginSignsUpAndCachesOffersAndLogoutKeepsTheDeviceUser() throws Exception {
        // Logging out with null keeps no user for the next login, and the random deviceId below
        // makes the backend see a new device, so this login has to sign up.
        if (TouchSdk.isLoggedIn) TouchSdk.setUserAndLogout(activity, null);
        TouchSdk.deviceId = UUID.randomUUID().toString();
        // Emptied so that a non-empty list afterwards proves this login cached the offers.
        TouchSdk.offerList.clear();
        TouchUser user = login(activity);
        assertEquals(user, TouchSdk.getCurrentUser());
        assertFalse(TouchSdk.offerList.isEmpty());
        // The analytics calls show up in the Robolectric log under these tags; a first login is
        // expected to log both login and sign_up.
        assertEquals("[event login {}, event sign_up {}]", logged("FirebaseAnalytics", "event"));
        assertEquals("[app 100000000000001 event login {}, app 100000000000001 event fb_mobile_complete_registration {}]",
                logged("AppEventsLogger", "app"));
        // A second login while already logged in must throw a RuntimeException; the first argument
        // is only the assertion's failure text.
        assertThrows("Already loggedIn", RuntimeException.class, () -> TouchSdk.login(activity, IGNORE));

        TouchSdk.logout(activity);
        assertNull(TouchSdk.getCurrentUser());
        // After a plain logout the same device logs back in as the same user.
        assertEquals(user.getUid(), login(activity).getUid());
        // That second login adds a login event but no new sign_up.
        assertEquals("[event login {}, event sign_up {}, event login {}]", logged("FirebaseAnalytics", "event"));
    }

    @Test
    public void loginFetchesThePurchaseCountOfTheUser() throws Exception {
        if (TouchSdk.isLoggedIn) TouchSdk.logout(activity);
        login(activity);
        int before = TouchSdk.userPurchaseCount;
        // A fresh random orderId so this purchase differs from any sent in earlier tests.
        JSONObject payload = new JSONObject().put("productId", "coins_100").put("orderId", UUID.randomUUID().toString());
        // Sent straight through the API, not the billing service, to add one purchase to this user
        // on the backend.
        assertTrue(request("purchase_complete", new JSONObject().put("billing_payload", payload.toString())
                .put("billing_signature", "s")).getBoolean("result"));
        // The count is only fetched at login, so the test logs out and back in to see the new
        // value.
        TouchSdk.logout(activity);
        login(activity);
        assertEquals(before + 1, TouchSdk.userPurchaseCount);
    }

    @Test
    public void failedLoginShowsConnectionErrorWhoseConfirmTriesAgain() throws Exception {
        if (TouchSdk.isLoggedIn) TouchSdk.logout(activity);
        final TouchUser[] user = new TouchUser[1];
        // Points the SDK at port 1 on the loopback address, where the test expects the connection
        // to fail; the old URL is kept to put back later.
        String url = setApiUrl("http://127.0.0.1:1/");
        TouchSdk.login(activity, new LoginCallback() {
            public void onLogin(TouchUser touchUser) {
                user[0] = touchUser;
            }
        });
        // The failure must show an alert dialog, not call the login callback.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_message_connection_error), shadowOf(dialog).getMessage());
        // The dialog must not be cancelable, so only its button ends it, and the user stays logged
        // out.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(TouchSdk.isLoggedIn);

        setApiUrl(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Same wait as the login helper: the user, the user config and the offer caching must all
        // be done.
        waitFor(() -> user[0] != null && TouchSdk.isUserConfigFetch && !TouchSdk.isCachingOfferList);
        assertEquals(user[0], TouchSdk.getCurrentUser());
    }

    @Test
    public void setUserAndLogoutSwitchesToTheUserHandedIn() throws Exception {
        // Created first, because otherDeviceUser ends logged out, which would drop the login
        // below.
        TouchUser other = otherDeviceUser();
        TouchUser me = login(activity);
        // Logs out and keeps other for the next login, which must then return other's uid.
        TouchSdk.setUserAndLogout(activity, other);
        assertNull(TouchSdk.getCurrentUser());
        assertEquals(other.getUid(), login(activity).getUid());
        // logout(activity, user) hands null on: back to the device's own user
        TouchSdk.logout(activity, other);
        assertEquals(me.getUid(), login(activity).getUid());
    }

    @Test
    public void networkUsersBindToOneUserAndUnbind() throws Exception {
        // Random network IDs so the backend holds no binding for them from earlier tests.
        GoogleGameUser google = new GoogleGameUser(UUID.randomUUID().toString(), "Gina", "http://a/g.png", "code");
        FacebookUser facebook = new FacebookUser(UUID.randomUUID().toString(), "Fay", "http://a/f.png", "token");
        TouchUser other = otherDeviceUser();
        TouchUser me = login(activity);
        // Both network users bind to the logged-in user, which the fetches below confirm by uid.
        assertTrue(bind(google));
        assertTrue(bind(facebook));
        assertEquals(me.getUid(), boundUid(google));
        assertEquals(me.getUid(), boundUid(facebook));

        TouchSdk.setUserAndLogout(activity, other);
        login(activity);
        // Logged in as other: binding a Google user already bound to me fails, and unbinding
        // Google fails because other has none bound.
        assertFalse(bind(google));
        assertFalse(unbind("google"));

        TouchSdk.setUserAndLogout(activity, me);
        login(activity);
        // Back as me, unbinding Google works; it removes only that binding and leaves the Facebook
        // one on me.
        assertTrue(unbind("google"));
        assertNull(boundUid(google));
        assertEquals(me.getUid(), boundUid(facebook));
    }

    @Test
    public void fetchUserByNetworkUserTellsUnboundAndUnreachableApart() throws Exception {
        // Logs in only if an earlier test left the SDK logged out.
        if (!TouchSdk.isLoggedIn) login(activity);
        GoogleGameUser google = new GoogleGameUser(UUID.randomUUID().toString(), "Gus", "http://a/g.png", "code");
        // A reachable backend with no binding answers success true and no user.
        Object[] unbound = fetch(google);
        assertEquals(true, unbound[0]);
        assertNull(unbound[1]);

        String url = setApiUrl("http://127.0.0.1:1/");
        Object[] unreachable = fetch(google);
        // Put back before the asserts, so a failing assert cannot leave the bad URL for later
        // tests; an unreachable backend answers false and no user.
        setApiUrl(url);
        assertEquals(false, unreachable[0]);
        assertNull(unreachable[1]);
    }

    @Test
    public void deviceUserKeepsTheSignInsAcrossLaunchesAndReportsThem() throws Exception {
        // These setters fill the device user's sign-in fields; sync then sends them in a device
        // report.
        TouchSdk.deviceUser.setGoogleID("g-7");
        TouchSdk.deviceUser.setGoogleEmail("gina@example.com");
        TouchSdk.deviceUser.setFacebookName("Fay");
        TouchSdk.deviceUser.setFacebookGender(DeviceUser.Gender.FEMALE);
        // Baseline, since the server keeps reports from earlier tests.
        int reports = deviceReports().size();
        TouchSdk.deviceUser.sync();
        // A new DeviceUser stands for the next launch: load must restore the same fields from
        // storage, so its report must match the first one.
        DeviceUser nextLaunch = new DeviceUser();
        nextLaunch.load();
        nextLaunch.sync();
        waitFor(() -> deviceReports().size() == reports + 2);
        JSONObject first = deviceReports().get(reports);
        assertEquals("gina@example.com", first.getString("google_email"));
        assertEquals("g-7", first.getString("google_id"));
        assertEquals("Fay", first.getString("facebook_name"));
        assertEquals("FEMALE", first.getString("facebook_gender"));
        // Compared as strings because JSONObject does not compare its content in equals.
        assertEquals(first.toString(), deviceReports().get(reports + 1).toString());
    }

    /** The device reports that carry what the sign-ins learned. */
    private static List<JSONObject> deviceReports() {
        List<JSONObject> reports = new ArrayList<JSONObject>();
        for (JSONObject report : server.received("device_report")) {
            // Keeps only reports that carry google_id, the ones these sign-in fields produce.
            if (report.has("google_id")) reports.add(report);
        }
        return reports;
    }

    /** Logs in and waits for the offer list and user config that login fetches. */
    /** The user of another device, left logged out with no user kept for the next login. */
    private TouchUser otherDeviceUser() throws Exception {
        // Logs out with null so the new device below does not log in as a kept user.
        if (TouchSdk.isLoggedIn) TouchSdk.setUserAndLogout(activity, null);
        String device = TouchSdk.deviceId;
        // The random deviceId makes the backend create a new user; the real ID is restored so
        // later logins return to the device's own user.
        TouchSdk.deviceId = UUID.randomUUID().toString();
        TouchUser user = login(activity);
        // Ends logged out with nothing kept for the next login, as the callers expect.
        TouchSdk.setUserAndLogout(activity, null);
        TouchSdk.deviceId = device;
        return user;
    }

    private static String logged(String tag, String prefix) {
        // Builds "[a, b]" in the form of List.toString, so the asserts read like lists.
        StringBuilder lines = new StringBuilder("[");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A separator is added only once the builder holds more than the opening bracket, so
            // no comma comes before the first entry.
            if (item.msg.startsWith(prefix)) lines.append(lines.length() > 1 ? ", " : "").append(item.msg);
        }
        return lines.append("]").toString();
    }

    /** Points the SDK's backend setting elsewhere; returns the old address. */
    private static String setApiUrl(String url) throws Exception {
        // Edits the metadata Bundle that the shadow package manager holds for the SDK's package;
        // the tests rely on the SDK reading API_URL from it on each request.
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(TouchSdk.packageName).applicationInfo.metaData;
        String old = metaData.getString("com.valviren.sdk.API_URL");
        metaData.putString("com.valviren.sdk.API_URL", url);
        return old;
    }

    private Boolean bind(NetworkUser user) throws Exception {
        // A Boolean array stays null until the callback runs, so waitFor can tell no answer yet
        // apart from false.
        final Boolean[] result = new Boolean[1];
        TouchSdk.bindNetworkUser(activity, user, new BindNetworkUserCallback() {
            public void onBindNetworkUser(Boolean success) {
                result[0] = success;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private Boolean unbind(String network) throws Exception {
        final Boolean[] result = new Boolean[1];
        TouchSdk.unbindNetworkUser(activity, network, new UnbindNetworkUserCallback() {
            public void onUnbindNetworkUser(Boolean success) {
                result[0] = success;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private String boundUid(NetworkUser user) throws Exception {
        // fetch returns {success, user}; an unbound network user gives a null uid.
        TouchUser bound = (TouchUser) fetch(user)[1];
        return bound == null ? null : bound.getUid();
    }

    private Object[] fetch(NetworkUser user) throws Exception {
        final Object[][] result = new Object[1][];
        TouchSdk.fetchUserByNetworkUser(activity, user, new FetchUserByGoogleGameUserCallback() {
            public void onFetchUserByGoogleGameUser(Boolean success, TouchUser touchUser) {
                result[0] = new Object[]{success, touchUser};
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }
}
