/*
 * On each broadcast, turns Wi-Fi on and logs it, schedules the next periodic disable and enable
 * alarms, then uses a root command to switch device idle mode off.
 */
package com.sytalor.autowifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PeriodicEnableReceiver extends BroadcastReceiver {

    private static String LOG_TAG;

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG_TAG = context.getResources().getString(R.string.log_tag);
        Log.d(LOG_TAG, "PeriodicEnableReceiver -->> PERIODIC: Turning on Wifi.");
        EventLogManager.writeLog(context, "PERIODIC: Turning on Wifi.");
        WifiConnManager.enableWifi();
        // Both alarms are scheduled here and PeriodicDisableReceiver schedules none, so each
        // enable sets up the next cycle.
        AlarmScheduleManager.scheduleAlarm(context, "periodic_disable");
        AlarmScheduleManager.scheduleAlarm(context, "periodic_enable");


        WifiConnManager.runAsRoot("dumpsys deviceidle disable\n");
    }

}
