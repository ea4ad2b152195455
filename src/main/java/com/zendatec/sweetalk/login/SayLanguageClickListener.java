package com.zendatec.sweetalk.login;

import android.app.Activity;

import userprofile.ProfileItem;

/** The languages-spoken row of the profile screen: picks them and hands them back as its result. */
public class SayLanguageClickListener extends LanguagePickListener {
    private final RegisterMeInfo2Activity screen;

    public SayLanguageClickListener(RegisterMeInfo2Activity activity) {
        super(activity, activity.sayLanguageRequestCode);
        screen = activity;
    }

    @Override
    protected void onPicked(ProfileItem item) {
        screen.onActivityResult(code, Activity.RESULT_OK, resultOf(item));
    }
}
