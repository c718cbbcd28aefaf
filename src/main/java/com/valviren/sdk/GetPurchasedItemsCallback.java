/*
 * Adapts the generic Callback by casting its first argument to a list of purchase JSON objects for
 * onGetPurchasedItems; it receives null on failure.
 */
package com.valviren.sdk;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class GetPurchasedItemsCallback implements Callback
{
	@Override
	public void onFinished(Object... object)
	{
		ArrayList<JSONObject> itemsDetail = (ArrayList<JSONObject>) object[0];
		onGetPurchasedItems(itemsDetail);
	}
	
	public abstract void onGetPurchasedItems(ArrayList<JSONObject> itemsDetail);
}
