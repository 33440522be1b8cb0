/*
 * Builds one-shot alarms for four named alarm types and cancels them again, each alarm firing a
 * broadcast to its own receiver class. Both methods turn the type string into a case number and
 * then build the PendingIntent from the same request code and receiver, so the intent rebuilt on
 * cancel matches the scheduled one. Scheduling again with the same type replaces the pending
 * alarm, because AlarmManager keys alarms by an equal PendingIntent.
 */
package com.sytalor.autowifi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class AlarmScheduleManager
{
    /**
     * The delay depends on the type, and the trigger time is the current wall-clock time plus that
     * delay. An unknown type leaves caseId at -1, matches no case and schedules nothing.
     */
    static void scheduleAlarm(Context context, String alarmType)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = null;
        int hours, minutes, delay;

        //CASE ID
        int caseId = -1;
        // Each known type gets a number from 0 to 3. Request codes 1 to 4 are used below, one per
        // receiver, so each type has its own PendingIntent.
        switch(alarmType) {
            case "periodic_enable":
                caseId = 0;
                break;
            case "periodic_disable":
                caseId = 1;
                break;
            case "screen_off":
                caseId = 2;
                break;
            case "not_connected":
                caseId = 3;
                break;
        }

        switch (caseId)
        {
            case 0:
                pi = PendingIntent.getBroadcast(context, 1, new Intent(context, PeriodicEnableReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // Example: hours_periodic of 2 becomes 3 hours, a delay of 3 × 3,600,000 =
                // 10,800,000 ms. The product is computed as an int, so it stays in range only
                // while hours, after the increment, is at most 596.
                hours = PrefsManager.getIntegerPreference(context, "hours_periodic");
                hours++; //one hour more than the configured value
                delay = (1000 * 60 * 60) * hours;
                // The same PendingIntent is also passed as the alarm-clock show intent.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, pi), pi);
                break;
            case 1:
                pi = PendingIntent.getBroadcast(context, 2, new Intent(context, PeriodicDisableReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // Fixed five minutes, 300,000 ms, with no preference involved.
                delay = 1000 * 60 * 5;
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, pi), pi);
                break;
            case 2:
                pi = PendingIntent.getBroadcast(context, 3, new Intent(context, ScreenOffReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                minutes = PrefsManager.getIntegerPreference(context, "minutes_to_wait");
                // Example: a minutes_to_wait of 10 gives 600,000 ms. Only an exact 0 is replaced
                // below.
                delay = (1000 * 60) * minutes;
                if (delay == 0) delay = 1000 * 5; //0 minutes means 5 seconds
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, pi), pi);
                break;
            case 3:
                pi = PendingIntent.getBroadcast(context, 4, new Intent(context, NotConnectedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // Fixed 30 seconds, 30,000 ms.
                delay = 1000 * 30;
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, pi), pi);
                break;
        }
    }

    /**
     * The PendingIntent is rebuilt rather than kept, so a cancel works in a later process too.
     * Because FLAG_UPDATE_CURRENT creates the PendingIntent when none exists, pi is non-null for
     * every known type even if nothing was scheduled.
     */
    static void cancelAlarm(Context context, String alarmType)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = null;

        //CASE ID
        int caseId = -1;
        switch(alarmType) {
            case "periodic_enable":
                caseId = 0;
                break;
            case "periodic_disable":
                caseId = 1;
                break;
            case "screen_off":
                caseId = 2;
                break;
            case "not_connected":
                caseId = 3;
                break;
        }

        switch (caseId)
        {
            case 0:
                pi = PendingIntent.getBroadcast(context, 1, new Intent(context, PeriodicEnableReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 1:
                pi = PendingIntent.getBroadcast(context, 2, new Intent(context, PeriodicDisableReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 2:
                pi = PendingIntent.getBroadcast(context, 3, new Intent(context, ScreenOffReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 3:
                pi = PendingIntent.getBroadcast(context, 4, new Intent(context, NotConnectedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }

        // pi is null only for an unknown type string.
        if (pi != null) alarmManager.cancel(pi);
    }
}
