/*
 * Adapts the generic Callback by casting its first argument to a list of GoogleGameFriend and
 * passing it to onGetFriendList.
 */
package com.valviren.sdk;

import java.util.ArrayList;

public abstract class GetFriendListCallback implements Callback
{
	@Override
	public void onFinished(Object... object)
	{
		ArrayList<GoogleGameFriend> itemsDetail = (ArrayList<GoogleGameFriend>) object[0];
		onGetFriendList(itemsDetail);
	}
	
	public abstract void onGetFriendList(ArrayList<GoogleGameFriend> itemsDetail);
}
