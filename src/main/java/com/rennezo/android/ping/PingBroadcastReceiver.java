/*
 * Restarts background fetching when connectivity changes or the device finishes booting. Both
 * events first reset the stored push retry interval to FetchService.MIN_PUSH_RETRY_INTERVAL. On a
 * connectivity change a live FetchService.FETCHER thread is interrupted, and otherwise
 * FetchService is started; after boot the service is always started.
 */
package com.rennezo.android.ping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

public class PingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        String action = aIntent.getAction();
        
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.i("PingChat", "Connectivity changed");
            
            // Both network infos are read only for logging, and the handling below is the same
            // whatever network came up.
            NetworkInfo mNetworkInfo = aIntent.getParcelableExtra(
                  ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo mOtherNetworkInfo = aIntent.getParcelableExtra(
                    ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                
            Log.d("PingChat", "onReceive(): mNetworkInfo=" + mNetworkInfo);
            Log.d("PingChat", "mOtherNetworkInfo = "
                  + (mOtherNetworkInfo == null ? "[none]" : mOtherNetworkInfo));
            
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(aContext);
            // commit writes the reset interval synchronously, so it is stored before the fetcher
            // is interrupted or started.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("preference_key_push_retry_interval", FetchService.MIN_PUSH_RETRY_INTERVAL);
            editor.commit();

            // A running fetcher thread is interrupted instead of starting the service a second
            // time.
            if (FetchService.FETCHER != null && FetchService.FETCHER.isAlive()) {
                Log.i("PingChat", "Connectivity changed: interrupting fetcher");
                FetchService.FETCHER.interrupt();
            } else {
                try {
                    Log.e("PingChat", "Connectivity changed: fetcher isn't running -> restart");
                    Intent svcIntent = new Intent(aContext, FetchService.class);
                    // A failure to start the service is logged and the broadcast still completes
                    // normally.
                    aContext.startService(svcIntent);
                } catch (Exception e) {
                    Log.e("PingChat", "Couldn't start fetching service", e);
                }
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i("PingChat", "Boot completed");
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(aContext);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("preference_key_push_retry_interval", FetchService.MIN_PUSH_RETRY_INTERVAL);
            editor.commit();
            try {
                Intent svcIntent = new Intent(aContext, FetchService.class);
                aContext.startService(svcIntent);
            } catch (Exception e) {
                Log.e("PingChat", "Couldn't start fetching service", e);
            }
        } else {
            // Any other action is only logged.
            Log.e("PingChat", "Unknown action: " + action);
        }
    }
}
