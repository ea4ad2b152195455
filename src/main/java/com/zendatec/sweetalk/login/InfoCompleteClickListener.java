package com.zendatec.sweetalk.login;

import android.view.View;

/** The complete button of the second profile step: sends the whole profile gathered. */
public class InfoCompleteClickListener implements View.OnClickListener {
    private final RegisterMeInfo2Activity activity;

    public InfoCompleteClickListener(RegisterMeInfo2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitRegister();
    }
}
