/*
 * Wraps one static Google Analytics tracker: init creates it once, and every other method does
 * nothing until init has run. The purchase screen feeds it a transaction hit and an item hit under
 * the same order ID, and the user ID is attached when known.
 */
package com.valviren.sdk;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsController
{
	private static Tracker tracker = null;
	private static boolean isInit = false;
	
	/**
	 * Returns true only on the first call; later calls, even with a different ID, keep the first
	 * tracker and return false.
	 */
	public static boolean init(Activity activity, String id)
	{
		if (!isInit)
		{
			isInit = true;
			// Queued hits are dispatched every 5 seconds.
			GoogleAnalytics.getInstance(activity).setLocalDispatchPeriod(5);
			GoogleAnalytics.getInstance(activity).enableAutoActivityReports(activity.getApplication());
			tracker = GoogleAnalytics.getInstance(activity).newTracker(id);
			tracker.enableAdvertisingIdCollection(true);
	        tracker.enableAutoActivityTracking(true);
	        tracker.enableExceptionReporting(true);
	        
	        // A user who logged in before init gets their ID attached here, because setUid calls
	        // made before init were ignored.
	        if(TouchSdk.isLoggedIn)
	        {
	        	setUid(TouchSdk.currentUser.getUid());
	        }

			Log.v("GOOGLE ANALYTICS V6 INIT: " + id);
			return true;
		}
		return false;
	}
	
	static void setUid(String uid)
	{
		if (isInit)
		{
			tracker.set("&uid", uid);
		}
	}

	static void sendTransactionRecord(Activity activity, String orderID, String orderProvider, Double price)
	{
		if (isInit)
		{
			// Revenue is the full price, with tax and shipping fixed at 0 and the currency
			// hard-coded to HKD.
			tracker.send(new HitBuilders.TransactionBuilder()
	        .setTransactionId(orderID)
	        .setAffiliation(orderProvider)
	        .setRevenue(price)   // Grand Total.
	        .setTax(0)
	        .setShipping(0)
	        .setCurrencyCode("HKD")
            .build());
		}
	}
	
	static void sendGoogleItemRecord(Activity activity, String orderID, String itemName, String itemID, Double price)
	{
		if (isInit)
		{
			tracker.send(new HitBuilders.ItemBuilder()
			.setTransactionId(orderID)
            .setName(itemName)
            .setSku(itemID)
            .setPrice(price)
            .setQuantity(1)
            .setCurrencyCode("HKD")
			.build());
		}
	}

	static void onStart(Activity activity)
	{
		if (isInit)
		{
			GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
		}
	}
	
	static void onStop(Activity activity)
	{
		if (isInit)
		{
			GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
		}
	}
}
