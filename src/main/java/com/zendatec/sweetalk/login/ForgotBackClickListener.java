package com.zendatec.sweetalk.login;

import android.view.View;

/** Back on the e-mail password reset page: closes the keyboard and the page. */
public class ForgotBackClickListener implements View.OnClickListener {
    private final ForgotEmailPwdActivity activity;

    public ForgotBackClickListener(ForgotEmailPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
        activity.finish();
    }
}
