package com.zendatec.sweetalk.activity;

import android.view.View;

/** Back on the id search page closes it. */
public class SearchYubanBackClickListener implements View.OnClickListener {
    private final SearchYubanActivity activity;

    public SearchYubanBackClickListener(SearchYubanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
