/*
 * Writes two event lines and opens the log screen from the main screen's event_log entry. It
 * checks that the list shows both lines and that deletion goes through a confirmation dialog: No
 * keeps both the list and the stored log, while Yes empties both.
 */
package com.sytalor.autowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The event log screen. */
@RunWith(RobolectricTestRunner.class)
public class EventLogActivityTest {

    @Test
    public void eventLogListsLinesAndDeletesOnlyOnYes() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first_run keeps the first-run dialog from covering the main screen.
        PrefsManager.setBooleanPreference(app, "first_run", false);
        EventLogManager.writeLog(app, "ENABLED: Auto Wifi Service has been started.");
        EventLogManager.writeLog(app, "SCREEN OFF: Timer started. (0 minutes)");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference("event_log").performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        EventLogActivity activity = Robolectric.buildActivity(EventLogActivity.class, open).setup().get();
        RecyclerView list = activity.findViewById(R.id.eventLogRecycler);
        // Measuring and laying out the RecyclerView makes it bind its rows, which getChildAt
        // needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());
        // Each row shows a prefix, then " - ", then the logged message, so only the end of the
        // text is checked.
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.event)).getText().toString()
                .endsWith(" - SCREEN OFF: Timer started. (0 minutes)"));

        shadowOf(activity).clickMenuItem(R.id.action_delete_event_log);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No leaves both the adapter and the stored lines unchanged.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, EventLogManager.readLog(app).size());

        shadowOf(activity).clickMenuItem(R.id.action_delete_event_log);
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // Yes clears the adapter and the stored log together.
        assertTrue(EventLogManager.readLog(app).isEmpty());

        // Up leads to the main screen.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
