package com.sytalor.autowifi;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Objects;

/**
 * Style and accent of every screen, stored under "style" and "accent", and the support entry that
 * opens PurchaseActivity.
 */
public class SettingsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so inflated views pick it up.
        applyTheme();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Settings");
        actionBar.setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.settings, rootKey);

            // The main screen restarts on return, and this screen at once, in the new theme.
            Preference.OnPreferenceChangeListener themeListener = (preference, value) -> {
                MainActivity.themeChanged = true;
                requireActivity().recreate();
                return true;
            };
            Objects.<Preference>requireNonNull(findPreference("style")).setOnPreferenceChangeListener(themeListener);
            Objects.<Preference>requireNonNull(findPreference("accent")).setOnPreferenceChangeListener(themeListener);
        }
    }

    private void applyTheme()
    {
        switch (PrefsManager.getStringPreference(this, "style", "Light")) {
            case "Light":
                setTheme(R.style.Light);
                break;
            case "Dark":
                setTheme(R.style.Dark);
                break;
        }

        switch (PrefsManager.getStringPreference(this, "accent", "Default")) {
            case "Default":
                getTheme().applyStyle(R.style.accent_default, true);
                break;
            case "Red":
                getTheme().applyStyle(R.style.accent_red, true);
                break;
            case "Pink":
                getTheme().applyStyle(R.style.accent_pink, true);
                break;
            case "Purple":
                getTheme().applyStyle(R.style.accent_purple, true);
                break;
            case "Cyan":
                getTheme().applyStyle(R.style.accent_cyan, true);
                break;
            case "Green":
                getTheme().applyStyle(R.style.accent_green, true);
                break;
            case "Orange":
                getTheme().applyStyle(R.style.accent_orange, true);
                break;
            case "Yellow":
                getTheme().applyStyle(R.style.accent_yellow, true);
                break;
            case "Brown":
                getTheme().applyStyle(R.style.accent_brown, true);
                break;
        }
    }
}
