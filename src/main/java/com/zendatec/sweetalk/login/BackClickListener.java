package com.zendatec.sweetalk.login;

import android.view.View;

/** Back on the company sign-up page: closes the keyboard and the page. */
public class BackClickListener implements View.OnClickListener {
    private final CompanyRegisterActivity activity;

    public BackClickListener(CompanyRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
        activity.finish();
    }
}
