/*
 * Keeps the visibility of the clear mark tied to the search box's content on every change.
 */
package com.zendatec.sweetalk.map;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

/** The search box: its clear mark shows while there is text. */
public class SearchTextWatcher implements TextWatcher {

    private final SearchAddressResultActivity activity;

    public SearchTextWatcher(SearchAddressResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Because this runs in onTextChanged, clearing the box in code with setText("") also hides
        // the mark. TextUtils.isEmpty treats null or zero length as empty, so a box holding only
        // spaces still shows the mark.
        activity.closeButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
