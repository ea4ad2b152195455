/*
 * Binds LikeCustInfo entries to item_like_cust rows. The list is held by reference, not copied,
 * and setItems swaps it and redraws.
 */
package com.zendatec.sweetalk.personal;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.config.ApiUrls;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.LikeCustInfo;

import java.util.ArrayList;

/** Rows of the people who liked the user: avatar, name and when. */
public class LikeCustAdapter extends BaseAdapter {
    private final Context context;
    /**
     * May be null, in which case getCount reports 0.
     */
    private ArrayList<LikeCustInfo> items;

    public LikeCustAdapter(Context context, ArrayList<LikeCustInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<LikeCustInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<LikeCustInfo> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when there is no recycled view; every field is set again
            // below either way.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_like_cust, parent, false);
        }
        // likeTime is in seconds and is multiplied by 1000L for DateFormat, so 60 becomes 60000
        // ms. The long literal keeps the product from overflowing even if likeTime is an int. A
        // null or empty avatar falls back to the URL built from the cust id.
        LikeCustInfo info = items.get(position);
        ((TextView) convertView.findViewById(R.id.nameTV)).setText(info.nickname);
        ((TextView) convertView.findViewById(R.id.timeTV)).setText(DateFormat.format("yyyy-MM-dd HH:mm", info.likeTime * 1000L));
        ((MaskImageView) convertView.findViewById(R.id.avatarIV)).setImageUrl(
                info.avatar == null || info.avatar.isEmpty() ? ApiUrls.getAvatarUrl(String.valueOf(info.custId)) : info.avatar);
        return convertView;
    }
}
