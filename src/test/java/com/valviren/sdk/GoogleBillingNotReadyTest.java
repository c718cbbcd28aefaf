package com.valviren.sdk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingNotReadyTest {
    @Test
    public void billingCallsBeforeTheSdkIsReadyAnswerNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> got = new ArrayList<Object>();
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
        assertEquals(Arrays.asList(null, false, null, null), got);
    }
}
