/*
 * Shows a list of InfoRecord entries in a RecyclerView, one row per record, with each row's text
 * built from the record's gmtOffset and name. The caller hands in the list through the constructor
 * or replaces it with setItems, which redraws every row. onCreateViewHolder inflates a row, and
 * onBindViewHolder gives the record at that position to the row's holder. A tap on a row passes
 * the record last bound to that holder to the listener set with setItemClickListener, if one is
 * set.
 */
package com.zendatec.sweetalk.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import app.country.InfoRecord;

import java.util.ArrayList;

public class TimeZoneAdapter extends RecyclerView.Adapter {
    public LayoutInflater inflater;
    public ArrayList<InfoRecord> items = new ArrayList<InfoRecord>();

    /**
     * The list is kept by reference, so changes the caller makes to it show only after the adapter
     * is notified.
     */
    public TimeZoneAdapter(Context context, ArrayList<InfoRecord> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public OnItemClickListener onItemClickListener;

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<InfoRecord> items) {
        this.items = items;
        // Without this full refresh the view would keep drawing rows from the old list.
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public static OnItemClickListener getItemClickListener(TimeZoneAdapter adapter) {
        return adapter.onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_time_zone, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.bind(items.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView textView;
        public InfoRecord item;

        public ViewHolder (View itemView) {
            super(itemView);
            this.textView = (ASWTextView) itemView.findViewById(R.id.textView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is looked up at click time, so one set after the rows were
                    // created still gets clicks; with none set, taps do nothing.
                    if (getItemClickListener(TimeZoneAdapter.this) != null) {
                        getItemClickListener(TimeZoneAdapter.this).onItemClick(item);
                    }
                }
            });
        }

        public void bind(InfoRecord item) {
            this.item = item;
            // The offset goes in parentheses with the name right after it and no space, e.g.
            // offset "+8" and name "Tokyo" give "(+8)Tokyo".
            this.textView.setText("(" + item.gmtOffset + ")" + item.name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(InfoRecord item);
    }
}
