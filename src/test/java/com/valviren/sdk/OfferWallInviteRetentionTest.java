/*
 * Drives the Facebook invite and retention offer screens end to end under Robolectric against the
 * test server. It checks that a completed action is reported, that redeeming credits coins through
 * a confirmation alert, and that a redeemed offer refuses to reopen during its cool-down. The
 * helpers read the latest alert dialog, test view visibility, and confirm an alert by waiting for
 * one that is newer than a given dialog and is not a progress dialog. Both tests log in first only
 * when needed, and check credited prizes through the heard list they share with the base class.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfferWallInviteRetentionTest extends SdkTestBase {
    /**
     * Returns the latest alert's message, or null when no alert has been shown yet.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both give false.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for a new alert and confirms it. */
    private static String confirmNextAlert(AlertDialog before) throws Exception {
        // Comparing against the dialog captured before the action skips the alert already on
        // screen. Excluding ProgressDialog, a subclass of AlertDialog, skips a loading spinner
        // that may become the latest dialog first.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is captured before the positive click closes the dialog.
        String text = message();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the caller's asserts see its
        // effects, such as the screen finishing.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void facebookInviteIsReportedRedeemedThenCoolsDown() throws Exception {
        // Login is skipped when an earlier test in the same process left the SDK logged in.
        if (!TouchSdk.isLoggedIn) login(activity);
        assertTrue(TouchSdk.isFacebookInit);
        Activity screen = Robolectric.buildActivity(OfferWallFacebookInviteFriendOfferActivity.class).setup().get();
        waitFor(() -> shown(screen, R.id.OfferWallFacebookInviteFriendOfferShareButton));
        waitForImage((ImageView) screen.findViewById(R.id.OfferWallFacebookInviteFriendOfferImage), 0xff3b5998);
        // Before any share, only the share button is offered and redeem stays hidden.
        assertFalse(shown(screen, R.id.OfferWallFacebookInviteFriendOfferRedeemButton));
        assertEquals("Share now to earn coins!", ((TextView) screen.findViewById(
                R.id.OfferWallFacebookInviteFriendOfferRewardedShareCD)).getText().toString());

        screen.findViewById(R.id.OfferWallFacebookInviteFriendOfferShareButton).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The first share, while signed out of Facebook, starts the login activity. Feeding it a
        // user id and token makes the screen start the invite activity next.
        Intent login = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra(FacebookActivity.EXTRA_USER_ID, "fb-1").putExtra(FacebookActivity.EXTRA_TOKEN, "fb-token"));
        Intent invite = shadow.getNextStartedActivityForResult().intent;
        assertTrue(invite.getStringExtra(FacebookActivity.EXTRA_APP_LINK_URL).endsWith("/app/demogame"));
        // A cancelled invite reports nothing; the next share, already signed in, invites at once.
        shadow.receiveResult(invite, Activity.RESULT_CANCELED, null);
        waitFor(() -> shown(screen, R.id.OfferWallFacebookInviteFriendOfferShareButton));
        screen.findViewById(R.id.OfferWallFacebookInviteFriendOfferShareButton).performClick();
        invite = shadow.getNextStartedActivityForResult().intent;
        // Nothing has been sent to the server yet, because the only invite so far was cancelled.
        assertEquals(0, server.received("offerwall_facebook_invite_friend_share").size());
        // didComplete set to 1 marks a finished invite. The screen then reports exactly one share
        // and switches to the redeem button.
        shadow.receiveResult(invite, Activity.RESULT_OK, new Intent().putExtra("didComplete", 1));
        waitFor(() -> shown(screen, R.id.OfferWallFacebookInviteFriendOfferRedeemButton));
        assertEquals(1, server.received("offerwall_facebook_invite_friend_share").size());

        screen.findViewById(R.id.OfferWallFacebookInviteFriendOfferRedeemButton).performClick();
        // Passing the current latest dialog means only the redeem result alert that follows is
        // confirmed.
        assertEquals("Thanks for sharing! You got 200 coins.", confirmNextAlert(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(heard.contains(200));
        // Confirming the reward alert finishes the screen.
        assertTrue(screen.isFinishing());

        // Redeemed: the cool-down runs, so the screen has nothing to offer until it is over.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the screen gives the unavailable alert instead of the share button, and
        // confirming it closes the screen.
        Activity again = Robolectric.buildActivity(OfferWallFacebookInviteFriendOfferActivity.class).setup().get();
        assertEquals("This offer is no longer available.", confirmNextAlert(before));
        assertTrue(again.isFinishing());
    }

    @Test
    public void retentionOpensTheAppThenRedeemsOncePerCoolDown() throws Exception {
        if (!TouchSdk.isLoggedIn) login(activity);
        // Registers a fake activity that handles VIEW intents with the game's scheme, so the
        // retention deep link resolves.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName daily = new ComponentName("com.example.puzzlegarden", "com.example.puzzlegarden.Daily");
        packages.addActivityIfNotPresent(daily);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("puzzlegarden");
        packages.addIntentFilterForActivity(daily, filter);

        // retention_id 5 selects the retention offer on the server, and the same intent is reused
        // for each reopen.
        Intent start = new Intent(activity, OfferWallRetentionOfferActivity.class).putExtra("retention_id", 5);
        ActivityController<OfferWallRetentionOfferActivity> controller =
                Robolectric.buildActivity(OfferWallRetentionOfferActivity.class, start).setup();
        Activity screen = controller.get();
        waitFor(() -> shown(screen, R.id.OfferWallRetentionOfferOpenButton));
        waitForImage((ImageView) screen.findViewById(R.id.OfferWallRetentionOfferImage), 0xff43a047);
        screen.findViewById(R.id.OfferWallRetentionOfferOpenButton).performClick();
        // Open sends a VIEW intent carrying the deep link and pinned to the target package.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("puzzlegarden://daily", opened.getDataString());
        assertEquals("com.example.puzzlegarden", opened.getPackage());

        // Pausing and then resuming stands in for coming back from the other app, after which the
        // screen offers redeem.
        controller.pause().resume();
        waitFor(() -> shown(screen, R.id.OfferWallRetentionOfferRedeemButton));
        screen.findViewById(R.id.OfferWallRetentionOfferRedeemButton).performClick();
        assertEquals("You got 50 coins. Come back later for more!", confirmNextAlert(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(heard.contains(50));

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A second open with the same retention id falls inside the cool-down.
        Activity again = Robolectric.buildActivity(OfferWallRetentionOfferActivity.class, start).setup().get();
        assertEquals("This offer is no longer available.", confirmNextAlert(before));
        assertTrue(again.isFinishing());

        // Closed before the reply came: the reply shows nothing.
        Activity closed = Robolectric.buildActivity(OfferWallRetentionOfferActivity.class, start).create().get();
        // The latest alert at this point is the loading dialog shown while the offer request is
        // pending.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        closed.finish();
        // Once the loading dialog closes the reply has been handled. The latest alert is still
        // that same dialog, so no result or error alert was shown for the finished screen.
        waitFor(() -> !loading.isShowing());
        assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
    }
}
