package com.zendatec.sweetalk.login;

import android.view.View;

/** Back on the second profile step closes it. */
public class InfoBackClickListener implements View.OnClickListener {
    private final RegisterMeInfo2Activity activity;

    public InfoBackClickListener(RegisterMeInfo2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
