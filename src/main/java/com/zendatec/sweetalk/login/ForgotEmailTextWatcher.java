package com.zendatec.sweetalk.login;

import android.text.Editable;
import android.text.TextWatcher;

/** The e-mail field of the password reset page: the button follows whether it holds text. */
public class ForgotEmailTextWatcher implements TextWatcher {
    private final ForgotEmailPwdActivity activity;

    public ForgotEmailTextWatcher(ForgotEmailPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.updateLoginButton(true);
    }
}
