/*
 * Reacts only after each edit: the trimmed text sets the visibility of the activity's clear button
 * and is passed to filterFriends. The two earlier text hooks are left empty.
 */
package com.zendatec.sweetalk.personal;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

/** Filters the address book by the typed name; the clear button shows while there is text. */
public class SearchTextWatcher implements TextWatcher {
    private final AddressBookActivity activity;

    public SearchTextWatcher(AddressBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming makes whitespace alone count as empty, so "  " hides the clear button and
        // filters by an empty key.
        String key = s == null ? "" : s.toString().trim();
        activity.clearButton.setVisibility(TextUtils.isEmpty(key) ? View.GONE : View.VISIBLE);
        activity.filterFriends(key);
    }
}
