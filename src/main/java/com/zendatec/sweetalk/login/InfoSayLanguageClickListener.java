package com.zendatec.sweetalk.login;

import android.app.Activity;

import userprofile.ProfileItem;

/** The languages-spoken row of the profile screen: picks them and hands them back as its result. */
public class InfoSayLanguageClickListener extends LanguagePickListener {
    private final RegisterMeInfoActivity screen;

    public InfoSayLanguageClickListener(RegisterMeInfoActivity activity) {
        super(activity, activity.sayLanguageRequestCode);
        screen = activity;
    }

    @Override
    protected void onPicked(ProfileItem item) {
        screen.onActivityResult(code, Activity.RESULT_OK, resultOf(item));
    }
}
