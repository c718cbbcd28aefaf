/*
 * Talks to the Play Store in-app billing service: init binds to it once, the binder lands in the
 * static mService when the connection comes up, and each billing request checks isAvailable first,
 * reporting failure straight to its callback when the binder is absent. Queries run on AsyncTasks,
 * on the thread pool from Honeycomb on, and reach their callbacks in onPostExecute on the main
 * thread. purchase and subscribe store their callback in a static field, fetch a buy intent and
 * hand it to a separate activity that finishes the flow. onDestroy stops reconnection and unbinds.
 */
package com.valviren.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingController
{
	/**
	 * Shared with ConsumePurchaseTask; null until the service connects and again after it
	 * disconnects.
	 */
	static IInAppBillingService mService = null;
	private static boolean isInit = false;
	private static ServiceConnection mServiceConn = null;
	/**
	 * Cleared by onDestroy so that a later disconnect no longer triggers a rebind.
	 */
	private static boolean autoConnect = true;
	
	/**
	 * Hold the callback of the latest purchase or subscribe call for the activity that finishes
	 * the flow; a newer call overwrites the older one.
	 */
	static PurchaseCallback purchaseCallback = null;
	static SubscribeCallback subscribeCallback = null;

	public static void init(Activity activity)
	{
		if (!isInit)
		{
			// isInit is set before the binding completes, so calls made right after init still
			// find mService null and fail until onServiceConnected runs.
			isInit = true;
			connect();
		}
	}
	
	private static void connect()
	{
		Log.v("GoogleBillingController: Connect");
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				Log.v("onServiceDisconnected");
				// Clearing the binder makes isAvailable false until the reconnect completes.
				mService = null;
				if (autoConnect)
				{
					connect();
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				Log.v("onServiceConnected");
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding goes through TouchSdk.rootActivity, not the activity passed to init, so
		// rootActivity must be set before init.
		TouchSdk.rootActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	private static boolean isAvailable()
	{
		return isInit && mService != null;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getItemsDetail(Activity activity, ArrayList<String> itemIDs, final GetItemsDetailCallback callback)
	{
		Log.v("GoogleBillingController: getItemsDetail");

		if (isAvailable())
		{
			for (int i = 0 ; i < itemIDs.size() ; i++)
			{
				Log.v(itemIDs.get(i));
			}

			class MyAsyncTask extends AsyncTask<Object, Integer, ArrayList<GoogleBillingItem>>
			{
				Callback callback;
				
				public MyAsyncTask(Callback callback)
				{
					this.callback = callback;
				}

				@Override
				protected ArrayList<GoogleBillingItem> doInBackground(Object... params)
				{
					// The ID list arrives as the task parameter and is sent unchanged as
					// ITEM_ID_LIST.
					ArrayList<String> itemIDs = (ArrayList<String>) params[0];
					
					ArrayList<String> skuList = itemIDs;
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails;
					try
					{
						skuDetails = mService.getSkuDetails(3, TouchSdk.packageName, "inapp", querySkus);
						int response = skuDetails.getInt("RESPONSE_CODE");
						// A non-zero response code yields null rather than an empty list.
						if (response == 0)
						{
							ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
							ArrayList<GoogleBillingItem> list = new ArrayList<GoogleBillingItem>();
							for (String thisResponse : responseList)
							{
								// Every field is required: one detail entry missing a field
								// throws, and the catch below turns the whole result into null.
								JSONObject object = new JSONObject(thisResponse);
								String productId = object.getString("productId");
								String type = object.getString("type");
								String price = object.getString("price");
								String priceAmountMicros = object.getString("price_amount_micros");
								String priceCurrencyCode = object.getString("price_currency_code");
								String title = object.getString("title");
								String description = object.getString("description");
								
								GoogleBillingItem item = new GoogleBillingItem(productId, type, price, priceAmountMicros, priceCurrencyCode, title, description);
								list.add(item);
							}
							return list;
						}
						else
						{
							return null;
						}
					} catch (Exception e)
					{
					}

					return null;
				}

				protected void onPostExecute(ArrayList<GoogleBillingItem> itemsDetail)
				{
					Log.v("getItemsDetail callback");
					callback.onFinished(itemsDetail);
				}
			}

			MyAsyncTask myAsyncTask = new MyAsyncTask(callback);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// From Honeycomb on, the thread pool lets several billing tasks run in parallel
				// instead of queueing on the serial executor.
				myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemIDs);
			}
			else
			{
				myAsyncTask.execute(itemIDs);
			}
		}
		else
		{
			Log.v("Billing NA");
			// Unavailable billing reports null synchronously, before this method returns.
			callback.onFinished((ArrayList<GoogleBillingItem>) null);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getPurchasedItems(Activity activity, final String type, final GetPurchasedItemsCallback callback)
	{
		Log.v("GoogleBillingController: getPurchasedItems");

		// Only the two billing types are accepted; any other string reports null at once without
		// touching the service.
		if (type.equals("inapp") || type.equals("subs"))
		{
			if (isAvailable())
			{
				class MyAsyncTask extends AsyncTask<Object, Integer, ArrayList<JSONObject>>
				{
					Callback callback;

					public MyAsyncTask(Callback callback)
					{
						this.callback = callback;
					}

					@Override
					protected ArrayList<JSONObject> doInBackground(Object... params)
					{
						Bundle ownedItems;
						try
						{
							// The null continuation token asks for the first page of owned items.
							ownedItems = mService.getPurchases(3, TouchSdk.packageName, type, null);
							int response = ownedItems.getInt("RESPONSE_CODE");
							if (response == 0)
							{
								ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
								ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
								String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

								ArrayList<JSONObject> list = new ArrayList<JSONObject>();

								// Each purchase data string becomes a JSONObject; one malformed
								// string makes the whole call return null.
								for (int i = 0; i < purchaseDataList.size(); ++i)
								{
									Log.v("purchaseDataList: " + purchaseDataList.get(i));
									JSONObject purchaseData = new JSONObject(purchaseDataList.get(i));
									list.add(purchaseData);
								}

								return list;
							}
						}
						catch (Exception e)
						{
						}

						return null;
					}

					protected void onPostExecute(ArrayList<JSONObject> itemsDetail)
					{
						callback.onFinished(itemsDetail);
					}
				}

				MyAsyncTask myAsyncTask = new MyAsyncTask(callback);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					myAsyncTask.execute();
				}
			}
			else
			{
				callback.onFinished((ArrayList<JSONObject>) null);
			}
		}
		else
		{
			callback.onFinished((ArrayList<JSONObject>) null);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void consumePurchase(Activity activity, final String productId, final ConsumePurchaseCallback callback)
	{
		Log.v("GoogleBillingController: consumePurchase");

		if (isAvailable())
		{
			// Consumption needs the purchase token, so the owned in-app items are fetched first
			// and searched for productId.
			getPurchasedItems(activity, "inapp", new GetPurchasedItemsCallback()
			{
				@Override
				public void onGetPurchasedItems(ArrayList<JSONObject> itemsDetail)
				{
					if (itemsDetail == null)
					{
						callback.onFinished(false);
					}
					else
					{
						boolean foundProductId = false;
						for (int i = 0 ; i < itemsDetail.size() ; i++)
						{
							JSONObject data = itemsDetail.get(i);
							try
							{
								// Entries without a productId are skipped; the first match is
								// consumed and the break stops any later match from being consumed
								// too.
								if (data.getString("productId").equals(productId))
								{
									foundProductId = true;
									String token = data.getString("purchaseToken");
									// The callback gets the consume result from
									// ConsumePurchaseTask; the false calls cover a failed lookup
									// or no match, so each path reports once.
									ConsumePurchaseTask myAsyncTask = new ConsumePurchaseTask(callback);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									{
										myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
									}
									else
									{
										myAsyncTask.execute(token);
									}
									break;
								}
							} catch (JSONException e)
							{

							}
						}
						if (!foundProductId)
						{
							callback.onFinished(false);
						}
					}
				}
			});
		}
		else
		{
			callback.onFinished(false);
		}
	}

	public static void purchase(final Activity activity, final String productId, final String userID, final PurchaseCallback callback)
	{
		Log.v("GoogleBillingController: purchase");

		if (isAvailable())
		{
			// Stored before the flow starts because GoogleBillingPurchaseActivity reports through
			// this field, not through a reference it is given.
			purchaseCallback = callback;
			Log.v("PURHCASE PRODUCTID: '" + productId + "'");
			// Any owned copy of productId is consumed first; the consume result is only logged and
			// the buy intent is requested either way.
			consumePurchase(activity, productId, new ConsumePurchaseCallback()
			{
				@Override
				public void onConsumePurchase(Boolean result)
				{
					try
					{
						Log.v("purchase onConsumePurchase: " + (result ? "true" : "false"));

						// userID is passed as the developer payload of the buy intent.
						Bundle buyIntentBundle = mService.getBuyIntent(3, TouchSdk.packageName, productId, "inapp", userID);
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

						if (pendingIntent != null)
						{
							// The PendingIntent is started from a separate activity so that its
							// result arrives in that activity's onActivityResult.
							Intent intent = new Intent(activity, GoogleBillingPurchaseActivity.class);
							intent.putExtra("pendingIntent", pendingIntent);

							activity.startActivity(intent);
						}
						else
						{
							Log.v("BUY_INTENT is null");
							callback.onFinished(false, null, null);
						}
					} catch (Exception e)
					{
						Log.v("purchase Expcetion");
						e.printStackTrace();
						callback.onFinished(false, null, null);
					}
				}
			});
		}
		else
		{
			callback.onFinished(false, null, null);
		}
	}
	
	public static void getSubscriptionItemsStatus(final Activity activity, final ArrayList<String> items, final GetSubscriptionItemsStatusCallback callback)
	{
		// Every requested item starts inactive with 0 seconds left, and these defaults are what
		// the callback gets when the server call or an entry fails.
		final ArrayList<GoogleBillingSubscriptionItemStatus> itemsStatus = new ArrayList<GoogleBillingSubscriptionItemStatus>();
		try
		{
			for (int i = 0 ; i < items.size() ; i++)
			{
				itemsStatus.add(new GoogleBillingSubscriptionItemStatus(items.get(i), false, 0));
			}
			
			JSONObject json = new JSONObject();
			// The product IDs go to the server as one string built by Util.implode with a comma
			// separator.
			json.put("product_ids", Util.implode(",", items.toArray(new String[0])));
			// This request goes through API rather than the billing service, so it does not check
			// isAvailable and runs without a bound service.
			new API().request("purchase_subscription_status", json, new APICallback()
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
							// Entries are looked up by product ID; an item missing from infos or
							// lacking a field keeps its defaults while the others are still filled
							// in. With items a and b and infos holding only a, a is updated and b
							// stays inactive with 0 seconds.
							JSONObject infos = data.getJSONObject("infos");
							for (int i = 0 ; i < itemsStatus.size() ; i++)
							{
								try
								{
									GoogleBillingSubscriptionItemStatus itemStatus = itemsStatus.get(i);
									JSONObject info = infos.getJSONObject(itemStatus.getProductId());
									
									itemStatus.setActive(info.getBoolean("is_active"));
									itemStatus.setSecondsToExpiration(info.getInt("seconds_to_expiration"));
								} catch (JSONException e)
								{
									
								}
							}
						}
						
						// The list is passed back whether or not the server reported success, so
						// callers read the statuses instead of a success flag.
						callback.onFinished(itemsStatus);
					} catch (JSONException e)
					{
						callback.onFinished(itemsStatus);
					}
				}
			});
		} catch (Exception e)
		{
			callback.onFinished(itemsStatus);
		}
	}

	public static void subscribe(final Activity activity, final String productId, final String userID, final SubscribeCallback callback)
	{
		Log.v("GoogleBillingController: subscribe");

		if (isAvailable())
		{
			// Subscriptions skip the consume step and launch GoogleBillingSubscribeActivity
			// instead.
			subscribeCallback = callback;
			try
			{
				Log.v("SUBSCRIBE PRODUCTID: '" + productId + "'");
				Bundle buyIntentBundle = mService.getBuyIntent(3, TouchSdk.packageName, productId, "subs", userID);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

				if (pendingIntent != null)
				{
					Intent intent = new Intent(activity, GoogleBillingSubscribeActivity.class);
					intent.putExtra("pendingIntent", pendingIntent);

					activity.startActivity(intent);
				}
				else
				{
					Log.v("BUY_INTENT is null");
					callback.onFinished(false, null, null, null);
				}
			} catch (Exception e)
			{
				Log.v("subscribe Expcetion");
				e.printStackTrace();
				callback.onFinished(false, null, null, null);
			}
		}
		else
		{
			callback.onFinished(false, null, null, null);
		}
	}
	
	public static void onDestroy(Activity activity)
	{
		// Turning off autoConnect first keeps a later disconnect from rebinding after teardown.
		autoConnect = false;
		try
		{
			// Unbinding is attempted only once the service has connected; an
			// IllegalArgumentException from an unbound connection is swallowed.
			if (mService != null)
			{
				TouchSdk.rootActivity.unbindService(mServiceConn);
			}
		} catch (IllegalArgumentException e)
		{
			// service was not bound
		}
	}
}
