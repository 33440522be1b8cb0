/*
 * Shows the event log lines as a vertical list and lets the user delete the log after confirming.
 * onCreate applies the theme and accent from preferences before inflating the layout. It then
 * reads the whole log once through EventLogManager and hands that list to a new EventLogAdapter.
 * Deleting removes the file and rebuilds the adapter from a fresh read, which gives an empty list
 * once the file is gone.
 */
package com.sytalor.autowifi;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EventLogActivity extends AppCompatActivity
{
    /**
     * Kept as a field so that deleteLog can swap in a new adapter.
     */
    private RecyclerView eventLogRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because views inflated afterwards take their attributes
        // from the theme set here.
        applyTheme();

        setContentView(R.layout.activity_event_log);

        setupActionBar();

        eventLogRecycler = findViewById(R.id.eventLogRecycler);

        //LinearLayoutManager(Context context, int orientation, boolean reverseLayout)
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        eventLogRecycler.setLayoutManager(layoutManager);

        // The list is read once here, so events written while the screen is open do not appear
        // until the activity is created again.
        EventLogAdapter adapter = new EventLogAdapter(this, EventLogManager.readLog(this));
        eventLogRecycler.setAdapter(adapter);
    }

    private void setupActionBar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The action bar is non-null here, since the toolbar was just set as the support action
        // bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_event_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the delete item is handled here; every other item, including the up button, goes to
        // the superclass.
        if (item.getItemId() == R.id.action_delete_event_log)
        {
            deleteEventLog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void deleteEventLog()
    {
        // Both buttons share this listener. Only the positive button acts, so "No" just closes the
        // dialog.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->
        {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    deleteLog();
                    break;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure want delete the event log?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    private void deleteLog()
    {
        EventLogManager.deleteLog(getBaseContext());

        // The file was just removed, so readLog catches the missing file and returns an empty
        // list, and the new adapter shows no rows.
        EventLogAdapter adapter = new EventLogAdapter(this, EventLogManager.readLog(this));
        eventLogRecycler.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    private void applyTheme()
    {
        //APP STYLE
        String chosenStyle = PrefsManager.getStringPreference(this, "style", "Light");
        // A style name matching neither case leaves the activity's current theme in place.
        switch (chosenStyle) //check again th case names when modifying.
        {
            case "Light":
                setTheme(R.style.Light);
                break;
            case "Dark":
                setTheme(R.style.Dark);
                break;
        }

        //APP ACCENT
        String chosenAccent = PrefsManager.getStringPreference(this, "accent", "Default");
        // The accent is applied with force set to true, so its attributes override those of the
        // base theme. A name matching no case applies no accent.
        switch (chosenAccent) //check again th case names when modifying.
        {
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
