package com.zendatec.sweetalk.login;

import android.view.View;

/** The company sign-up button: registers with the e-mail and password typed. */
public class RegisterClickListener implements View.OnClickListener {
    private final CompanyRegisterActivity activity;

    public RegisterClickListener(CompanyRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.register(activity.emailEditText.getText().toString().trim(),
                activity.passwordEditText.getText().toString().trim());
    }
}
