/*
 * Tests Google Play Games through TouchSdk. An interactive login starts GoogleLoginActivity, which
 * opens the Google sign-in screen for a result. signIn builds that activity, delivers the chosen
 * result to it, clears the host's queue of started activities and returns it, while each login
 * callback answer is appended to answers. After a successful sign-in, a second login answers
 * without a screen, and achievements, scores and the friend list work. A failed sign-in shows a
 * dialog and answers null only once its button is pressed. assertShows idles the main looper and
 * checks that the GamesActivity the SDK opened lists exactly one line.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.google.android.gms.games.GamesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleGameTest extends SdkTestBase {
    final List<GoogleGameUser> answers = new ArrayList<>();

    void loginGoogleGame() {
        TouchSdk.loginGoogleGame(activity, new GoogleGameLoginCallback() {
            @Override
            public void onLogin(GoogleGameUser user) {
                answers.add(user);
            }
        });
    }

    /** Starts an interactive login and answers its sign-in screen; returns the GoogleLoginActivity. */
    Activity signIn(int resultCode, Intent result) {
        loginGoogleGame();
        // The host starts GoogleLoginActivity normally, not for a result; only the login screen
        // itself waits for one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleLoginActivity.class.getName(), started.getComponent().getClassName());
        // The login activity must be built and set up before it starts the sign-in screen.
        Activity loginActivity = Robolectric.buildActivity(GoogleLoginActivity.class, started).setup().get();
        ShadowActivity.IntentForResult signInScreen = shadowOf(loginActivity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), signInScreen.intent.getComponent().getClassName());
        // Hands the chosen result to the login activity as if the sign-in screen had returned it.
        shadowOf(loginActivity).receiveResult(signInScreen.intent, resultCode, result);
        // Clearing the host's queue means later asserts see only activities started after this
        // point.
        shadowOf(activity).clearNextStartedActivities();
        return loginActivity;
    }

    Activity signInAs(String id) throws Exception {
        Activity loginActivity = signIn(Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInActivity.EXTRA_ID, id)
                .putExtra(GoogleSignInActivity.EXTRA_DISPLAY_NAME, "Player " + id)
                .putExtra(GoogleSignInActivity.EXTRA_EMAIL, id + "@example.com")
                .putExtra(GoogleSignInActivity.EXTRA_SERVER_AUTH_CODE, "code-" + id));
        // The answer comes asynchronously and exactly one is expected, so the caller must start
        // with answers empty.
        waitFor(() -> answers.size() == 1);
        return loginActivity;
    }

    void assertShows(String line) {
        // The screen is started from a posted task, so the main looper is drained before looking
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GamesActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(Arrays.asList(line), shown.getStringArrayListExtra(GamesActivity.EXTRA_LINES));
    }

    @Test
    public void loginAnswersThePlayerAndStoresItThenLogsInSilently() throws Exception {
        Activity loginActivity = signInAs("g1");
        GoogleGameUser user = answers.get(0);
        assertEquals("g1", user.getId());
        assertEquals("Player g1", user.getName());
        // The user's token is the server auth code from sign-in.
        assertEquals("code-g1", user.getToken());
        assertEquals("google", user.getNetwork());
        // The login activity finishes itself once sign-in succeeds.
        assertTrue(loginActivity.isFinishing());
        assertTrue(TouchSdk.isGoogleGameSignedIn(activity));
        waitFor(() -> server.received("device_report").stream().anyMatch(d -> "g1".equals(d.optString("google_id"))));
        JSONObject report = server.received("device_report").stream().filter(d -> "g1".equals(d.optString("google_id"))).findFirst().get();
        assertEquals("Player g1", report.getString("google_name"));
        assertEquals("g1@example.com", report.getString("google_email"));

        // The stored player makes this second login silent: no activity is started and the same
        // token is answered.
        loginGoogleGame();
        waitFor(() -> answers.size() == 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("code-g1", answers.get(1).getToken());
    }

    @Test
    public void failedSignInShowsTheStatusMessageThenAnswersNull() throws Exception {
        Intent withMessage = new Intent().putExtra(GoogleSignInActivity.EXTRA_STATUS_CODE, 7)
                .putExtra(GoogleSignInActivity.EXTRA_STATUS_MESSAGE, "Network error");
        // Two attempts: a result intent with a status message, which is shown as given, and no
        // result intent, where the localized unknown-error text is expected.
        for (Object[] attempt : new Object[][]{{withMessage, "Network error"},
                {null, Language.show(R.string.google_game_unknown_error)}}) {
            // Cleared so each attempt checks its own single null answer.
            answers.clear();
            Activity loginActivity = signIn(Activity.RESULT_CANCELED, (Intent) attempt[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(attempt[1], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Nothing is answered while the dialog is still open.
            assertTrue(answers.isEmpty());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // The button's handling is posted, so the looper is drained before checking the
            // answer.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList((GoogleGameUser) null), answers);
            assertTrue(loginActivity.isFinishing());
            assertFalse(TouchSdk.isGoogleGameSignedIn(activity));
        }
    }

    @Test
    public void achievementsScoresAndFriendsNeedTheSignIn() throws Exception {
        signInAs("g2");
        TouchSdk.unlockGoogleGameAchievement(activity, "first_win");
        // The score 12.9 is expected to be shown as "high_score: 12", with the fraction dropped.
        TouchSdk.submitScoreToGoogleGame(activity, "high_score", 12.9);
        TouchSdk.showGoogleGameAchievement(activity);
        assertShows("first_win");
        TouchSdk.showGoogleGameLeaderboard(activity);
        assertShows("high_score: 12");
        final List<Object> friends = new ArrayList<>();
        GetFriendListCallback callback = new GetFriendListCallback() {
            @Override
            public void onGetFriendList(ArrayList<GoogleGameFriend> list) {
                friends.add(list);
            }
        };
        TouchSdk.getGoogleGameFriendList(activity, callback);
        // Read right after the call, so the callback must run before getGoogleGameFriendList
        // returns; while signed in it gets an empty list.
        assertEquals(new ArrayList<GoogleGameFriend>(), friends.get(0));

        TouchSdk.logoutGoogleGame(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TouchSdk.isGoogleGameSignedIn(activity));
        TouchSdk.getGoogleGameFriendList(activity, callback);
        // After logout the friend list callback gets null.
        assertNull(friends.get(1));
        TouchSdk.showGoogleGameAchievement(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // After logout the achievements screen is not opened.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
