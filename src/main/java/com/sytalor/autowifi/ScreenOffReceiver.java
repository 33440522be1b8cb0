/*
 * Decides on a worker thread whether to switch Wi-Fi off while the screen is off. Nothing happens
 * if Wi-Fi is already disabled, and Wi-Fi turns off at once if the check_wifi_usage preference is
 * off. Otherwise it samples the device's total Wi-Fi bytes received every five seconds and turns
 * Wi-Fi off after three unchanged samples, as long as the screen stays off. A link that keeps
 * receiving reschedules the screen_off alarm instead.
 */
package com.sytalor.autowifi;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class ScreenOffReceiver extends BroadcastReceiver {

    private String LOG_TAG;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The usage check sleeps between samples, so the work runs off the main thread, and the
        // broadcast stays open until it is done.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            checkAndTurnOff(context);
            pendingResult.finish();
        }).start();
    }

    private void checkAndTurnOff(final Context context) {

        // LOG_TAG is set here, on the worker thread, before turnOff uses it.
        LOG_TAG = context.getResources().getString(R.string.log_tag);
        Log.d(LOG_TAG, "ScreenOffReceiver -->> STARTED SCREEN OFF RECEIVER");

        if (WifiConnManager.isWifiDisabled(context)) {
            return;
        }

        if (PrefsManager.getBooleanPreference(context, "check_wifi_usage", false)) {

            long prevRxBytes = 0, nowRxBytes = 0;
            // tries numbers the samples from 1, and success counts samples equal to the previous
            // value. A change does not reset success, so the three idle samples need not come in a
            // row.
            int tries = 1, success = 0;

            try {
                NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", 0, System.currentTimeMillis());
                // Each read gives the bytes received up to now, so only changes between reads
                // matter. If this read fails, the baseline stays 0.
                prevRxBytes = bucket.getRxBytes();
            } catch (Exception e) {
                e.printStackTrace();
                EventLogManager.writeLog(context, "ERROR: Cannot gather network stats.");
            }

            // With an idle link, the first sample matches the baseline (success 1), and samples
            // after 5 s and 10 s bring success to 3, ending the loop without another sleep. If the
            // screen turns on, the loop also ends, and the check below skips the turn-off without
            // rescheduling.
            while (success < 3 && UtilitiesManager.isScreenOff(context)) {

                try {
                    NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                    NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", 0, System.currentTimeMillis());
                    // If this read throws, nowRxBytes keeps its last value, so with every read
                    // failing both values stay 0 and each sample counts as idle.
                    nowRxBytes = bucket.getRxBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                    EventLogManager.writeLog(context, "ERROR: Cannot gather network stats.");
                }

                Log.d(LOG_TAG, "ScreenOffReceiver -->> ------------------------");
                Log.d(LOG_TAG, "ScreenOffReceiver -->> PREV: " + prevRxBytes);
                Log.d(LOG_TAG, "ScreenOffReceiver -->> NOW: " + nowRxBytes);

                if (nowRxBytes == prevRxBytes) {
                    success++;
                } else {
                    prevRxBytes = nowRxBytes;
                }

                Log.d(LOG_TAG, "ScreenOffReceiver -->> TRY: " + tries);
                Log.d(LOG_TAG, "ScreenOffReceiver -->> SUCCESS: " + success);

                // At the tenth sample without three idle readings, the check is scheduled to run
                // again later, and Wi-Fi stays on until then.
                if (tries >= 10) {
                    Log.d(LOG_TAG, "ScreenOffReceiver -->> IN USE: Wifi in use, retry in wait time.");
                    EventLogManager.writeLog(context, "IN USE: Wifi in use, retry in wait time.");
                    AlarmScheduleManager.scheduleAlarm(context, "screen_off");
                    return;
                }

                tries++;
                // There is no wait after the third idle sample, because the loop is about to exit.
                if (success < 3) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (UtilitiesManager.isScreenOff(context)) {
                turnOff(context);
            }

        } else {

            turnOff(context);
        }
    }

    private void turnOff(Context context) {

        WifiConnManager.disableWifi();

        Log.d(LOG_TAG, "ScreenOffReceiver -->> SCREEN OFF: Timer Finished. Turning off Wifi.");
        EventLogManager.writeLog(context, "SCREEN OFF: Timer Finished. Turning off Wifi.");

        // With this preference on, turning Wi-Fi off also books the alarm that later enables it
        // again.
        if (PrefsManager.getBooleanPreference(context, "when_periodic", false)) {
            AlarmScheduleManager.scheduleAlarm(context, "periodic_enable");
        }
    }
}
