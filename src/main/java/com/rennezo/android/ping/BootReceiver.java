/*
 * Starts FetchService for whatever broadcast it receives; any exception from building the intent
 * or starting the service is logged under the PingChat tag and swallowed.
 */
package com.rennezo.android.ping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent fetchServiceIntent = new Intent(context, FetchService.class);
			context.startService(fetchServiceIntent);
		} catch (Exception ex) {
			Log.e("PingChat", "Couldn't start fetching service", ex);
		}
	}
}
