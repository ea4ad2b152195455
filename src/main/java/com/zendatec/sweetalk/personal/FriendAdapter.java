/*
 * Adapts a flat list of FriendInfo to the address book's ListView. Each row comes from one layout
 * that holds both a group header and a friend row, and exactly one of them is shown. The list is
 * held by reference, not copied, and setItems swaps it and refreshes the view.
 */
package com.zendatec.sweetalk.personal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.config.ApiUrls;

import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.FriendInfo;

import java.util.ArrayList;

/** Rows of the address book: group headers (cust id 0, the group's name) and friends (avatar, name or memo). */
public class FriendAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * May be null, in which case getCount reports 0.
     */
    private ArrayList<FriendInfo> items;

    public FriendAdapter(Context context, ArrayList<FriendInfo> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItems(ArrayList<FriendInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<FriendInfo> getItems() {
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
        // Ids are just positions, so they change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view may come from either kind of row, which is why both parts have their
        // visibility set on every call below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_address_book, parent, false);
        }
        FriendInfo friend = items.get(position);
        TextView group = convertView.findViewById(R.id.groupTV);
        View row = convertView.findViewById(R.id.friendLL);
        // Cust id 0 marks a group header. An empty group name falls back to the other-group label.
        if (friend.custId == 0) {
            group.setVisibility(View.VISIBLE);
            row.setVisibility(View.GONE);
            group.setText(TextUtils.isEmpty(friend.groupName) ? convertView.getContext().getString(R.string.other_group) : friend.groupName);
        } else {
            group.setVisibility(View.GONE);
            row.setVisibility(View.VISIBLE);
            // A non-empty memo replaces the customer's name. The avatar URL is always built from
            // the cust id.
            String memo = friend.getMemo();
            ((TextView) convertView.findViewById(R.id.nameTV)).setText(TextUtils.isEmpty(memo) ? friend.custName : memo);
            ((MaskImageView) convertView.findViewById(R.id.avatarIV)).setImageUrl(ApiUrls.getAvatarUrl(String.valueOf(friend.custId)));
        }
        return convertView;
    }
}
