package com.zendatec.sweetalk.activity;

import android.content.Intent;
import android.view.View;

/** The search row of the id search page opens the search by id or phone number. */
public class SearchYubanSearchClickListener implements View.OnClickListener {
    private final SearchYubanActivity activity;

    public SearchYubanSearchClickListener(SearchYubanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, SearchYubanResultActivity.class));
    }
}
