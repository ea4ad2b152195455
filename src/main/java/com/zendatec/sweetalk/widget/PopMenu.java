/*
 * The constructor copies the given items into the menu's own list, wraps a divider-free ListView
 * fed by ItemAdapter in a white background with 6 dp rounded corners, and fixes the window at 160
 * dp wide with wrap-content height. That list is the state shared by setItems and ItemAdapter:
 * setItems rewrites it and notifies the adapter, and getView reads it for each row. Rows are built
 * in code rather than inflated, and recycled rows are refilled in place.
 */
package com.zendatec.sweetalk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendatec.sweetalk.R;

import app.util.ScreenUtils;

import java.util.ArrayList;

/**
 * A small pop-up list of rows (icon and title) that the screen places itself (showAtLocation) and
 * styles like any PopupWindow. A tapped row is reported to the listener with its position in the
 * items and the window closes.
 */
public class PopMenu extends PopupWindow {

    /**
     * An iconResId of 0 means no icon: the row hides its icon view and the title moves to the
     * start of the row.
     */
    public static class PopMenuItem {
        public int iconResId;
        public String title;
    }

    private final Context context;
    /**
     * Only setItems changes this copy; later edits to the list the caller passed are not seen by
     * the menu.
     */
    private final ArrayList<PopMenuItem> items = new ArrayList<PopMenuItem>();
    private final ItemAdapter adapter = new ItemAdapter();

    public PopMenu(Context context, ArrayList<PopMenuItem> items, final AdapterView.OnItemClickListener listener) {
        super(context);
        this.context = context;
        // A null list gives an empty menu.
        if (items != null) {
            this.items.addAll(items);
        }
        ListView list = new ListView(context);
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The window is already closed when the listener runs.
                dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(context, R.color.WhiteColor));
        bg.setCornerRadius(ScreenUtils.dpToPx(6));
        list.setBackground(bg);
        setContentView(list);
        setWidth(ScreenUtils.dpToPx(160));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Replaces the rows; a shown menu updates at once. */
    public void setItems(ArrayList<PopMenuItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PopMenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position, the same value onItemClick receives as position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because getView only ever returns LinearLayout rows and the adapter
            // has a single view type.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int pad = ScreenUtils.dpToPx(12);
                row.setPadding(pad, pad, pad, pad);
                int size = ScreenUtils.dpToPx(20);
                ImageView icon = new ImageView(context);
                // The icon must stay child 0 and the title child 1, because the binding below
                // finds them by index.
                row.addView(icon, new LinearLayout.LayoutParams(size, size));
                TextView title = new TextView(context);
                title.setTextColor(ContextCompat.getColor(context, R.color.TextColor));
                title.setPadding(pad, 0, 0, 0);
                row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            PopMenuItem item = getItem(position);
            ImageView icon = (ImageView) row.getChildAt(0);
            // Visibility is set in both branches because a recycled row may still show an earlier
            // row's icon.
            if (item.iconResId != 0) {
                icon.setImageResource(item.iconResId);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            ((TextView) row.getChildAt(1)).setText(item.title);
            return row;
        }
    }
}
