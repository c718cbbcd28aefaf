/*
 * Adapts the generic Callback by casting its first argument to a GoogleBillingItem list for
 * onGetItemsDetail; GoogleBillingController passes null when details are unavailable.
 */
package com.valviren.sdk;

import java.util.ArrayList;

public abstract class GetItemsDetailCallback implements Callback
{
	@Override
	public void onFinished(Object... object)
	{
		ArrayList<GoogleBillingItem> itemsDetail = (ArrayList<GoogleBillingItem>) object[0];
		onGetItemsDetail(itemsDetail);
	}
	
	public abstract void onGetItemsDetail(ArrayList<GoogleBillingItem> itemsDetail);
}
