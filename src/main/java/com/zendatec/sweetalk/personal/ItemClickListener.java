/*
 * Opens a friend's profile from an address book row, using the intent that APP builds from the
 * cust id.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.activity.APP;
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
        // Headers carry cust id 0. Any non-positive id, or any item that is not a FriendInfo, is
        // also skipped, so only real friends open a profile.
        if (!(item instanceof FriendInfo) || ((FriendInfo) item).custId <= 0) {
            return;
        }
        activity.startActivity(APP.getInstance().getUserInfoIntent(String.valueOf(((FriendInfo) item).custId)));
    }
}
