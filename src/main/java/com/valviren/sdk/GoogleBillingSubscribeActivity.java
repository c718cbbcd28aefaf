/*
 * Runs a subscription purchase and confirms it with the server. onCreate launches the
 * PendingIntent from the "pendingIntent" extra. onActivityResult reads the purchase payload and
 * signature and posts them as a "purchase_complete" request. When the server accepts it, the
 * activity asks GoogleBillingController for the status of the returned product, and reports
 * success only if that product is active. Outcomes go through the static
 * GoogleBillingController.subscribeCallback, with false and three nulls on failure, and the
 * activity finishes after reporting, so that callback must be set before this activity starts.
 */
package com.valviren.sdk;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingSubscribeActivity extends TouchSdkBaseActivity {

    /**
     * Ties the purchase result in onActivityResult to the launch in onCreate; results arriving
     * with any other request code are ignored.
     */
    private static final int PURCHASE_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without SDK init the activity closes at once and subscribeCallback is not called.
        if (!TouchSdk.isInit) {
            finish();
            return;
        }
        Log.v("GoogleBillingSubscribeActivity");
        PendingIntent pendingIntent = getIntent().getParcelableExtra("pendingIntent");
        if (pendingIntent != null) {
            try {
                // The empty fill-in Intent and zero flags leave the purchase intent unchanged; its
                // result returns to onActivityResult under PURCHASE_REQUEST_CODE.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.v("startIntentSenderForResult error");
                e.printStackTrace();
                GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                finish();
            }
        } else {
            // A missing "pendingIntent" extra counts as a failed purchase.
            GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.v("GoogleBillingSubscribeActivity onActivityResult: " + resultCode);
        if (requestCode == PURCHASE_REQUEST_CODE) {
            if (data != null) {
                // RESPONSE_CODE defaults to 0 when absent and is only logged; resultCode alone
                // decides success below.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Log.v("responseCode: " + responseCode);
                Log.v("purchaseData: " + purchaseData);
                Log.v("dataSignature: " + dataSignature);
                // Any resultCode other than RESULT_OK, such as a user cancel, is reported as
                // failure without contacting the server.
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject postData = new JSONObject();
                        postData.put("billing_payload", purchaseData);
                        postData.put("billing_signature", dataSignature);
                        // The server reply arrives asynchronously, and the activity stays open
                        // until one of the branches below finishes it.
                        new API().request("purchase_complete", postData, new APICallback() {
                            @Override
                            public void onFinished(Object... object) {
                                // The reply must hold a boolean "result", a string "resultCode"
                                // and an object "data"; a missing key throws JSONException, which
                                // is reported as failure.
                                JSONObject json = (JSONObject) object[0];
                                try {
                                    boolean result = json.getBoolean("result");
                                    String resultCode = json.getString("resultCode");
                                    JSONObject resultData = json.getJSONObject("data");
                                    if (result) {
                                        // On success "data" must also carry price, name, order_id
                                        // and product_id; the price is later sent to both
                                        // analytics records.
                                        Double price = resultData.getDouble("price");
                                        final String name = resultData.getString("name");
                                        final String orderID = resultData.getString("order_id");
                                        final String productID = resultData.getString("product_id");
                                        // Only the purchased product is queried; the anonymous
                                        // ArrayList holds that single ID.
                                        GoogleBillingController.getSubscriptionItemsStatus(GoogleBillingSubscribeActivity.this,
                                                new ArrayList<String>() {
                                                    {
                                                        add(productID);
                                                    }
                                                }, new GetSubscriptionItemsStatusCallback() {
                                            @Override
                                            public void onGetSubscriptionItemsStatus(ArrayList<GoogleBillingSubscriptionItemStatus> infos) {
                                                if (infos != null) {
                                                    for (int i = 0; i < infos.size(); i++) {
                                                        // The first status whose product ID matches decides
                                                        // the outcome. Example: an active match for the
                                                        // server's product_id increments userPurchaseCount,
                                                        // reports true with its secondsToExpiration, and
                                                        // then sends the transaction and item records with
                                                        // the server price.
                                                        if (infos.get(i).getProductId().equals(productID)) {
                                                            if (infos.get(i).isActive()) {
                                                                int secondsToExpiration = infos.get(i).getSecondsToExpiration();
                                                                // The purchase count is raised before the success
                                                                // callback runs, so the callback already sees the
                                                                // new count.
                                                                TouchSdk.userPurchaseCount++;
                                                                GoogleBillingController.subscribeCallback.onFinished(true, secondsToExpiration, orderID, productID);
                                                                GoogleAnalyticsController.sendTransactionRecord(GoogleBillingSubscribeActivity.this, orderID, "google_billing", price);
                                                                GoogleAnalyticsController.sendGoogleItemRecord(GoogleBillingSubscribeActivity.this, orderID, name, productID, price);
                                                            } else {
                                                                GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                                                            }
                                                            GoogleBillingSubscribeActivity.this.finish();
                                                            return;
                                                        }
                                                    }
                                                    // A status list that holds no entry for the
                                                    // purchased product is treated like an inactive one.
                                                    GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                                                    GoogleBillingSubscribeActivity.this.finish();
                                                    return;
                                                }
                                                // A null status list means the lookup failed.
                                                GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                                                GoogleBillingSubscribeActivity.this.finish();
                                            }
                                        });


                                    } else {
                                        // The server refused the purchase (result false).
                                        GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                                        GoogleBillingSubscribeActivity.this.finish();
                                    }
                                } catch (JSONException e1) {
                                    GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                                    GoogleBillingSubscribeActivity.this.finish();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Building the request body failed, so no request was sent.
                        GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                        finish();
                    }
                } else {
                    GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                    finish();
                }
            } else {
                GoogleBillingController.subscribeCallback.onFinished(false, null, null, null);
                finish();
            }
        }
    }
}
