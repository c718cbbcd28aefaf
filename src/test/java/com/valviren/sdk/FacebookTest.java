/*
 * Tests Facebook login and analytics events through TouchSdk. answerLogin logs out, starts a
 * login, checks that the SDK opened FacebookActivity for a result, and feeds the chosen result
 * code and intent back through TouchSdk.onActivityResult. Each login callback answer lands in the
 * shared answers list in order. logs joins the messages Robolectric captured for one tag, and the
 * event tests match that text against the lines expected from the Facebook and Firebase loggers
 * and from Google Analytics. Tests that need a fresh login first clear any session TouchSdk may
 * still hold.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook sign-in, and the events that go to Facebook's and Firebase's loggers and Google Analytics. */
public class FacebookTest extends SdkTestBase {
    /**
     * Each onLogin result is appended in order, so the first answer is read at index 0 and a
     * repeated login at index 1; a cancelled login adds null.
     */
    final List<FacebookUser> answers = new ArrayList<>();

    void loginFacebook() {
        TouchSdk.loginFacebook(activity, new FacebookLoginCallback() {
            @Override
            public void onLogin(FacebookUser user) {
                answers.add(user);
            }
        });
    }

    /** Starts a login, checks its screen opened, and hands its result back as the host does. */
    void answerLogin(int resultCode, Intent result) {
        // Logging out first makes the SDK open the login screen instead of answering from an
        // existing session, which the asserts below require.
        TouchSdk.logoutFacebook(activity);
        loginFacebook();
        // The started entry also carries the request code, which must be echoed back so the SDK
        // matches the result to its own login.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // No answer may exist yet: the callback is expected to fire only once the result is
        // delivered.
        assertTrue(answers.isEmpty());
        TouchSdk.onActivityResult(activity, started.requestCode, resultCode, result);
    }

    static String logs(String tag) {
        // Messages are joined with newlines, so a single entry can match a whole-string regex and
        // a tag with no entries gives "".
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void loginAnswersTheUserAndTheMeRequestFillsTheDeviceUser() throws Exception {
        answerLogin(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, "f1")
                .putExtra(FacebookActivity.EXTRA_USER_NAME, "Fay").putExtra(FacebookActivity.EXTRA_TOKEN, "tok-f1")
                .putExtra(FacebookActivity.EXTRA_EMAIL, "fay@example.com").putExtra(FacebookActivity.EXTRA_GENDER, "female"));
        FacebookUser user = answers.get(0);
        assertEquals(Arrays.asList("facebook", "f1", "Fay", "tok-f1"),
                Arrays.asList(user.getNetwork(), user.getId(), user.getName(), user.getToken()));
        assertTrue(user.getAvatarUrl().contains("/f1/picture"));
        // The device report arrives asynchronously and several may be recorded, so the test polls
        // for one carrying this Facebook id and then picks that one out rather than the latest.
        waitFor(() -> server.received("device_report").stream().anyMatch(d -> "f1".equals(d.optString("facebook_id"))));
        JSONObject report = server.received("device_report").stream().filter(d -> "f1".equals(d.optString("facebook_id"))).findFirst().get();
        assertEquals("Fay", report.getString("facebook_name"));
        assertEquals("fay@example.com", report.getString("facebook_email"));
        // The gender sent as "female" is expected upper-cased in the report.
        assertEquals("FEMALE", report.getString("facebook_gender"));

        // With the session from the first login still held, a second login opens no screen and
        // answers at once with the same token.
        loginFacebook();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("tok-f1", answers.get(1).getToken());
    }

    @Test
    public void cancelledLoginAnswersNull() {
        answerLogin(Activity.RESULT_CANCELED, null);
        // A cancelled login with no result intent yields exactly one null answer.
        assertEquals(Arrays.asList((FacebookUser) null), answers);
    }

    /** Two unmapped params ahead of the mapped one, in the Bundle's own (hash) order. */
    static Bundle params() {
        Bundle params = new Bundle();
        params.putString("MODE", "hard");
        params.putString("TIME", "90");
        // Only LEVEL is expected to survive the mapping; the pattern \w+=5 accepts whatever name
        // it is mapped to.
        params.putInt("LEVEL", 5);
        return params;
    }

    @Test
    public void eventsReachBothLoggersWithTheMappedNamesAndMappedParamsOnly() {
        ShadowLog.clear();
        EventController.logEvent(EventController.EventName.SIGN_UP, params());
        // The log text is the failure message, so a mismatch prints what was actually logged.
        // SIGN_UP must appear under its Facebook and Firebase names with MODE and TIME dropped.
        assertTrue(logs("AppEventsLogger"), logs("AppEventsLogger").matches("app 100000000000001 event fb_mobile_complete_registration \\{\\w+=5\\}"));
        assertTrue(logs("FirebaseAnalytics"), logs("FirebaseAnalytics").matches("event sign_up \\{\\w+=5\\}"));
        ShadowLog.clear();
        // Calling FirebaseController directly must produce the same Firebase line as going through
        // EventController.
        FirebaseController.logEvent(EventController.EventName.SIGN_UP, params());
        assertTrue(logs("FirebaseAnalytics"), logs("FirebaseAnalytics").matches("event sign_up \\{\\w+=5\\}"));

        ShadowLog.clear();
        Bundle purchase = new Bundle();
        purchase.putDouble("PRICE", 4.99);
        // A PURCHASE carrying PRICE 4.99 becomes a Facebook purchase of 4.99 HKD, while the
        // Firebase log stays empty, so the joined text is "".
        EventController.logEvent(EventController.EventName.PURCHASE, purchase);
        assertEquals("app 100000000000001 purchase 4.99 HKD", logs("AppEventsLogger"));
        assertEquals("", logs("FirebaseAnalytics"));
    }

    @Test
    public void loginLogsTheEventAndSetsTheAnalyticsUid() throws Exception {
        // Logout runs only when a session exists, so the login below always goes through the full
        // path that logs the event.
        if (TouchSdk.isLoggedIn) {
            TouchSdk.logout(activity);
        }
        ShadowLog.clear();
        String uid = login(activity).getUid();
        // "{}" shows the login event is logged with no params.
        assertTrue(logs("AppEventsLogger").contains("event login {}"));
        assertTrue(logs("FirebaseAnalytics").contains("event login {}"));
        // A start followed by a stop is expected to send one screen hit carrying the activity
        // class as cd and the uid returned by login.
        TouchSdk.onActivityStart(activity);
        TouchSdk.onActivityStop(activity);
        String hits = logs("GoogleAnalytics");
        assertTrue(hits, hits.matches("hit \\{.*&cd=android.app.Activity.*&tid=UA-00000000-1, &uid=" + uid + "\\}"));
    }
}
