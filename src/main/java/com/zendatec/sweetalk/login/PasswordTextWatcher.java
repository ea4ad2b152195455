/*
 * After every change to the password field, asks the company sign-up screen to re-evaluate its
 * button. The before-change and on-change callbacks stay empty because only the final text
 * matters.
 */
package com.zendatec.sweetalk.login;

import android.text.Editable;
import android.text.TextWatcher;

/** The company sign-up password field: the button follows whether both fields hold text. */
public class PasswordTextWatcher implements TextWatcher {
    private final CompanyRegisterActivity activity;

    public PasswordTextWatcher(CompanyRegisterActivity activity) {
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
        // Runs on every edit, so the button never lags behind the field's content.
        activity.updateLoginButton(true);
    }
}
