/*
 * Tests Google Play billing through TouchSdk by swapping GoogleBillingController.mService between
 * the service the SDK bound at start, which the static bound keeps, and a PaidStore. That original
 * service answers purchases and subscriptions as cancelled. A purchase or subscribe call makes the
 * SDK start a billing activity; answerFromStore builds it, builds the store screen it sent for,
 * and returns that screen's result to it. The callback values then land in a list, and the tests
 * check the server's purchase_complete requests, TouchSdk.userPurchaseCount and the logged
 * analytics. PaidStore's screen records each purchase in a static held list, which getPurchases
 * reports and consumePurchase removes from.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleBillingTest extends SdkTestBase {
    /**
     * Keeps the service the SDK set up, so later tests can put it back after a test replaced
     * mService with a PaidStore or null.
     */
    static IInAppBillingService bound;

    /** A store whose purchase screen takes the money: it holds each purchase until consumed. */
    static class PaidStore extends PlayStoreBillingService {
        /**
         * Static and shared by every PaidStore and PaidScreen, so purchases outlive a single test.
         * Copy-on-write iteration works on a snapshot, so removing inside the for-each loop of
         * consumePurchase does not throw ConcurrentModificationException.
         */
        static final List<String> held = new CopyOnWriteArrayList<String>();
        /**
         * Also forms the purchase token "token-" + orderId, which consumePurchase later matches.
         */
        final String orderId;

        PaidStore(Context context, String orderId) {
            super(context);
            this.orderId = orderId;
        }

        @Override
        protected Intent purchaseScreenIntent(String sku, String type, String developerPayload) {
            try {
                return new Intent(context, PaidScreen.class).putExtra("INAPP_PURCHASE_DATA", new JSONObject()
                        .put("orderId", orderId).put("productId", sku).put("purchaseToken", "token-" + orderId)
                        .put("developerPayload", developerPayload).toString());
            } catch (Exception e) {
                // JSONObject.put declares the checked JSONException, which this override cannot
                // throw, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The base result's other entries are kept and only the data list is replaced by a
            // copy of held, so a purchase paid but not yet consumed shows as owned.
            Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(held));
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String purchase : held) {
                // The token is matched with its surrounding quotes, so "token-GPA.1" does not
                // match inside "token-GPA.100".
                if (purchase.contains("\"" + purchaseToken + "\"")) {
                    held.remove(purchase);
                    return RESULT_OK;
                }
            }
            // A token found nowhere, such as one already consumed, is reported as not owned.
            return RESULT_ITEM_NOT_OWNED;
        }
    }

    public static class PaidScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String purchase = getIntent().getStringExtra("INAPP_PURCHASE_DATA");
            PaidStore.held.add(purchase);
            // Answers with response code 0, the same purchase JSON and a signature string;
            // answerFromStore hands this to the SDK's billing screen.
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "signed"));
            finish();
        }
    }

    @Before
    public void loginAndUnpaidStore() throws Exception {
        // Captured only the first time, before any test has replaced mService.
        if (bound == null) {
            bound = GoogleBillingController.mService;
        }
        // Undoes any PaidStore or null an earlier test left in place.
        GoogleBillingController.mService = bound;
        if (!TouchSdk.isLoggedIn) {
            login(activity);
        }
        // Billing calls wait until the user config has been fetched after login.
        waitFor(() -> TouchSdk.isUserConfigFetch);
    }

    private static Activity start(Intent intent) throws Exception {
        // Builds and sets up whichever activity class the intent names, passing it that intent.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the billing screen the SDK opened and the store's screen it sent for, and hands back the store's answer. */
    private void answerFromStore() throws Exception {
        // The SDK starts its billing screen asynchronously, so the test polls before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity billing = start(shadowOf(activity).getNextStartedActivity());
        // The billing screen launches the store through an IntentSender; that request's code must
        // come back with the store's result.
        int requestCode = shadowOf(billing).getLastIntentSenderRequest().requestCode;
        Activity store = start(shadowOf(billing).getNextStartedActivity());
        // Delivering the store's result code and intent to the billing screen is what leads the
        // SDK to run the callback.
        shadowOf(billing).callOnActivityResult(requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    private List<Object> purchase(String productId) throws Exception {
        final List<Object> got = new ArrayList<Object>();
        TouchSdk.purchaseWithGoogleBilling(activity, productId, "player-1", new PurchaseCallback() {
            public void onPurchase(Boolean result, String orderId, String productId) {
                // Values are appended in callback order, so a cancelled purchase reads [false,
                // null, null].
                got.addAll(Arrays.asList(result, orderId, productId));
            }
        });
        answerFromStore();
        waitFor(() -> !got.isEmpty());
        return got;
    }

    private List<Object> subscribe(String productId) throws Exception {
        final List<Object> got = new ArrayList<Object>();
        TouchSdk.subscribeWithGoogleBilling(activity, productId, "player-1", new SubscribeCallback() {
            public void onSubscribe(Boolean result, Integer seconds, String orderId, String productId) {
                got.addAll(Arrays.asList(result, seconds, orderId, productId));
            }
        });
        answerFromStore();
        waitFor(() -> !got.isEmpty());
        return got;
    }

    /**
     * Returns whatever list the callback received, which is null when no billing service is set.
     */
    private List<GoogleBillingItem> itemsDetail(String... ids) throws Exception {
        final List<Object> got = new ArrayList<Object>();
        TouchSdk.getItemsDetailWithGoogleBilling(activity, new ArrayList<String>(Arrays.asList(ids)), new GetItemsDetailCallback() {
            public void onGetItemsDetail(ArrayList<GoogleBillingItem> items) {
                got.add(items);
            }
        });
        waitFor(() -> !got.isEmpty());
        // The list is stored as Object, so this cast is unchecked.
        return (List<GoogleBillingItem>) got.get(0);
    }

    private List<GoogleBillingSubscriptionItemStatus> status(String... ids) throws Exception {
        final List<Object> got = new ArrayList<Object>();
        TouchSdk.getSubscriptionItemsStatusWithGoogleBilling(activity, new ArrayList<String>(Arrays.asList(ids)),
                new GetSubscriptionItemsStatusCallback() {
                    public void onGetSubscriptionItemsStatus(ArrayList<GoogleBillingSubscriptionItemStatus> infos) {
                        got.add(infos);
                    }
                });
        waitFor(() -> !got.isEmpty());
        return (List<GoogleBillingSubscriptionItemStatus>) got.get(0);
    }

    /**
     * True only when one single log entry for the tag contains every part; parts spread over
     * different entries do not count.
     */
    private static boolean logged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void itemsDetailGivesTheCatalogueProductsAskedFor() throws Exception {
        // The unknown product is left out and the other two keep the order they were asked in.
        List<GoogleBillingItem> items = itemsDetail("coins_100", "no_such_product", "coins_1200");
        assertEquals(2, items.size());
        GoogleBillingItem item = items.get(1);
        // The micros amount 9990000 is the price US$9.99 times 1000000, given as a string.
        assertEquals(Arrays.asList("coins_1200", "inapp", "US$9.99", "9990000", "USD", "1200 coins", "A chest of coins"),
                Arrays.asList(item.getProductId(), item.getType(), item.getPrice(), item.getPriceAmountMicros(),
                        item.getPriceCurrencyCode(), item.getTitle(), item.getDescription()));
        assertEquals("coins_100", items.get(0).getProductId());

        // With no billing service the callback is expected to get null.
        GoogleBillingController.mService = null;
        assertNull(itemsDetail("coins_100"));
    }

    @Test
    public void unpaidStoreCancelsThePurchase() throws Exception {
        // Counting before and after shows a cancelled purchase sends no purchase_complete.
        int completed = server.received("purchase_complete").size();
        assertEquals(Arrays.asList(false, null, null), purchase("coins_100"));
        assertEquals(completed, server.received("purchase_complete").size());
    }

    @Test
    public void paidPurchaseIsCompletedRecordedAndConsumed() throws Exception {
        GoogleBillingController.mService = new PaidStore(RuntimeEnvironment.getApplication(), "GPA.100");
        int count = TouchSdk.userPurchaseCount;
        assertEquals(Arrays.asList(true, "GPA.100", "coins_100"), purchase("coins_100"));
        List<JSONObject> sent = server.received("purchase_complete");
        // billing_payload holds the purchase JSON as a string, so it is parsed again to read
        // orderId.
        assertEquals("GPA.100", new JSONObject(sent.get(sent.size() - 1).getString("billing_payload")).getString("orderId"));
        assertEquals(count + 1, TouchSdk.userPurchaseCount);
        // Consumption happens after the callback, so the test polls until the token leaves held.
        waitFor(() -> !PaidStore.held.toString().contains("token-GPA.100"));
        // Expects a Google Analytics transaction hit with revenue 0.99 and an item hit for
        // coins_100, plus a Facebook purchase of 0.99 HKD.
        assertTrue(logged("GoogleAnalytics", "&t=transaction", "&ti=GPA.100", "&tr=0.99"));
        assertTrue(logged("GoogleAnalytics", "&t=item", "&ti=GPA.100", "&ic=coins_100", "&in=100 coins"));
        assertTrue(logged("AppEventsLogger", "purchase 0.99 HKD"));
    }

    @Test
    public void purchaseTheServerRefusesAnswersFalse() throws Exception {
        // Both purchases reuse order id "GPA.twice"; the first succeeds, and the second must
        // answer false without raising the purchase count.
        GoogleBillingController.mService = new PaidStore(RuntimeEnvironment.getApplication(), "GPA.twice");
        assertEquals(true, purchase("coins_1200").get(0));
        int count = TouchSdk.userPurchaseCount;
        assertEquals(Arrays.asList(false, null, null), purchase("coins_1200"));
        assertEquals(count, TouchSdk.userPurchaseCount);
    }

    @Test
    public void subscribeAnswersFalseUnpaidAndTheExpirationPaid() throws Exception {
        // The original service cancels, so all four values are false or null.
        assertEquals(Arrays.asList(false, null, null, null), subscribe("vip_monthly"));
        GoogleBillingController.mService = new PaidStore(RuntimeEnvironment.getApplication(), "GPA.vip");
        List<Object> got = subscribe("vip_monthly");
        assertEquals(Arrays.asList(true, "GPA.vip", "vip_monthly"), Arrays.asList(got.get(0), got.get(2), got.get(3)));
        // The seconds to expiration must fall within 60 seconds below 2592000, allowing for time
        // passed since the purchase.
        assertTrue((Integer) got.get(1) > 2592000 - 60 && (Integer) got.get(1) <= 2592000);
    }

    @Test
    public void subscriptionStatusIsOnePerProductAndInactiveOnFailure() throws Exception {
        // held is static, so an earlier test in this class may already have bought vip_monthly;
        // the subscription is bought here only when none is active.
        if (status("vip_monthly").get(0).getSecondsToExpiration() == 0) {
            GoogleBillingController.mService = new PaidStore(RuntimeEnvironment.getApplication(), "GPA.vip-status");
            subscribe("vip_monthly");
        }
        // One status is expected per id in request order, including the non-subscription
        // coins_100, which reads inactive with 0 seconds.
        List<GoogleBillingSubscriptionItemStatus> infos = status("coins_100", "vip_monthly");
        assertEquals(Arrays.asList("coins_100", "vip_monthly"), Arrays.asList(infos.get(0).getProductId(), infos.get(1).getProductId()));
        assertFalse(infos.get(0).isActive());
        assertEquals(0, infos.get(0).getSecondsToExpiration());
        assertTrue(infos.get(1).isActive());
        assertTrue(infos.get(1).getSecondsToExpiration() > 2592000 - 60);

        // After logout the status lookup fails and the product reads inactive with 0 seconds.
        TouchSdk.logout(activity);
        GoogleBillingSubscriptionItemStatus failed = status("vip_monthly").get(0);
        assertFalse(failed.isActive());
        assertEquals(0, failed.getSecondsToExpiration());
    }
}
