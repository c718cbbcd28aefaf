/*
 * Adapts the generic Callback by casting its first argument to a list of subscription statuses for
 * onGetSubscriptionItemsStatus; GoogleBillingController always supplies a list, never null.
 */
package com.valviren.sdk;

import java.util.ArrayList;

public abstract class GetSubscriptionItemsStatusCallback implements Callback
{
	@Override
	public void onFinished(Object... object)
	{
		ArrayList<GoogleBillingSubscriptionItemStatus> infos = (ArrayList<GoogleBillingSubscriptionItemStatus>) object[0];
		onGetSubscriptionItemsStatus(infos);
	}
	
	public abstract void onGetSubscriptionItemsStatus(ArrayList<GoogleBillingSubscriptionItemStatus> infos);
}
