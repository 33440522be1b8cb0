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
        MainActivity.applyTheme(this);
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
}
