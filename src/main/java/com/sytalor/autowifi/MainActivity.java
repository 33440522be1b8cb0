/*
 * Main settings screen for automatic Wi-Fi control. An action-bar switch stores auto_wifi_enabled
 * and starts or stops AutoWifiService, while an embedded preference fragment shows the trigger
 * options and links to system pages. The first-run root install dialog and the minute and hour
 * pickers are static helpers; the pickers save through PrefsManager and retitle rows held in the
 * static minutesToWait and hoursPeriodic fields, which the fragment must set first. applyTheme
 * sets style and accent from stored strings before any view is inflated, and the static
 * themeChanged flag makes onResume recreate the activity.
 */
package com.sytalor.autowifi;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener
{
    private static String LOG_TAG;
    /**
     * Set by the fragment's whenScreenOffPreference and retitled by minutePickerDialog after OK,
     * so the dialog relies on that call having run.
     */
    private static Preference minutesToWait;
    /**
     * Counterpart of minutesToWait for the periodic hours row, set in whenPeriodicPreference and
     * retitled by hourPickerDialog.
     */
    private static Preference hoursPeriodic;
    /**
     * Last minute value from the picker, 0 to 60.
     */
    private static int minutes;
    /**
     * Hour offset from the picker, 0 to 11; labels and titles show it plus 1.
     */
    private static int hours;
    /**
     * Checked and cleared in onResume, which then recreates the activity so applyTheme runs again
     * with the new settings.
     */
    static boolean themeChanged = false;

    /**
     * Attaches the shared listener, then fires it once with the stored value so a checkbox matches
     * SharedPreferences when the screen opens. Checkbox keys are read as booleans defaulting to
     * false; all others are read as strings defaulting to empty, which the listener ignores.
     */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        if (preference instanceof CheckBoxPreference)
        {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), false));
        }
        else
        {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }


    /**
     * Acts only on checkboxes, copying the value into their checked state; returning true accepts
     * every change so it is saved.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) ->
    {
        if (preference instanceof CheckBoxPreference)
        {
            CheckBoxPreference switchPreference = (CheckBoxPreference) preference;
            switchPreference.setChecked((boolean) value);
        }
        return true;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView so the inflated layout and toolbar use the chosen style
        // and accent.
        applyTheme(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Switch tgl = new Switch(this);
        ActionBar actionBar = getSupportActionBar();
        // Turns on only DISPLAY_SHOW_CUSTOM, leaving the other display options as they were, so
        // the custom switch added below is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setTitle("Auto Wifi");

        // Get log tag from strings.xml
        LOG_TAG = this.getResources().getString(R.string.log_tag);

        Log.d(LOG_TAG, "MainActivity -->> App Started");

        // first_run defaults to true and is cleared only by the root install step, so until then
        // the install dialog opens on every launch.
        if (PrefsManager.getBooleanPreference(this, "first_run", true)) {
            Log.d(LOG_TAG, "MainActivity -->> first_run: true");
            MainActivity.firstRunDialog(this);
        }
        else
        {
            Log.d(LOG_TAG, "MainActivity -->> first_run: false");
        }

        // Setting the checked state before the listener is attached below keeps this restore from
        // starting the service again.
        if (PrefsManager.getBooleanPreference(this, "auto_wifi_enabled", false))
        {
            tgl.setChecked(true);
        }

        // The switch sits at the end of the action bar, vertically centred, with a 25-pixel end
        // margin.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL);

        params.setMarginEnd(25);
        actionBar.setCustomView(tgl, params);
        tgl.setOnCheckedChangeListener(this);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new MainPreferenceFragment())
                .commit();
    }

    public void onResume() {
        super.onResume();
        if (themeChanged) {
            themeChanged = false;
            restartActivity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        // The preference is saved first, whether or not starting or stopping the service then
        // succeeds.
        PrefsManager.setBooleanPreference(this, "auto_wifi_enabled", checked);

        Intent intent = new Intent(this, AutoWifiService.class);

        if (checked)
        {
            // first_run stays true until the root install has run, so it serves here as the test
            // for a non-system install; the service still starts.
            if (PrefsManager.getBooleanPreference(this, "first_run", true))
                Toast.makeText(this, "Auto Wifi is not installed as a system app. " +
                        "All features may not function properly.", Toast.LENGTH_SHORT).show();
            // If the version is Oreo or above, start as a foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        }
        else
        {
            // Stopping goes through startService with an action the service must recognise, not
            // through stopService.
            intent.setAction("STOP_FOREGROUND_ACTION");
            startService(intent);
        }
    }

    /**
     * Preference screen loaded from R.xml.main_settings; each helper looks up one key and wires
     * its click behaviour, and the click listeners return false so the default handling still
     * runs.
     */
    public static class MainPreferenceFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.main_settings, rootKey);

            // requireNonNull makes a key missing from main_settings fail here with an exception.
            bindPreferenceSummaryToValue(Objects.requireNonNull(findPreference("check_wifi_usage")));
            bindPreferenceSummaryToValue(Objects.requireNonNull(findPreference("when_not_connected")));
            bindPreferenceSummaryToValue(Objects.requireNonNull(findPreference("when_screen_off")));
            bindPreferenceSummaryToValue(Objects.requireNonNull(findPreference("when_unlocked")));
            bindPreferenceSummaryToValue(Objects.requireNonNull(findPreference("when_charging")));
            bindPreferenceSummaryToValue(Objects.requireNonNull(findPreference("when_periodic")));

            // These run after binding, and two of them set the static rows the picker dialogs
            // retitle.
            installSystemApp();
            whenScreenOffPreference();
            whenPeriodicPreference();
            notificationChannelPreference();
            requestSuAccess();
            usageAccessPreference();
            eventLogPreference();
        }

        @Override
        protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen)
        {
            // Category headers lose the start padding of all their inner layouts, and other rows
            // hide the icon frame when they have no icon, so no empty icon space is kept.
            return new PreferenceGroupAdapter(preferenceScreen) {
                @Override
                public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                    super.onBindViewHolder(holder, position);
                    Preference preference = getItem(position);
                    if (preference instanceof PreferenceCategory)
                        setZeroPaddingToLayoutChildren(holder.itemView);
                    else {
                        View iconFrame = holder.itemView.findViewById(R.id.icon_frame);
                        if (iconFrame != null) {
                            iconFrame.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            };
        }

        void installSystemApp() {
            Preference preference = findPreference("install_system_app");
            // Once system_app is true the entry is disabled and hidden, though its click listener
            // is still attached.
            if (preference != null) {
                if (PrefsManager.getBooleanPreference(Objects.requireNonNull(getContext()), "system_app", false)) {
                    preference.setEnabled(false);
                    preference.setVisible(false);
                }
                preference.setOnPreferenceClickListener(preference1 -> {
                    MainActivity.firstRunDialog(getContext());
                    return false;
                });
            }
        }

        /**
         * The minutes_to_wait row is shown only while when_screen_off is checked, and its title
         * follows the stored minutes, e.g. 15 gives "for 15 minutes.".
         */
        void whenScreenOffPreference() {
            Preference preference = findPreference("when_screen_off");
            minutesToWait = findPreference("minutes_to_wait");

            if (minutesToWait != null) minutesToWait.setTitle(String.format("for %s minutes.",
                    PrefsManager.getIntegerPreference(Objects.requireNonNull(getContext()), "minutes_to_wait")));

            if (!PrefsManager.getBooleanPreference(Objects.requireNonNull(getContext()), "when_screen_off", false))
                minutesToWait.setVisible(false);

            minutesToWait.setOnPreferenceClickListener(preference1 -> {
                MainActivity.minutePickerDialog(getContext());
                return false;
            });

            // Shows or hides the minutes row to follow the checkbox state read inside the click
            // listener.
            if (preference != null) preference.setOnPreferenceClickListener(preference1 -> {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference1;
                minutesToWait.setVisible(checkBoxPreference.isChecked());
                return false;
            });
        }

        /**
         * Stored hours_periodic is an offset, so the title adds 1: a stored 0 reads "1 hours." and
         * 11 reads "12 hours.".
         */
        void whenPeriodicPreference() {
            Preference preference = findPreference("when_periodic");
            hoursPeriodic = findPreference("hours_periodic");

            if (hoursPeriodic != null) hoursPeriodic.setTitle(String.format("%s hours.",
                    PrefsManager.getIntegerPreference(Objects.requireNonNull(getContext()), "hours_periodic") + 1));

            if (!PrefsManager.getBooleanPreference(Objects.requireNonNull(getContext()), "when_periodic", false))
                hoursPeriodic.setVisible(false);

            hoursPeriodic.setOnPreferenceClickListener(preference1 -> {
                MainActivity.hourPickerDialog(getContext());
                return false;
            });

            if (preference != null) preference.setOnPreferenceClickListener(preference1 -> {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference1;
                hoursPeriodic.setVisible(checkBoxPreference.isChecked());
                return false;
            });
        }

        void notificationChannelPreference() {
            Preference preference = findPreference("notification_channel");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The channel object is built only for its id, to open the system settings for
                // the service's channel "ch_autowifi". Below Oreo there are no channels, so the entry is disabled.
                NotificationChannel channel = new NotificationChannel("ch_autowifi",
                        "Auto Wifi Channel", NotificationManager.IMPORTANCE_MIN);

                if (preference != null) preference.setOnPreferenceClickListener(preference1 -> {
                    // Opens the system settings page for that one channel, with the app's package
                    // name and the channel id as extras.
                    startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, Objects.requireNonNull(getContext()).getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId()));
                    return false;
                });
            }
            else if (preference != null) preference.setEnabled(false);
        }

        /**
         * Starts an su process without writing to it or waiting for it; the launch is the whole
         * action, and exec failures are only printed.
         */
        void requestSuAccess() {
            Preference preference = findPreference("request_su_access");
            if (preference != null) {
                preference.setOnPreferenceClickListener(preference1 -> {
                    try {Runtime.getRuntime().exec("su");
                    } catch (Exception e){ e.printStackTrace(); }
                    return false;
                });
            }
        }

        void usageAccessPreference() {
            Preference preference = findPreference("usage_access_permission");
            if (preference != null) {
                preference.setOnPreferenceClickListener(preference1 -> {
                    // Opens the system usage access list, where the user grants the permission by
                    // hand.
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    return false;
                });
            }
        }

        void eventLogPreference() {
            Preference preference = findPreference("event_log");
            if (preference != null) {
                preference.setOnPreferenceClickListener(preference1 -> {
                    startActivity(new Intent(getContext(), EventLogActivity.class));
                    return false;
                });
            }
        }

    }

    /**
     * Recursively sets the start padding to 0 on every layout under the row, keeping top, end and
     * bottom. The reset sits inside the child loop, so a layout with no children keeps its start
     * padding, and plain Views are left alone.
     */
    private static void setZeroPaddingToLayoutChildren(View view) {
        if (!(view instanceof ViewGroup))
            return;
        ViewGroup vg = (ViewGroup) view;
        int len = vg.getChildCount();
        for (int i = 0; i < len; i++) {
            setZeroPaddingToLayoutChildren(vg.getChildAt(i));
            vg.setPaddingRelative(0, vg.getPaddingTop(), vg.getPaddingEnd(), vg.getPaddingBottom());
        }
    }

    /**
     * Runs su before the dialog is shown, then offers OK, which moves the app into the system
     * partition through InstallSystemApp, or Cancel, which only closes.
     */
    private static void firstRunDialog(Context context) {
        try {Runtime.getRuntime().exec("su");
        } catch (Exception e){ e.printStackTrace(); }

        Dialog dialog = new Dialog(context);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.6f;

        dialog.setContentView(R.layout.dialog_first_run);
        Button okBtn = dialog.findViewById(R.id.ok);
        Button cancelBtn = dialog.findViewById(R.id.cancel);

        okBtn.setOnClickListener(view -> {
            // installWithRoot runs on this click's thread and returns only after the root shell
            // exits, and only then is the dialog dismissed.
            InstallSystemApp.installWithRoot(context);
            dialog.dismiss();
        });

        cancelBtn.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
        // Attributes are applied after show(), giving a full-width, content-height window;
        // FLAG_DIM_BEHIND makes the 0.6 dimAmount take effect.
        Objects.requireNonNull(dialog.getWindow()).setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Seek bar from 0 to 60 minutes, starting at the stored minutes_to_wait; the label follows the
     * bar as it moves, and only OK stores the value and retitles minutesToWait, so Cancel leaves
     * the preference as it was.
     */
    private static void minutePickerDialog(Context context) {

        Dialog dialog = new Dialog(context);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.setContentView(R.layout.dialog_time_picker);
        final TextView seekBarNumber = dialog.findViewById(R.id.seekBarNumber);
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        Button okBtn = dialog.findViewById(R.id.ok);
        Button cancelBtn = dialog.findViewById(R.id.cancel);

        seekBarNumber.setText(String.format("%s Minutes", PrefsManager.getIntegerPreference(context, "minutes_to_wait")));
        seekBar.setMax(60);
        seekBar.setProgress(PrefsManager.getIntegerPreference(context, "minutes_to_wait"));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                seekBarNumber.setText(String.format("%s Minutes", progress));
                minutes = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        okBtn.setOnClickListener(view -> {
            // OK saves what the seek bar shows, moved or not.
            minutes = seekBar.getProgress();
            minutesToWait.setTitle(String.format("for %s minutes.", minutes));
            PrefsManager.setIntegerPreference(context, "minutes_to_wait", minutes);
            dialog.dismiss();
        });

        cancelBtn.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
        Objects.requireNonNull(dialog.getWindow()).setAttributes(layoutParams);
    }

    /**
     * Same layout as the minute picker, but the bar runs from 0 to 11 and stores an offset: a bar
     * at 5 shows "6 Hours", and OK saves 5 and titles the row "6 hours.".
     */
    private static void hourPickerDialog(Context context) {

        Dialog dialog = new Dialog(context);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.setContentView(R.layout.dialog_time_picker);
        final TextView seekBarNumber = dialog.findViewById(R.id.seekBarNumber);
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        Button okBtn = dialog.findViewById(R.id.ok);
        Button cancelBtn = dialog.findViewById(R.id.cancel);

        seekBarNumber.setText(String.format("%s Hours", PrefsManager.getIntegerPreference(context, "hours_periodic") + 1));
        seekBar.setMax(11);
        seekBar.setProgress(PrefsManager.getIntegerPreference(context, "hours_periodic"));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                seekBarNumber.setText(String.format("%s Hours", progress + 1));
                hours = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        okBtn.setOnClickListener(view -> {
            // Read from the bar rather than from hours, so OK without moving the bar keeps the
            // value shown.
            hours = seekBar.getProgress();
            hoursPeriodic.setTitle(String.format("%s hours.", hours + 1));
            PrefsManager.setIntegerPreference(context, "hours_periodic", hours);
            dialog.dismiss();
        });

        cancelBtn.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
        Objects.requireNonNull(dialog.getWindow()).setAttributes(layoutParams);
    }

    /**
     * Also used by SettingsActivity, so both screens read the same style and accent names.
     */
    static void applyTheme(Activity activity) {
        // Stored style picks the base theme; a value other than Light or Dark sets none, leaving
        // the activity's current theme.
        switch (PrefsManager.getStringPreference(activity, "style", "Light")) {
            case "Light":
                activity.setTheme(R.style.Light);
                break;
            case "Dark":
                activity.setTheme(R.style.Dark);
                break;
        }

        // Accent is layered on top with force true, so its attributes override those of the base
        // style; an unknown name applies no accent.
        switch (PrefsManager.getStringPreference(activity, "accent", "Default")) {
            case "Default":
                activity.getTheme().applyStyle(R.style.accent_default, true);
                break;
            case "Red":
                activity.getTheme().applyStyle(R.style.accent_red, true);
                break;
            case "Pink":
                activity.getTheme().applyStyle(R.style.accent_pink, true);
                break;
            case "Purple":
                activity.getTheme().applyStyle(R.style.accent_purple, true);
                break;
            case "Cyan":
                activity.getTheme().applyStyle(R.style.accent_cyan, true);
                break;
            case "Green":
                activity.getTheme().applyStyle(R.style.accent_green, true);
                break;
            case "Orange":
                activity.getTheme().applyStyle(R.style.accent_orange, true);
                break;
            case "Yellow":
                activity.getTheme().applyStyle(R.style.accent_yellow, true);
                break;
            case "Brown":
                activity.getTheme().applyStyle(R.style.accent_brown, true);
                break;
        }
    }

    /**
     * Reusing getIntent keeps the launch extras, and the new instance runs onCreate again, so
     * applyTheme picks up the changed settings.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

}
