package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.protocol.FriendInfo;

/** A friend of the address book opens their profile; group header rows (cust id 0) do nothing. */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    private final AddressBookActivity activity;

    public ItemClickListener(AddressBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof FriendInfo) || ((FriendInfo) item).custId <= 0) {
            return;
        }
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra("cust_id", String.valueOf(((FriendInfo) item).custId));
        activity.startActivity(intent);
    }
}
