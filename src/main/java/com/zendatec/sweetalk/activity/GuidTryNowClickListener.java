package com.zendatec.sweetalk.activity;

import android.content.Intent;
import android.view.View;

/** "Try now" on the last intro page: leaves the intro for the launch screen, which routes on. */
public class GuidTryNowClickListener implements View.OnClickListener {
    private final GuidActivity activity;

    public GuidTryNowClickListener(GuidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
