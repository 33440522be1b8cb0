/*
 * Opens the main screen under Robolectric and drives its preference entries. Results are read back
 * from PrefsManager, the shown titles, started activity intents and the su log file. Without
 * first_run cleared the first-run dialog opens on start, so tests that do not check that dialog
 * clear it before open(). The minutes and hours pickers are dialogs with a SeekBar, a number label
 * and OK and Cancel buttons, and only OK writes the preference.
 */
package com.sytalor.autowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The main screen and its entries. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Deleted in setUp so each test reads only the su commands it caused.
     */
    private static final File SU_LOG = new File("target/su.log");
    /**
     * The entries the main screen must offer; the first test checks that each key resolves to a
     * preference.
     */
    private static final String[] KEYS = {"check_wifi_usage", "when_not_connected", "when_screen_off",
            "minutes_to_wait", "when_unlocked", "when_charging", "when_periodic", "hours_periodic",
            "install_system_app", "notification_channel", "request_su_access", "usage_access_permission", "event_log"};

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SU_LOG.delete();
    }

    @Test
    public void mainScreenShowsToolbarSwitchPreferencesAndFirstRunDialog() {
        open();
        assertEquals("Auto Wifi", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(activity.getSupportActionBar().getCustomView() instanceof Switch);
        for (String key : KEYS) assertNotNull(key, pref(key));
        // first_run is unset here, so the first-run dialog is showing and has an OK button.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
    }

    @Test
    public void triggerCheckboxesAreStoredAndShowTheirRows() {
        PrefsManager.setBooleanPreference(app, "first_run", false);
        open();
        // minutes_to_wait stays hidden until when_screen_off is checked and hides again once it is
        // cleared; hours_periodic follows when_periodic the same way.
        assertFalse(pref("minutes_to_wait").isVisible());
        pref("when_screen_off").performClick();
        assertTrue(PrefsManager.getBooleanPreference(app, "when_screen_off", false));
        assertTrue(pref("minutes_to_wait").isVisible());
        pref("when_screen_off").performClick();
        assertFalse(PrefsManager.getBooleanPreference(app, "when_screen_off", true));
        assertFalse(pref("minutes_to_wait").isVisible());

        assertFalse(pref("hours_periodic").isVisible());
        pref("when_periodic").performClick();
        assertTrue(PrefsManager.getBooleanPreference(app, "when_periodic", false));
        assertTrue(pref("hours_periodic").isVisible());
        pref("when_periodic").performClick();
        assertFalse(pref("hours_periodic").isVisible());
    }

    @Test
    public void minutesPickerOkSavesWhatItShowsAndCancelKeeps() {
        PrefsManager.setBooleanPreference(app, "first_run", false);
        PrefsManager.setIntegerPreference(app, "minutes_to_wait", 15);
        open();
        // The title reads the stored minutes, so a stored 15 gives "for 15 minutes.".
        assertEquals("for 15 minutes.", pref("minutes_to_wait").getTitle());

        pref("minutes_to_wait").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("15 Minutes", ((TextView) picker.findViewById(R.id.seekBarNumber)).getText().toString());
        // OK with the picker untouched stores the value it opened with, 15.
        picker.findViewById(R.id.ok).performClick();
        assertEquals(15, PrefsManager.getIntegerPreference(app, "minutes_to_wait"));

        pref("minutes_to_wait").performClick();
        picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.seekBar)).setProgress(40);
        picker.findViewById(R.id.cancel).performClick();
        assertFalse(picker.isShowing());
        assertEquals(15, PrefsManager.getIntegerPreference(app, "minutes_to_wait"));
        assertEquals("for 15 minutes.", pref("minutes_to_wait").getTitle());

        pref("minutes_to_wait").performClick();
        picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.seekBar)).setProgress(40);
        // OK after moving to 40 stores 40 and updates the title to match.
        picker.findViewById(R.id.ok).performClick();
        assertEquals(40, PrefsManager.getIntegerPreference(app, "minutes_to_wait"));
        assertEquals("for 40 minutes.", pref("minutes_to_wait").getTitle());
    }

    @Test
    public void hoursPickerStoresZeroBasedHours() {
        PrefsManager.setBooleanPreference(app, "first_run", false);
        PrefsManager.setIntegerPreference(app, "hours_periodic", 3);
        open();
        // Hours are stored one below what is shown: a stored 3 reads "4 hours.".
        assertEquals("4 hours.", pref("hours_periodic").getTitle());

        pref("hours_periodic").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(3, PrefsManager.getIntegerPreference(app, "hours_periodic"));

        pref("hours_periodic").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        SeekBar seekBar = picker.findViewById(R.id.seekBar);
        // A maximum of 11 allows progress 0 to 11, that is 1 to 12 hours; progress 5 shows "6
        // Hours" and stores 5.
        assertEquals(11, seekBar.getMax());
        seekBar.setProgress(5);
        assertEquals("6 Hours", ((TextView) picker.findViewById(R.id.seekBarNumber)).getText().toString());
        picker.findViewById(R.id.ok).performClick();
        assertEquals(5, PrefsManager.getIntegerPreference(app, "hours_periodic"));
        assertEquals("6 hours.", pref("hours_periodic").getTitle());
    }

    @Test
    public void firstRunInstallSendsRootCommandsAndHidesEntry() throws Exception {
        open();
        // OK in the first-run dialog sends su commands that remount /system read-write, name the
        // priv-app APK path and reboot, then marks first_run done and sets system_app.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        String su = new String(Files.readAllBytes(SU_LOG.toPath()));
        assertTrue(su.contains("mount -o remount,rw /system"));
        assertTrue(su.contains("/system/priv-app/AutoWifi/AutoWifi.apk"));
        assertTrue(su.contains("reboot"));
        assertFalse(PrefsManager.getBooleanPreference(app, "first_run", true));
        assertTrue(PrefsManager.getBooleanPreference(app, "system_app", false));

        // Reopening the screen with system_app set hides the install entry.
        open();
        assertFalse(pref("install_system_app").isVisible());
    }

    @Test
    public void requestRootAccessStartsSu() throws Exception {
        PrefsManager.setBooleanPreference(app, "first_run", false);
        open();
        pref("request_su_access").performClick();
        // su runs in its own process; give it a moment to record its start.
        for (int i = 0; i < 50 && !SU_LOG.exists(); i++) Thread.sleep(100);
        // Polling gives up after 50 rounds of 100 ms, about 5 s; by then the file must start with
        // "su".
        assertTrue(new String(Files.readAllBytes(SU_LOG.toPath())).startsWith("su"));
    }

    @Test
    public void systemSettingsEntriesOpenTheirSettings() {
        PrefsManager.setBooleanPreference(app, "first_run", false);
        open();
        pref("notification_channel").performClick();
        Intent channel = shadowOf(app).getNextStartedActivity();
        // The notification entry opens the settings of channel ch_autowifi for this package; the
        // usage entry opens the usage access list.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("ch_autowifi", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        pref("usage_access_permission").performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the fragment commit and posted dialog work run before preferences are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(String key) {
        // The preferences live in the fragment placed in R.id.container.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment.findPreference(key);
    }
}
