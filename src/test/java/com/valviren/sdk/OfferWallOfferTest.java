/*
 * Runs each single-offer screen through its whole flow against the test server. The download offer
 * goes from accept through install to redeem, and the rate offer goes to the store and back. The
 * code redeem screen is tried with valid, repeated, empty, unknown and used-up codes. Every test
 * starts logged in with an empty heard list, so heard holds only the prizes that test credits.
 * alert waits for a showing alert with an exact message, and confirm also presses its positive
 * button and idles the main looper. Pausing and then resuming the activity controller stands in
 * for coming back from another app.
 */
package com.valviren.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfferWallOfferTest extends SdkTestBase {

    @Before
    public void loggedIn() throws Exception {
        if (!TouchSdk.isLoggedIn) login(activity);
        heard.clear();
    }

    /** Waits for the alert with that message and returns it. */
    private static AlertDialog alert(final String message) throws Exception {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Matching on the exact text means an older alert or a loading dialog on top does not
            // end the wait. String.valueOf turns a null message into the text "null" instead of
            // throwing.
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm(String message) throws Exception {
        alert(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitShown(final View view) throws Exception {
        waitFor(() -> view.getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadOfferAcceptInstallRedeemCreditsThePrize() throws Exception {
        ActivityController<OfferWallDownloadOfferActivity> controller = Robolectric.buildActivity(
                OfferWallDownloadOfferActivity.class, new Intent().putExtra("wall_id", 1)).setup();
        OfferWallDownloadOfferActivity screen = controller.get();
        waitForImage((ImageView) screen.findViewById(R.id.OfferWallDownloadOfferImage), 0xff1e88e5);
        View redeem = screen.findViewById(R.id.OfferWallDownloadOfferRedeemButton);
        waitShown(screen.findViewById(R.id.OfferWallDownloadOfferAcceptButton));
        screen.findViewById(R.id.OfferWallDownloadOfferAcceptButton).performClick();
        // Accepting asks for confirmation first, and only then does the screen open the store page
        // for the package.
        confirm("Install Puzzle Garden within one hour, then come back to redeem.");
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("market://details?id=com.example.puzzlegarden"));

        // Coming back from the store switches the screen to its accepted state, with a countdown
        // and a download button.
        controller.pause().resume();
        final TextView timeLeft = screen.findViewById(R.id.OfferWallDownloadOfferActionTimeLeft);
        waitShown(screen.findViewById(R.id.OfferWallDownloadOfferDownloadButton));
        String before = timeLeft.getText().toString();
        // Advancing the main looper clock by 3 s must change the countdown text. The pattern
        // requires it to still be within the first hour, at 59 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(before, timeLeft.getText().toString());
        assertTrue(timeLeft.getText().toString().matches("Time left: 59 min \\d+ s"));

        // Redeem before the app is installed only loads the offer again.
        final int loads = server.received("offerwall_download_get").size();
        redeem.performClick();
        waitFor(() -> server.received("offerwall_download_get").size() == loads + 1);
        // No redeem request was sent while the app was not installed.
        assertTrue(server.received("offerwall_download_redeem").isEmpty());

        // With the package and a launcher activity in place, resuming shows redeem again.
        // Redeeming then credits the prize and launches the installed app.
        install("com.example.puzzlegarden");
        controller.pause().resume();
        waitShown(redeem);
        redeem.performClick();
        alert("Offer complete! You got 300 coins.");
        assertTrue(heard.contains(300));
        assertEquals("com.example.puzzlegarden", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Fakes an install: the package plus a MAIN/LAUNCHER activity, which a launch intent for the
     * package needs in order to resolve.
     */
    private void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void rateOfferAcceptRateRedeemCreditsThePrize() throws Exception {
        ActivityController<OfferWallRateOfferActivity> controller =
                Robolectric.buildActivity(OfferWallRateOfferActivity.class).setup();
        OfferWallRateOfferActivity screen = controller.get();
        waitForImage((ImageView) screen.findViewById(R.id.OfferWallRateOfferImage), 0xfffdd835);
        waitShown(screen.findViewById(R.id.OfferWallRateOfferAcceptButton));
        screen.findViewById(R.id.OfferWallRateOfferAcceptButton).performClick();
        // Accepting shows two alerts in turn, and the store page opens only after the second is
        // confirmed.
        confirm("Offer accepted! Rate the game in the store, then come back to claim your reward.");
        confirm("You will now go to the store. Rate the game, then come back here to claim your reward.");
        assertEquals("market://details?id=com.example.demogame", shadowOf(screen).getNextStartedActivity().getDataString());

        controller.pause().resume();
        View redeem = screen.findViewById(R.id.OfferWallRateOfferRedeemButton);
        waitShown(redeem);
        redeem.performClick();
        // The screen comes back while the redeem is pending: its reload leaves no progress dialog.
        controller.pause().resume();
        alert("Thanks for rating! You got 100 coins.");
        // The rating prize must be the first one recorded in this test.
        assertEquals(100, heard.get(0));
        // The wait ends only when no progress dialog is still showing after the reload that came
        // during the pending redeem.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private OfferWallCodeRedeemOfferActivity openCodeRedeem() throws Exception {
        OfferWallCodeRedeemOfferActivity screen = Robolectric.buildActivity(OfferWallCodeRedeemOfferActivity.class).setup().get();
        // The offer layout becomes visible once the screen's data has loaded.
        waitShown(screen.findViewById(R.id.OfferWallCodeRedeemOfferLayout));
        return screen;
    }

    /**
     * Types the code and presses redeem without waiting, so callers wait for the result alert
     * themselves.
     */
    private static void redeem(OfferWallCodeRedeemOfferActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.OfferWallCodeRedeemOfferRedeemCodeEditText)).setText(code);
        screen.findViewById(R.id.OfferWallCodeRedeemOfferRedeemButton).performClick();
    }

    @Test
    public void codeRedeemCreditsACodeOnceAndUppercasesIt() throws Exception {
        OfferWallCodeRedeemOfferActivity screen = openCodeRedeem();
        waitForImage((ImageView) screen.findViewById(R.id.OfferWallCodeRedeemOfferImage), 0xff8e24aa);
        EditText field = screen.findViewById(R.id.OfferWallCodeRedeemOfferRedeemCodeEditText);
        redeem(screen, "welcome100");
        confirm("Code redeemed! You got 100 coins.");
        List<JSONObject> sent = server.received("offerwall_code_redeem_redeem");
        // The code was typed in lowercase but is sent uppercased.
        assertEquals("WELCOME100", sent.get(sent.size() - 1).getString("code"));
        assertEquals(100, heard.get(0));
        // A successful redeem clears the input field.
        assertEquals("", field.getText().toString());

        // The same code again is refused and credits nothing more.
        redeem(screen, "WELCOME100");
        alert("You have already redeemed this code.");
        assertEquals(1, heard.size());
    }

    @Test
    public void codeRedeemRefusesEmptyWrongAndUsedUpCodes() throws Exception {
        OfferWallCodeRedeemOfferActivity screen = openCodeRedeem();
        int sent = server.received("offerwall_code_redeem_redeem").size();
        redeem(screen, "");
        alert("Please enter a code.").dismiss();
        redeem(screen, "NOPE");
        alert("This code does not exist.").dismiss();
        // The empty code was refused without a request, so only NOPE added one.
        assertEquals(sent + 1, server.received("offerwall_code_redeem_redeem").size());

        // Another device's user takes the single use of VIP500.
        String ownDevice = TouchSdk.deviceId;
        // A different device id makes the server see a second user. The finally block restores the
        // first device and logs back in even if this part fails.
        TouchSdk.logout(activity, null);
        TouchSdk.deviceId = "offer-wall-second-device";
        try {
            login(activity);
            redeem(screen, "VIP500");
            confirm("Code redeemed! You got 500 coins.");
        } finally {
            TouchSdk.logout(activity, null);
            TouchSdk.deviceId = ownDevice;
            login(activity);
        }
        redeem(screen, "VIP500");
        alert("This code has been used up.");
        // The single entry in heard is the 500 credited to the second device. The first user's
        // refused attempt adds nothing.
        assertEquals(1, heard.size());
    }
}
