package com.zendatec.sweetalk.map;

import android.view.View;

/** The clear mark of the search box: empties it and hides itself. */
public class CloseClickListener implements View.OnClickListener {

    private final SearchAddressResultActivity activity;

    public CloseClickListener(SearchAddressResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.searchEditText.setText("");
        activity.closeButton.setVisibility(View.GONE);
    }
}
