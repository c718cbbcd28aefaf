/*
 * Runs the Play purchase screen for a buy intent prepared by GoogleBillingController.purchase and
 * reports the outcome through GoogleBillingController.purchaseCallback. A successful result is
 * confirmed with the server through the purchase_complete request; only after the server agrees
 * does it log the purchase event and analytics hits, consume the product, count the purchase and
 * report true with the order and product IDs. Every other handled outcome reports false with
 * nulls, and each such path finishes the activity.
 */
package com.valviren.sdk;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingPurchaseActivity extends TouchSdkBaseActivity
{
	private static final int PURCHASE_REQUEST_CODE = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without an initialised SDK the activity closes at once and the stored purchase callback
		// is not called.
		if (!TouchSdk.isInit)
		{
			finish();
			return;
		}
		
		Log.v("GoogleBillingPurchaseActivity");
		Intent intent = getIntent();

		PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");

		if (pendingIntent != null)
		{
			try
			{
				// The request code ties the result back to onActivityResult; the zeros mean no
				// extra intent flags.
				startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e)
			{
				Log.v("startIntentSenderForResult error");
				e.printStackTrace();
				GoogleBillingController.purchaseCallback.onFinished(false, null, null);
				finish();
			}
		}
		else
		{
			GoogleBillingController.purchaseCallback.onFinished(false, null, null);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v("GoogleBillingActivity onActivityResult: " + resultCode);
		// Results for other request codes are ignored and leave the activity open.
		if (requestCode == PURCHASE_REQUEST_CODE)
		{
			if (data != null)
			{
				// RESPONSE_CODE is only logged; success is decided by resultCode and then by the
				// server.
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				Log.v("responseCode: " + responseCode);
				Log.v("purchaseData: " + purchaseData);
				Log.v("dataSignature: " + dataSignature);

				if (resultCode == RESULT_OK)
				{
					try
					{
						JSONObject json = new JSONObject();
						// The raw purchase JSON and its signature are sent to the server
						// unchanged.
						json.put("billing_payload", purchaseData);
						json.put("billing_signature", dataSignature);
						new API().request("purchase_complete", json, new APICallback()
						{
							@Override
							public void onFinished(Object... object)
							{
								JSONObject json = (JSONObject) object[0];

								try
								{
									boolean result = json.getBoolean("result");
									String resultCode = json.getString("resultCode");
									JSONObject data = json.getJSONObject("data");

									if (result)
									{
										// Price, name and IDs come from the server's reply, not
										// from the Play result, and feed the event log, both
										// analytics hits and the consume call.
										Double price = data.getDouble("price");
										String name = data.getString("name");
										String orderId = data.getString("order_id");
										String productId = data.getString("product_id");

										Bundle eventParam = new Bundle();
										eventParam.putDouble(EventController.EventParam.PRICE.toString(), price);
										EventController.logEvent(EventController.EventName.PURCHASE, eventParam);
										GoogleAnalyticsController.sendTransactionRecord(GoogleBillingPurchaseActivity.this, orderId, "google_billing", price);
										GoogleAnalyticsController.sendGoogleItemRecord(GoogleBillingPurchaseActivity.this, orderId, name, productId, price);
										
										// The consume result is ignored; the purchase is reported
										// as successful whether or not consumption works.
										GoogleBillingController.consumePurchase(GoogleBillingPurchaseActivity.this, productId, new ConsumePurchaseCallback()
										{
											@Override
											public void onConsumePurchase(Boolean result)
											{
												
											}
										});

										TouchSdk.userPurchaseCount++;
										GoogleBillingController.purchaseCallback.onFinished(true, orderId, productId);
										finish();
									}
									else
									{
										GoogleBillingController.purchaseCallback.onFinished(false, null, null);
										finish();
									}
								} catch (JSONException e)
								{
									GoogleBillingController.purchaseCallback.onFinished(false, null, null);
									finish();
								}
							}
						});
					} catch (JSONException e)
					{
						GoogleBillingController.purchaseCallback.onFinished(false, null, null);
						finish();
					}
				}
				else
				{
					GoogleBillingController.purchaseCallback.onFinished(false, null, null);
					finish();
				}
			}
			else
			{
				GoogleBillingController.purchaseCallback.onFinished(false, null, null);
				finish();
			}
		}
	}
}
