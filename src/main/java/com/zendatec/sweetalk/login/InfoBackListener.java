package com.zendatec.sweetalk.login;

import android.view.View;

/** Back on the profile screen: closes the keyboard and the screen. */
public class InfoBackListener implements View.OnClickListener {
    private final RegisterMeInfoActivity activity;

    public InfoBackListener(RegisterMeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
        activity.finish();
    }
}
