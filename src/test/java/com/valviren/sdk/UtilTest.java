/*
 * Tests Util's helpers and a few TouchSdk calls made before any init. It does not extend
 * SdkTestBase, so no backend runs here and TouchSdk is never initialised; the first two tests
 * check that language, battery, network and billing calls fall back to their defaults. The other
 * tests feed each helper boundary input such as negatives, short strings and null, and set up
 * phone and package state through Robolectric's shadows.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Util's helpers, and TouchSdk's language, device-state and billing calls before init (no init here). */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly built activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void beforeInitLanguageAndDeviceStateKeepDefaults() {
        // Before init setLang refuses, and lang keeps its default "zh".
        assertFalse(TouchSdk.setLang(activity, "en"));
        assertEquals("zh", TouchSdk.lang);
        Configuration game = new Configuration();
        // The game's Configuration must come back as the same object, not as a copy with a changed
        // locale.
        assertSame(game, TouchSdk.getNewConfiguration(activity, game));
        TouchSdk.batteryLevel = 80; // received, but the SDK is not available yet
        assertEquals(0, TouchSdk.getBatteryLevel(activity));
        // Before init the network type is UNKNOWN.
        assertEquals(NetworkSignal.TYPE.UNKNOWN, TouchSdk.getNetworkSignal(activity).getType());
    }

    @Test
    public void billingCallsBeforeTheSdkIsReadyAnswerNothing() {
        final List<Object> got = new ArrayList<Object>();
        // Neither call is followed by a wait: both callbacks must run synchronously before the
        // calls return.
        TouchSdk.getItemsDetailWithGoogleBilling(activity, new ArrayList<String>(Arrays.asList("coins_100")), new GetItemsDetailCallback() {
            public void onGetItemsDetail(ArrayList<GoogleBillingItem> items) {
                got.add(items);
            }
        });
        TouchSdk.purchaseWithGoogleBilling(activity, "coins_100", "", new PurchaseCallback() {
            public void onPurchase(Boolean result, String orderId, String productId) {
                got.addAll(Arrays.asList(result, orderId, productId));
            }
        });
        // The items callback gets null first, then the purchase callback gets false with no order
        // ID and no product ID.
        assertEquals(Arrays.asList(null, false, null, null), got);
    }

    @Test
    public void coinAbbreviationTruncatesThenRounds() {
        // Values under 1000 stay whole; -5000 is left unabbreviated, so only positive thousands
        // get a K.
        assertEquals("999", Util.coinAbbreviation(999));
        assertEquals("-5000", Util.coinAbbreviation(-5000));
        assertEquals("1K", Util.coinAbbreviation(1000));
        // 1234 gives 1.2K, and 1999 gives 2K, not 1.9K: the last step rounds, and a zero decimal
        // is dropped, as 1000 giving 1K shows.
        assertEquals("1.2K", Util.coinAbbreviation(1234));
        assertEquals("2K", Util.coinAbbreviation(1999));
        assertEquals(3.14, Util.truncateTo(3.14159, 2), 0);
        // truncateTo cuts toward zero: -1.239 becomes -1.23, not -1.24.
        assertEquals(-1.23, Util.truncateTo(-1.239, 2), 0);
    }

    @Test
    public void formatNumberGroupsByLocaleAndImplodeJoins() {
        // Fixes the default locale so the grouping separator is a comma; the change holds for the
        // rest of this JVM.
        Locale.setDefault(Locale.US);
        assertEquals("1,234,567", Util.formatNumber(1234567));
        assertEquals("a,b", Util.implode(",", new String[]{"a", "b"}));
        // An empty array joins to an empty string, while a null array gives null.
        assertEquals("", Util.implode(",", new String[0]));
        assertNull(Util.implode(",", null));
    }

    @Test
    public void randomWithRangeIncludesBothEnds() {
        // seen[r - 5] marks each value from 5 to 10. With 1000 draws, missing either end by chance
        // is very unlikely, so the assert checks that both bounds are inclusive.
        boolean[] seen = new boolean[6];
        for (int i = 0; i < 1000; i++) {
            int r = Util.randomWithRange(5, 10);
            assertTrue(r >= 5 && r <= 10);
            seen[r - 5] = true;
        }
        assertTrue(seen[0] && seen[5]);
    }

    @Test
    public void validators() {
        assertTrue(Util.isIMEIValid("490154203237518"));
        // The two 15-digit strings differ only in their last digit, so the validator must check
        // that digit; 14 digits or a letter fail as well.
        assertFalse(Util.isIMEIValid("490154203237517"));
        assertFalse(Util.isIMEIValid("49015420323751"));
        assertFalse(Util.isIMEIValid("49015420323751a"));
        // Upper- and lowercase hex are both accepted; dropping a hyphen fails.
        assertTrue(Util.isUUIDValid("123E4567-e89b-02d3-a456-426614174000"));
        assertFalse(Util.isUUIDValid("123e4567e89b-12d3-a456-426614174000"));
        // Sixteen hex characters in mixed case pass; fifteen fail.
        assertTrue(Util.isAndroidIDValid("9774d56D682e549c"));
        assertFalse(Util.isAndroidIDValid("9774d56d682e549"));
        // Colons and hyphens pass as separators even when mixed; dots fail.
        assertTrue(Util.isMACValid("00:1A-2b:3C:4d:5E"));
        assertFalse(Util.isMACValid("00.1A.2b.3C.4d.5E"));
        // Each validator answers false for null rather than throwing.
        assertFalse(Util.isIMEIValid(null) || Util.isUUIDValid(null) || Util.isAndroidIDValid(null) || Util.isMACValid(null));
    }

    @Test
    public void utmQueryStringKeepsFixedOrderEncoded() {
        // Only utm_ parameters are kept, and x is dropped. campaign comes before medium even
        // though the URI lists medium first, and the space stays encoded as %20.
        assertEquals("utm_campaign=spring%20sale&utm_medium=cpc", Util.getUTMQueryString(
                Uri.parse("app://open?utm_medium=cpc&x=1&utm_campaign=spring%20sale")));
        // A URI with no utm_ parameter, or a null URI, gives an empty string.
        assertEquals("", Util.getUTMQueryString(Uri.parse("app://open?x=1")));
        assertEquals("", Util.getUTMQueryString(null));
    }

    @Test
    public void mccAndMncSplitTheNetworkOperator() {
        TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The first three characters are the MCC and the rest the MNC: "310260" splits into 310
        // and 260.
        shadowOf(tel).setNetworkOperator("310260");
        assertEquals("310", Util.getDeviceMCC(activity));
        assertEquals("260", Util.getDeviceMNC(activity));
        // With only three characters the MNC is empty, and with two even the MCC is empty, rather
        // than a partial value.
        shadowOf(tel).setNetworkOperator("310");
        assertEquals("", Util.getDeviceMNC(activity));
        shadowOf(tel).setNetworkOperator("31");
        assertEquals("", Util.getDeviceMCC(activity));
        assertEquals("", Util.getDeviceMNC(activity));
    }

    @Test
    public void installedAppsAndAvailableIntents() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo game = new PackageInfo();
        game.packageName = "com.other.game";
        pm.installPackage(game);
        assertTrue(Util.isAppInstalled(activity, "com.other.game"));
        assertFalse(Util.isAppInstalled(activity, "com.missing.game"));
        // The package has no launch intent, so openApp must start nothing and must not throw.
        Util.openApp(activity, "com.other.game"); // installed, but without a launcher activity
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent play = new Intent("com.other.game.PLAY");
        // No activity handles this action yet, and a null intent counts as unavailable.
        assertFalse(Util.isIntentAvailable(activity, play));
        assertFalse(Util.isIntentAvailable(activity, null));
        ComponentName screen = new ComponentName("com.other.game", "com.other.game.Play");
        pm.addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(play.getAction());
        // CATEGORY_DEFAULT is added because Android matches implicit activity intents only against
        // filters that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(screen, filter);
        assertTrue(Util.isIntentAvailable(activity, play));
    }
}
