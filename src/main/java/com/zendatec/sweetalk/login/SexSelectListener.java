package com.zendatec.sweetalk.login;

import android.view.View;

/** Picks the sex on the profile screen (its icon or its label): that icon is selected, the other not. */
public abstract class SexSelectListener implements View.OnClickListener {
    private final RegisterMeInfoActivity activity;
    private final boolean male;

    protected SexSelectListener(RegisterMeInfoActivity activity, boolean male) {
        this.activity = activity;
        this.male = male;
    }

    @Override
    public void onClick(View v) {
        activity.maleIV.setSelected(male);
        activity.femaleIV.setSelected(!male);
        RegisterMeInfoActivity.accessUpdateCompleteButton(activity, true);
    }
}
