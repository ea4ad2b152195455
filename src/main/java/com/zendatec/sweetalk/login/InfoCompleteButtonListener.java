package com.zendatec.sweetalk.login;

import android.view.View;

/** The complete button of the profile screen: sends the nickname and the sex picked (1 male, 2 female). */
public class InfoCompleteButtonListener implements View.OnClickListener {
    private final RegisterMeInfoActivity activity;

    public InfoCompleteButtonListener(RegisterMeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String sex = activity.maleIV.isSelected() ? "1" : activity.femaleIV.isSelected() ? "2" : "";
        RegisterMeInfoActivity.accessSubmitProfile(activity, activity.nameEditText.getText().toString().trim(), sex);
    }
}
