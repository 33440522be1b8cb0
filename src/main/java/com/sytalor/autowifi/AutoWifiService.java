/*
 * Runs as a foreground service that watches unlock, battery, screen-off and connectivity
 * broadcasts and, depending on boolean preferences, turns Wi-Fi on or schedules alarms through
 * AlarmScheduleManager. onStartCommand either stops the service and cancels its alarms when given
 * the stop action, or posts the notification, registers one shared receiver under four filters,
 * and starts a screen-off timer if the screen is already off. The receiver dispatches by action to
 * one handler each. Unlock and charging turn Wi-Fi on and clear the screen-off and periodic
 * alarms, while screen-off and loss of connection schedule alarms. The receiver is unregistered in
 * onDestroy.
 */
package com.sytalor.autowifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

public class AutoWifiService extends Service
{
    /**
     * Set from a string resource on each start. The handlers log with it, and they only run after
     * onStartCommand has registered the receiver.
     */
    private static String LOG_TAG;

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LOG_TAG = getResources().getString(R.string.log_tag);

        // A sticky restart brings a null intent, which starts the service again, as a plain start.
        if (intent != null && Objects.equals(intent.getAction(), "STOP_FOREGROUND_ACTION"))
        {
            // Removes the notification and stops the service. The screen-off and periodic alarms
            // are then cancelled, but a pending not_connected alarm is left as it is.
            stopForeground(true);
            stopSelf();

            Log.d(LOG_TAG, "AutoWifiService -->> DISABLED: Auto Wifi Service has been stopped.");
            EventLogManager.writeLog(getBaseContext(), "DISABLED: Auto Wifi Service has been stopped.");

            cancelAllAlarms();
        }
        else
        {
            Log.d(LOG_TAG, "AutoWifiService -->> ENABLED: Auto Wifi Service has been started.");
            EventLogManager.writeLog(getBaseContext(), "ENABLED: Auto Wifi Service has been started.");

            // The notification is posted before the receivers and timers are set up.
            createForegroundNotification();
            setupAutoWifiService();

            // When the service starts with the screen already off, no ACTION_SCREEN_OFF will
            // arrive, so the timer is started here. It follows the same charging rule as
            // onScreenOff, but without that method's when_screen_off and Wi-Fi checks.
            if (UtilitiesManager.isScreenOff(getBaseContext()))
            {
                Log.d(LOG_TAG, "AutoWifiService -->> Service started while screen off.");

                // With when_charging set, the timer runs only when the device is not charging.
                // Without it, the timer always runs.
                boolean when_charging_checked = PrefsManager.getBooleanPreference(this, "when_charging", false);
                if (when_charging_checked)
                {
                    Log.d(LOG_TAG, "AutoWifiService -->> when_charging_checked: true");

                    if (!UtilitiesManager.isCharging(this))
                    {
                        Log.d(LOG_TAG, "AutoWifiService -->> when_charging_checked: true but not charging");
                        scheduleScreenOff();
                    }
                }
                else //not when_charging
                {
                    Log.d(LOG_TAG, "AutoWifiService -->> when_charging_checked: false");
                    scheduleScreenOff();
                }
            }
        }
        // After a restart the intent is null, which is taken as a start above.
        return START_STICKY; //if the killed service restarts, runs onStartCommand also.
    }

    private void setupAutoWifiService()
    {
        // All four filters share one receiver. ACTION_BATTERY_CHANGED is sticky, so registering
        // for it delivers the current battery state at once, and onBatteryChanged runs right after
        // registration.
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(myReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(myReceiver, filter);

        filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(myReceiver, filter);

        filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(myReceiver, filter);
    }

    /**
     * Actions are compared ignoring case, and each action matches at most one branch.
     * requireNonNull throws on a broadcast that carries no action.
     */
    private final BroadcastReceiver myReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase(Intent.ACTION_USER_PRESENT))
                onUserPresent();

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED))
                onBatteryChanged();

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF))
                onScreenOff();

            if (intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE"))
                onConnectionChanged();
        }
    };

    /**
     * With when_unlocked set, Wi-Fi is turned on if it is off. The alarms are cancelled even when
     * Wi-Fi was already on, so unlocking always stops a pending screen-off timer.
     */
    private void onUserPresent()
    {
        boolean when_unlocked_checked = PrefsManager.getBooleanPreference(this, "when_unlocked", false);
        if (when_unlocked_checked)
        {
            if (WifiConnManager.isWifiDisabled(this))
            {
                Log.d(LOG_TAG, "DEVICE UNLOCKED: Turning on Wifi.");
                EventLogManager.writeLog(this, "DEVICE UNLOCKED: Turning on Wifi.");
                WifiConnManager.enableWifi();
            }
            cancelAllAlarms();
        }
    }

    /**
     * Runs on every battery broadcast, including level changes. It acts only when when_charging is
     * set and the device is charging.
     */
    private void onBatteryChanged()
    {
        boolean when_charging_checked = PrefsManager.getBooleanPreference(this, "when_charging", false);
        if (when_charging_checked)
        {
            if (UtilitiesManager.isCharging(this))
            {
                if (WifiConnManager.isWifiDisabled(this))
                {
                    Log.d(LOG_TAG, "CHARGING: Turning on Wifi.");
                    EventLogManager.writeLog(this, "CHARGING: Turning on Wifi.");
                    WifiConnManager.enableWifi();
                }
                // Only while charging, so a battery broadcast on battery keeps a pending
                // screen-off timer.
                cancelAllAlarms();
            }
        }
    }

    /**
     * The timer starts only with when_screen_off set and Wi-Fi not disabled. The charging rule
     * then applies as in onStartCommand.
     */
    private void onScreenOff()
    {
        Log.d(LOG_TAG, "AutoWifiService -->> onScreenOff Received");

        boolean when_screen_off_checked = PrefsManager.getBooleanPreference(this, "when_screen_off", false);
        if (when_screen_off_checked && ! WifiConnManager.isWifiDisabled(this))
        {
            Log.d(LOG_TAG, "AutoWifiService -->> when_screen_off and !isWifiDisabled: true");

            boolean when_charging_checked = PrefsManager.getBooleanPreference(this, "when_charging", false);
            if (when_charging_checked)
            {
                Log.d(LOG_TAG, "AutoWifiService -->> when_charging_checked: true");

                if (!UtilitiesManager.isCharging(this))
                {
                    Log.d(LOG_TAG, "AutoWifiService -->> when_charging_checked: true but not charging");
                    scheduleScreenOff();
                }
            }
            else //not when_charging
            {
                Log.d(LOG_TAG, "AutoWifiService -->> when_charging_checked: false");
                scheduleScreenOff();
            }
        }
    }

    /**
     * A null active network is taken as no connection. If Wi-Fi is still enabled, a 30-second
     * not_connected alarm is set. Each further change while disconnected schedules it again, which
     * replaces the pending alarm and pushes it back.
     */
    private void onConnectionChanged()
    {
        boolean when_not_connected_checked = PrefsManager.getBooleanPreference(this, "when_not_connected", false);
        if (when_not_connected_checked)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo == null) //not connected
            {
                if (!WifiConnManager.isWifiDisabled(getBaseContext()))
                    AlarmScheduleManager.scheduleAlarm(this, "not_connected");
            }
        }
    }

    /**
     * Cancels three of the four alarm types; not_connected is not among them.
     */
    private void cancelAllAlarms()
    {
        AlarmScheduleManager.cancelAlarm(this, "screen_off");
        AlarmScheduleManager.cancelAlarm(this, "periodic_enable");
        AlarmScheduleManager.cancelAlarm(this, "periodic_disable");
    }

    /**
     * The logged minutes come from the preference as stored, so a value of 0 logs "0 minutes" even
     * though scheduleAlarm waits 5 seconds.
     */
    private void scheduleScreenOff()
    {
        Log.d(LOG_TAG, "AutoWifiService -->> SCREEN OFF: Timer started. (" + PrefsManager.getIntegerPreference(this, "minutes_to_wait") + " minutes)");
        EventLogManager.writeLog(this, "SCREEN OFF: Timer started. (" + PrefsManager.getIntegerPreference(this, "minutes_to_wait") + " minutes)");
        AlarmScheduleManager.scheduleAlarm(this, "screen_off");
    }

    private void createForegroundNotification()
    {
        // Channels exist only from API 26. The builder below posts to the same CHANNEL_ID.
        String CHANNEL_ID = "ch_autowifi";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //Android 8 and above
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Auto Wifi Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Auto Wifi is running")
                .setContentText("Tap to open the app.")
                .build();

        // Uses 710 as the notification id. stopForeground(true) in the stop path removes this
        // notification.
        startForeground(710, notification);
    }

    @Override
    public void onDestroy()
    {
        try{
            // unregisterReceiver throws when this instance never registered the receiver, as when
            // it is destroyed without a plain start. The exception is printed and ignored.
            unregisterReceiver(myReceiver);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
