/*
 * On each broadcast, logs the event, turns Wi-Fi off, then uses a root command to switch device
 * idle mode back on, undoing what PeriodicEnableReceiver switched off.
 */
package com.sytalor.autowifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PeriodicDisableReceiver extends BroadcastReceiver {

    private static String LOG_TAG;

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG_TAG = context.getResources().getString(R.string.log_tag);
        Log.d(LOG_TAG, "PeriodicDisableReceiver -->> PERIODIC: Turning off Wifi.");
        EventLogManager.writeLog(context, "PERIODIC: Turning off Wifi.");
        WifiConnManager.disableWifi();

        WifiConnManager.runAsRoot("dumpsys deviceidle enable\n");
    }

}
