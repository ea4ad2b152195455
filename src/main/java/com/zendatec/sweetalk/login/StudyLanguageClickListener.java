package com.zendatec.sweetalk.login;

import android.app.Activity;

import userprofile.ProfileItem;

/** The languages-studied row of the profile screen: picks them and hands them back as its result. */
public class StudyLanguageClickListener extends LanguagePickListener {
    private final RegisterMeInfo2Activity screen;

    public StudyLanguageClickListener(RegisterMeInfo2Activity activity) {
        super(activity, activity.studyLanguageRequestCode);
        screen = activity;
    }

    @Override
    protected void onPicked(ProfileItem item) {
        screen.onActivityResult(code, Activity.RESULT_OK, resultOf(item));
    }
}
