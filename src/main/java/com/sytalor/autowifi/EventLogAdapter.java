/*
 * Binds each log line to the TextView of a row_event row, one row per list entry. The adapter
 * keeps the list reference it was given, so it shows whatever that list holds when rows are bound.
 */
package com.sytalor.autowifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EventLogAdapter extends RecyclerView.Adapter<EventLogAdapter.ViewHolder>
{
    private final LayoutInflater mInflater;
    private final List<String> events;

    EventLogAdapter(Context context, List<String> events){
        mInflater = LayoutInflater.from(context);
        this.events = events;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = mInflater.inflate(R.layout.row_event, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // String.valueOf turns a null entry into the text "null" instead of throwing.
        holder.event.setText(String.valueOf(events.get(position)));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView event;

        ViewHolder(View itemView)
        {
            super(itemView);
            event = itemView.findViewById(R.id.event);
        }
    }
}
