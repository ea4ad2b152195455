package com.zendatec.sweetalk.activity;

import android.content.Intent;
import android.view.View;

/** "Skip" on the intro pages: leaves the intro for the launch screen, which routes on. */
public class GuidSkipClickListener implements View.OnClickListener {
    private final GuidActivity activity;

    public GuidSkipClickListener(GuidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
