package com.zendatec.sweetalk.personal;

import android.view.View;

/** The search field's clear button empties it, which shows the whole address book again. */
public class ClearClickListener implements View.OnClickListener {
    private final AddressBookActivity activity;

    public ClearClickListener(AddressBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.searchEditText.setText("");
    }
}
