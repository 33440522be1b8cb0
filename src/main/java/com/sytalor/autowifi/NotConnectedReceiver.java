/*
 * Turns Wi-Fi off when a broadcast arrives while Wi-Fi is on but the device has no active network,
 * and records this in the log and the event log. Any failure inside is printed and ignored.
 */
package com.sytalor.autowifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NotConnectedReceiver extends BroadcastReceiver {

    private static String LOG_TAG;

    @Override
    public void onReceive(Context context, Intent intent) {
        //If the wifi is on even while not connected, turn it off
        if (!WifiConnManager.isWifiDisabled(context)) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // A null active network means no connection of any kind, so a mobile data link
                // alone also keeps Wi-Fi on.
                if (activeNetwork == null)
                {
                    WifiConnManager.disableWifi();
                    LOG_TAG = context.getResources().getString(R.string.log_tag);
                    Log.d(LOG_TAG, "NotConnectedReceiver -->> NOT CONNECTED: Turning off Wifi.");
                    EventLogManager.writeLog(context, "NOT CONNECTED: Turning off Wifi.");
                }
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
    }

}
