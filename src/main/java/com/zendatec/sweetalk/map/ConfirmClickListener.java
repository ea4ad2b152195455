package com.zendatec.sweetalk.map;

import android.text.TextUtils;
import android.view.View;

/** The search button: searches for the typed words; an empty box sends nothing. */
public class ConfirmClickListener implements View.OnClickListener {

    private final SearchAddressResultActivity activity;

    public ConfirmClickListener(SearchAddressResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!TextUtils.isEmpty(activity.searchEditText.getText().toString().trim())) {
            activity.searchPoi();
        }
    }
}
