/*
 * Keeps a plain-text event log in event.log in the app's files directory, one line per event, each
 * with a time prefix. writeLog appends a line, readLog returns all lines in file order, and
 * deleteLog removes the file. A missing file gives an empty list on read, and the next write
 * creates the file again. Failures are printed, never thrown, so callers do not see I/O
 * exceptions.
 */
package com.sytalor.autowifi;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class EventLogManager
{
    static void writeLog(Context context, String eText)
    {
        Date now = new Date(System.currentTimeMillis());
        // The pattern gives an unpadded month, a two-digit day, two spaces, then 12-hour time with
        // an AM/PM marker. There is no year, and the US locale keeps the marker in English.
        SimpleDateFormat formatter = new SimpleDateFormat("M/dd  h:mm a", Locale.US);
        String formattedDate = formatter.format(now);
        String completeString = formattedDate + " - " + eText;

        File log_file = new File(context.getFilesDir(), "event.log");
        // The creation toast shows only when the file is absent, so normally only on the first
        // write or the first write after a delete.
        if (!log_file.exists())
        {
            try
            {
                if (log_file.createNewFile())
                    Toast.makeText(context, "Successfully created event log.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context, "Failed to create event log.", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {e.printStackTrace();}
        }

        try
        {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(log_file, true));
            // Each entry ends with the platform line separator, so readLog gets back exactly one
            // line per event.
            buf.append(completeString);
            buf.newLine();
            buf.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static List<String> readLog(Context context)
    {
        List<String> m_event = new ArrayList<>();

        File log_file = new File(context.getFilesDir(), "event.log");
        try
        {
            // A missing file makes FileReader throw. The catch below then returns whatever lines
            // were collected, which is none.
            BufferedReader br = new BufferedReader(new FileReader(log_file));
            String line = br.readLine();
            while (line != null)
            {
                m_event.add(line);
                line = br.readLine();
            }
            br.close();
        } catch (Exception e) { e.printStackTrace(); }

        return m_event;
    }

    static void deleteLog(Context context)
    {
        File log_file = new File(context.getFilesDir(), "event.log");
        try
        {
            // delete returns false when the file does not exist, so deleting twice shows the
            // failure toast.
            if (log_file.delete()) {
                Toast.makeText(context, "Successfully deleted event log.", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, "Failed to delete event log.", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
