/*
 * Drives the contribution screens through the SDK against the test backend: opening the screen,
 * showing the player's standing and the day's countdown, signing in once a day, passing ranks to
 * the leaderboard, explaining the prize tiers, and ignoring a reply that arrives after the screen
 * is destroyed. Each dialog is checked by waiting until a new, non-progress dialog replaces the
 * one seen before the click.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContributionTest extends SdkTestBase {
    /**
     * Reads a TextView's current text from the given screen by view id.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Waits for a dialog other than the one seen before the action, skipping progress dialogs that
     * show while a request is in flight, and returns its message.
     */
    private static String alertAfter(AlertDialog before) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the screen through TouchSdk and waits for the server's answer. */
    private Activity openContribution() throws Exception {
        // Logs in only when an earlier test has not already done so.
        if (!TouchSdk.isLoggedIn) login(activity);
        // The method is called by its spelling in TouchSdk; it returns true and starts the
        // contribution screen instead of showing it in place.
        assertTrue(TouchSdk.showContribtuion(activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferWallContributionActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent that the SDK started, so it gets the same extras as
        // on a device.
        Activity screen = Robolectric.buildActivity(OfferWallContributionActivity.class, intent).setup().get();
        // The sign button becomes visible only once the server's reply has been applied, so this
        // wait marks the end of loading.
        waitFor(() -> screen.findViewById(R.id.OfferWallContributionSignButton).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void showsStandingSignsOnceADayAndHandsTheRanksToTheLeaderboard() throws Exception {
        Activity screen = openContribution();
        String uid = TouchSdk.getCurrentUser().getUid();
        // Before any sign-in the player has 0 points and no rank, which the screen shows as --.
        assertEquals("Today: 0 points, rank --", text(screen, R.id.OfferWallContributionMyInfoToday));
        assertEquals("Yesterday: 0 points, rank --", text(screen, R.id.OfferWallContributionMyInfoYesterday));
        assertEquals("Sign-in reward: 50 coins", text(screen, R.id.OfferWallContributionPrizeText));
        // The hour and minute parts are optional, so "Day ends in 42 s" and "Day ends in 2 h 5 min
        // 3 s" both match.
        Matcher time = Pattern.compile("Day ends in (?:(\\d+) h )?(?:(\\d+) min )?(\\d+) s")
                .matcher(text(screen, R.id.OfferWallContributionMyInfoTimeLeft));
        assertTrue(time.matches());
        // Converts the shown time to seconds: 2 h 5 min 3 s gives 7200 + 300 + 3 = 7503.
        int shown = (time.group(1) == null ? 0 : 3600 * Integer.parseInt(time.group(1)))
                + (time.group(2) == null ? 0 : 60 * Integer.parseInt(time.group(2))) + Integer.parseInt(time.group(3));
        // The day ends at UTC midnight: epoch seconds modulo 86400 is the time already passed in
        // the UTC day, so at 01:00 UTC the expected value is 86400 − 3600 = 82800, allowing 5
        // seconds of drift.
        assertEquals(86400 - System.currentTimeMillis() / 1000 % 86400, shown, 5);

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.OfferWallContributionSignButton).performClick();
        assertEquals("Signed in! You got 50 coins and 10 contribution points.", alertAfter(before));
        // The 50 coins from the sign-in reach the game's listener as well as the dialog.
        assertTrue(heard.contains(50));
        // Closing the reward dialog reloads the screen, which is why the new points and rank 1 are
        // only awaited after this click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(screen, R.id.OfferWallContributionMyInfoToday).equals("Today: 10 points, rank 1"));
        assertEquals("Signed today", text(screen, R.id.OfferWallContributionSignButton));

        before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.OfferWallContributionSignButton).performClick();
        assertEquals("You have already signed in today. Come back tomorrow!", alertAfter(before));
        // The second click is refused without another redeem request, so the server still holds
        // just one.
        assertEquals(1, server.received("contribution_redeem").size());

        screen.findViewById(R.id.OfferWallContributionMyInfoLeaderboardButton).performClick();
        // The leaderboard button starts the leaderboard screen with an intent that carries the
        // ranks, and that intent is built into the screen directly.
        Intent board = shadowOf(screen).getNextStartedActivity();
        Activity leaderboard = Robolectric.buildActivity(OfferWallContributionLeaderboardActivity.class, board).setup().get();
        ListView list = (ListView) leaderboard.findViewById(R.id.OfferWallContributionLeaderboardList);
        // Two users are listed, and the signed-in player is the one at position 1, ranked first
        // with the 10 points earned today.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.OfferWallContributionLeaderboardItemRank)).getText().toString());
        assertEquals("Player " + uid, ((TextView) row.findViewById(R.id.OfferWallContributionLeaderboardItemName)).getText().toString());
        assertEquals("10", ((TextView) row.findViewById(R.id.OfferWallContributionLeaderboardItemContribution)).getText().toString());
    }

    @Test
    public void replyAfterTheScreenIsDestroyedStartsNoCountdown() throws Exception {
        if (!TouchSdk.isLoggedIn) login(activity);
        // The request count is noted first, so the wait below sees this screen's own request
        // rather than one from an earlier test.
        int asked = server.received("contribution_info").size();
        // The screen is built without an intent and destroyed at once, so the server's reply has
        // to arrive for a screen that is already gone.
        ActivityController<OfferWallContributionActivity> screen = Robolectric.buildActivity(OfferWallContributionActivity.class).create().start().resume();
        screen.destroy();
        waitFor(() -> server.received("contribution_info").size() > asked);
        // The 300 ms pause lets the reply arrive, and idling the main looper runs whatever it
        // posted before the day's worth of time is advanced.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // a day on, no countdown ends and loads into the destroyed screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void explainIconShowsTheBonusTiersOfThePrizeRatio() throws Exception {
        Activity screen = openContribution();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the explain icon opens a dialog that lists each rank tier with its reward.
        screen.findViewById(R.id.OfferWallContributionPrizeExplainIcon).performClick();
        // prize_ratio 0.01: each tier is its share of the pool divided by the ratio.
        assertEquals("The sign-in reward depends on yesterday's contribution rank:\nNo. 1: 100 coins\n"
                + "No. 2–10: 50 coins\nNo. 11–50: 10 coins\nNo. 51–100: 5 coins\nEveryone else: 1 coins",
                alertAfter(before));
    }
}
