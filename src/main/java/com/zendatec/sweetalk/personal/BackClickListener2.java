/*
 * Keeps the AddressBookActivity passed to the constructor and calls its finish on any tap, without
 * looking at the clicked view.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** The address book's back button closes it. */
public class BackClickListener2 implements View.OnClickListener {
    private final AddressBookActivity activity;

    public BackClickListener2(AddressBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
