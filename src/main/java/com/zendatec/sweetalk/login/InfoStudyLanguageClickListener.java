package com.zendatec.sweetalk.login;

import android.app.Activity;

import userprofile.ProfileItem;

/** The languages-studied row of the profile screen: picks them and hands them back as its result. */
public class InfoStudyLanguageClickListener extends LanguagePickListener {
    private final RegisterMeInfoActivity screen;

    public InfoStudyLanguageClickListener(RegisterMeInfoActivity activity) {
        super(activity, activity.studyLanguageRequestCode);
        screen = activity;
    }

    @Override
    protected void onPicked(ProfileItem item) {
        screen.onActivityResult(code, Activity.RESULT_OK, resultOf(item));
    }
}
