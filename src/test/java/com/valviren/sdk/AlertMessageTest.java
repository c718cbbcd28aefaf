/*
 * Checks which alert the SDK offers next in the lobby and in game, and what confirming each one
 * opens. Setup logs in once, waits until offers have loaded and empties the default preferences;
 * the tests rely on those preferences to record which alerts have already been given.
 */
package com.valviren.sdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AlertMessageTest extends SdkTestBase {
    private SharedPreferences settings;

    @Before
    public void loggedInWithOffersAndNoAlertShownYet() throws Exception {
        if (!TouchSdk.isLoggedIn) login(activity);
        waitFor(() -> !TouchSdk.offerList.isEmpty());
        settings = PreferenceManager.getDefaultSharedPreferences(TouchSdk.applicationContext);
        settings.edit().clear().commit();
    }

    /**
     * Fires the alert's confirm callback and reports where it went: the class name for an explicit
     * intent, or else the intent's data URI, as for a store link.
     */
    private String confirmAndOpen(AlertMessage alert) {
        alert.getOnConfirm().onFinished();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void lobbyGivesEachRuleInItsOrderOnlyOnce() throws Exception {
        // Passing false gets no alert at all, even though none has been shown yet.
        assertNull(TouchSdk.getLobbyAlertMessage(activity, false));

        AlertMessage discount = TouchSdk.getLobbyAlertMessage(activity, true);
        assertEquals("purchaseDiscount", discount.getType());
        assertEquals("Buy", discount.getConfirmText());

        AlertMessage rate = TouchSdk.getLobbyAlertMessage(activity, true);
        assertEquals("rate", rate.getType());
        // The rate alert opens the store's market link for this package and also shows a toast
        // asking for five stars.
        assertEquals("market://details?id=" + activity.getPackageName(), confirmAndOpen(rate));
        assertEquals("Please give us 5 stars. Thank you!", ShadowToast.getTextOfLatestToast());

        AlertMessage newApp = TouchSdk.getLobbyAlertMessage(activity, true);
        assertEquals("newApp", newApp.getType());
        assertEquals("Want some free coins?", newApp.getMessage());
        newApp.getOnConfirm().onFinished();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferWallDownloadOfferActivity.class.getName(), download.getComponent().getClassName());
        // Confirming newApp opens the download offer screen for wall 1 instead of going to the
        // store directly.
        assertEquals(1, download.getIntExtra("wall_id", 0));

        AlertMessage contribution = TouchSdk.getLobbyAlertMessage(activity, true);
        assertEquals("contribution", contribution.getType());
        assertEquals(OfferWallContributionActivity.class.getName(), confirmAndOpen(contribution));

        // After four alerts every rule has fired once, so a fifth call returns nothing.
        assertNull(TouchSdk.getLobbyAlertMessage(activity, true));
    }

    @Test
    public void inGameSkipsStoreAlertsAndInstalledAppsAndWaitsForTheNextSign() throws Exception {
        // In game, the purchase discount and rate alerts are passed over, so newApp is the first
        // alert offered.
        assertEquals("newApp", TouchSdk.getInGameAlertMessage(activity).getType());

        settings.edit().clear().commit();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzlegarden";
        // Once this package is installed, the newApp alert is skipped and contribution is offered
        // instead.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        assertEquals("contribution", TouchSdk.getInGameAlertMessage(activity).getType());

        // A next sign-in time one hour from now leaves nothing to sign for, so the contribution
        // alert is withheld too and no alert remains.
        settings.edit().clear().putInt("nextSignAvailableTime", Util.getCurrentTimeStamp() + 3600).commit();
        assertNull(TouchSdk.getInGameAlertMessage(activity));
    }
}
