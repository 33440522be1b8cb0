/*
 * Drives the Wi-Fi automation end to end under Robolectric. Each test sets preferences through
 * PrefsManager, then starts the service or delivers a broadcast or alarm, and reads the outcome
 * from three places: scheduled alarms from the shadow AlarmManager, Wi-Fi commands from the su log
 * file, and event lines from EventLogManager. Every test starts with Wi-Fi on and no su log. Each
 * broadcast must be followed by idling the main looper, and where ScreenOffReceiver runs, by
 * waiting on its asynchronous result. Alarms are fired through their PendingIntent, so the
 * receiver named in the saved intent is the one that runs.
 */
package com.sytalor.autowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The service, its alarms and the receivers that they fire. */
@RunWith(RobolectricTestRunner.class)
public class AutoWifiServiceTest {

    /**
     * Commands that reached su are read from this file. setUp deletes it, so a test asserting that
     * it does not exist is checking that no root command ran at all.
     */
    private static final File SU_LOG = new File("target/su.log");

    private Application app;
    private AlarmManager alarmManager;

    /**
     * Wi-Fi starts enabled because the screen-off and not-connected paths are exercised from an
     * enabled state; tests that need it off call setWifi(false) themselves.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarmManager = app.getSystemService(AlarmManager.class);
        setWifi(true);
        SU_LOG.delete();
    }

    @Test
    public void switchStartsForegroundServiceAndStopsIt() {
        // Clearing first_run keeps the first-run dialog from opening over the main screen, so the
        // toolbar switch can be clicked.
        PrefsManager.setBooleanPreference(app, "first_run", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch toggle = (Switch) activity.getSupportActionBar().getCustomView();

        toggle.performClick();
        assertTrue(PrefsManager.getBooleanPreference(app, "auto_wifi_enabled", false));
        // The switch only records a start request; the service is built from that intent and run
        // through create and startCommand so its foreground notification can be checked.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<AutoWifiService> service = Robolectric.buildService(AutoWifiService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Auto Wifi is running", shadowOf(notification).getContentTitle());
        assertTrue(log().contains("ENABLED: Auto Wifi Service has been started."));

        toggle.performClick();
        assertFalse(PrefsManager.getBooleanPreference(app, "auto_wifi_enabled", true));
        // Switching off also arrives as a started-service intent, carrying the stop action;
        // feeding it to the same controller checks that the service stops itself and leaves the
        // foreground.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_FOREGROUND_ACTION", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(log().contains("DISABLED: Auto Wifi Service has been stopped."));
    }

    @Test
    public void screenOffStartsTimerUnlessCharging() {
        PrefsManager.setBooleanPreference(app, "when_screen_off", true);
        startService();

        // The implicit screen-off broadcast reaches only receivers the running service registered,
        // and idle() is what delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertReceiver(ScreenOffReceiver.class, alarm);
        // With minutes_to_wait unset the log reports 0 minutes and the alarm lands about 5000 ms
        // ahead; the 1000 ms delta absorbs time passing during the test.
        assertEquals(System.currentTimeMillis() + 5000, alarm.getTriggerAtMs(), 1000);
        assertTrue(log().contains("SCREEN OFF: Timer started. (0 minutes)"));

        // With when_charging on, a battery change on battery keeps the timer; charging cancels it and keeps Wi-Fi.
        PrefsManager.setBooleanPreference(app, "when_charging", true);
        setCharging(false);
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        setCharging(true);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        // The charging state persists as a sticky broadcast, so this second screen-off sees it and
        // schedules no new alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void serviceStartedWhileScreenOffStartsTimer() {
        PrefsManager.setIntegerPreference(app, "minutes_to_wait", 10);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // The screen is already off when the service starts, so the timer is set at startup
        // without any screen-off broadcast: 10 minutes gives 10 * 60 * 1000 = 600000 ms ahead.
        startService();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertReceiver(ScreenOffReceiver.class, alarm);
        assertEquals(System.currentTimeMillis() + 10 * 60 * 1000, alarm.getTriggerAtMs(), 1000);
    }

    @Test
    public void serviceRestartedWithoutIntentRunsInForegroundAndListens() {
        PrefsManager.setBooleanPreference(app, "when_screen_off", true);
        AutoWifiService service = Robolectric.setupService(AutoWifiService.class);
        // A null intent is what onStartCommand receives when the system restarts a service; even
        // then the service must go foreground and register its receivers.
        service.onStartCommand(null, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertReceiver(ScreenOffReceiver.class, shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void screenOffAlarmTurnsWifiOffAndSetsPeriodicAlarm() throws Exception {
        PrefsManager.setBooleanPreference(app, "when_periodic", true);
        PrefsManager.setIntegerPreference(app, "hours_periodic", 2);
        // hours_periodic 2 puts the next periodic alarm 3 hours after Wi-Fi goes off, because
        // stored hours are one less than those shown: 3 * 60 * 60 * 1000 = 10800000 ms.
        AlarmScheduleManager.scheduleAlarm(app, "screen_off");

        fire(shadowOf(alarmManager).peekNextScheduledAlarm());
        // ScreenOffReceiver finishes its work asynchronously, so the su log is read only after its
        // pending result completes.
        awaitScreenOffReceiver();
        assertTrue(suLog().contains("svc wifi disable"));
        assertTrue(log().contains("SCREEN OFF: Timer Finished. Turning off Wifi."));
        ShadowAlarmManager.ScheduledAlarm periodic = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertReceiver(PeriodicEnableReceiver.class, periodic);
        assertEquals(System.currentTimeMillis() + 3 * 60 * 60 * 1000, periodic.getTriggerAtMs(), 1000);
    }

    @Test
    public void screenOffAlarmDoesNothingWhileWifiIsOff() throws Exception {
        setWifi(false);
        // An explicit broadcast to ScreenOffReceiver reaches it the same way its alarm does,
        // without scheduling one.
        app.sendBroadcast(new Intent(app, ScreenOffReceiver.class));
        idle();
        awaitScreenOffReceiver();
        // With Wi-Fi already off nothing is written anywhere: no su file and an empty event log.
        assertFalse(SU_LOG.exists());
        assertTrue(log().isEmpty());
    }

    @Test
    public void usageCheckTurnsWifiOffOnceTrafficIsStillAndKeepsItWhenScreenIsOn() throws Exception {
        PrefsManager.setBooleanPreference(app, "check_wifi_usage", true);
        app.sendBroadcast(new Intent(app, ScreenOffReceiver.class));
        idle();
        awaitScreenOffReceiver();
        // The screen is still on, so this first delivery leaves Wi-Fi alone even with the usage
        // check enabled.
        assertFalse(SU_LOG.exists());

        // Once the screen is off the usage check runs, and with no traffic set up here it ends in
        // turning Wi-Fi off.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(app, ScreenOffReceiver.class));
        idle();
        // The sampling sleeps off the main thread.
        assertTrue(System.currentTimeMillis() - start < 5000);
        awaitScreenOffReceiver();
        assertTrue(suLog().contains("svc wifi disable"));
    }

    @Test
    public void usageCheckKeepsWifiWhileTrafficFlowsAndRetriesLater() throws Exception {
        PrefsManager.setBooleanPreference(app, "check_wifi_usage", true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Traffic keeps arriving: each window holds the bytes received during it.
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        // The replaced service reports 1000 bytes per millisecond of any queried window, so a 2000
        // ms window gives 2000000 bytes and every sample sees traffic.
        context.setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(app, null) {
            @Override
            public NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long startTime, long endTime) {
                return new NetworkStats.Bucket() {
                    @Override
                    public long getRxBytes() {
                        return (endTime - startTime) * 1000;
                    }
                };
            }
        });

        app.sendBroadcast(new Intent(app, ScreenOffReceiver.class));
        idle();
        awaitScreenOffReceiver();
        // Busy Wi-Fi is left on and logged as in use, and a new ScreenOffReceiver alarm is set to
        // check again.
        assertFalse(SU_LOG.exists());
        assertTrue(log().contains("IN USE: Wifi in use, retry in wait time."));
        assertReceiver(ScreenOffReceiver.class, shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void unlockTurnsWifiOnAndCancelsAlarms() throws Exception {
        setWifi(false);
        startService();
        AlarmScheduleManager.scheduleAlarm(app, "screen_off");

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertFalse(SU_LOG.exists());
        // With when_unlocked unset, unlocking neither runs su nor cancels the pending screen_off
        // alarm.
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        // Once the preference is enabled, unlocking runs the enable command, logs it and clears
        // the scheduled alarm.
        PrefsManager.setBooleanPreference(app, "when_unlocked", true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(suLog().contains("svc wifi enable"));
        assertTrue(log().contains("DEVICE UNLOCKED: Turning on Wifi."));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void chargingTurnsWifiOnAndCancelsAlarms() throws Exception {
        PrefsManager.setBooleanPreference(app, "when_charging", true);
        setWifi(false);
        startService();
        // The periodic_enable alarm is set up only so the test can see charging cancel it.
        AlarmScheduleManager.scheduleAlarm(app, "periodic_enable");

        setCharging(true);
        assertTrue(suLog().contains("svc wifi enable"));
        assertTrue(log().contains("CHARGING: Turning on Wifi."));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void lostConnectionTurnsWifiOffAfter30Seconds() throws Exception {
        PrefsManager.setBooleanPreference(app, "when_not_connected", true);
        startService();
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        // A null active network is how a lost connection appears to the service here.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertReceiver(NotConnectedReceiver.class, alarm);
        // The not-connected alarm lands 30 * 1000 = 30000 ms after the connectivity change.
        assertEquals(System.currentTimeMillis() + 30 * 1000, alarm.getTriggerAtMs(), 1000);

        fire(alarm);
        assertTrue(suLog().contains("svc wifi disable"));
        assertTrue(log().contains("NOT CONNECTED: Turning off Wifi."));
    }

    @Test
    public void notConnectedAlarmKeepsWifiOnceConnected() {
        // Sent directly while the default network is still active and Wi-Fi is on, the receiver
        // finds a connection and runs no su command.
        app.sendBroadcast(new Intent(app, NotConnectedReceiver.class));
        idle();
        assertFalse(SU_LOG.exists());
    }

    @Test
    public void periodicAlarmsSwitchWifiAndSetNextAlarms() throws Exception {
        // The enable receiver runs two root commands, turning Wi-Fi on and disabling device idle,
        // then schedules the disable alarm 5 * 60 * 1000 = 300000 ms out.
        app.sendBroadcast(new Intent(app, PeriodicEnableReceiver.class));
        idle();
        assertTrue(suLog().contains("svc wifi enable"));
        assertTrue(suLog().contains("dumpsys deviceidle disable"));
        assertTrue(log().contains("PERIODIC: Turning on Wifi."));
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertReceiver(PeriodicDisableReceiver.class, next);
        assertEquals(now + 5 * 60 * 1000, next.getTriggerAtMs(), 1000);
        // Two alarms are pending after the enable; the earliest, the disable alarm, is the one
        // fired next.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        // Deleting the su log separates the disable receiver's commands from the enable
        // receiver's.
        SU_LOG.delete();
        fire(next);
        assertTrue(suLog().contains("svc wifi disable"));
        assertTrue(suLog().contains("dumpsys deviceidle enable"));
        assertTrue(log().contains("PERIODIC: Turning off Wifi."));
    }

    private void startService() {
        // Runs onCreate and onStartCommand with an explicit intent, then idles so the service's
        // receivers and any alarms it sets are in place before the test sends broadcasts.
        Robolectric.buildService(AutoWifiService.class, new Intent(app, AutoWifiService.class)).create().startCommand(0, 1);
        idle();
    }

    private void setWifi(boolean enabled) {
        app.getSystemService(WifiManager.class).setWifiEnabled(enabled);
    }

    private void setCharging(boolean charging) {
        // A sticky broadcast both reaches registered receivers and stays readable by
        // UtilitiesManager.isCharging, which reads the last battery intent through a null
        // receiver.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();
    }

    /** Fires an alarm as AlarmManager does, through its PendingIntent. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Cancelling first mirrors a one-shot alarm leaving the schedule when it fires, so
        // peekNextScheduledAlarm afterwards shows only the alarms the receiver set.
        alarmManager.cancel(alarm.operation);
        alarm.operation.send();
        idle();
    }

    /** Waits for the work that ScreenOffReceiver runs off the main thread. */
    private void awaitScreenOffReceiver() throws Exception {
        // Each registered ScreenOffReceiver is waited on through the future of its original
        // pending result, which completes when its async work finishes; the 60 s limit makes a
        // hung receiver fail the test instead of blocking it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (!(wrapper.broadcastReceiver instanceof ScreenOffReceiver)) continue;
            ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(wrapper.broadcastReceiver).getOriginalPendingResult());
            result.getFuture().get(60, TimeUnit.SECONDS);
        }
    }

    private static void assertReceiver(Class<?> receiver, ShadowAlarmManager.ScheduledAlarm alarm) {
        // Matches the receiver by the class name of the component in the PendingIntent's saved
        // intent.
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private static void idle() {
        // Broadcasts and posted work are delivered only when the main looper is idled, so every
        // broadcast here is followed by idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String log() {
        // Joining the lines lets contains() match a message anywhere in the log, and an empty log
        // joins to an empty string.
        return String.join("\n", EventLogManager.readLog(app));
    }

    private static String suLog() throws Exception {
        // Throws if su never ran, because the file is then missing; tests check SU_LOG.exists()
        // when that is the expected outcome.
        return new String(Files.readAllBytes(SU_LOG.toPath()));
    }
}
