/*
 * Consumes one in-app purchase by token on a background thread, using the binder in
 * GoogleBillingController.mService, and hands the callback true only when the service answers 0.
 */
package com.valviren.sdk;

import android.os.AsyncTask;

class ConsumePurchaseTask extends AsyncTask<Object, Integer, Boolean>
{
	Callback callback;

	public ConsumePurchaseTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Object... params)
	{
        Boolean successful = true;
		try
		{
			String token = (String) params[0];

			Log.v("Consume with token: " + token);

			int response = GoogleBillingController.mService.consumePurchase(3, TouchSdk.packageName, token);
			successful = response == 0;
		}
		catch (Exception e)
		{
			// Any failure, such as a null service or a non-string token, is reported as false.
			successful = false;
		}

        return successful;
	}

	protected void onPostExecute(Boolean successful)
	{
		Log.v("Consume: " + (successful ? "true" : "false"));
		callback.onFinished(successful);
	}
}
