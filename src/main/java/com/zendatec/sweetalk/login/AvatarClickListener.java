package com.zendatec.sweetalk.login;

import android.view.View;

/** The avatar of the profile screen: offers taking a photo or picking one. */
public class AvatarClickListener implements View.OnClickListener {
    private final RegisterMeInfoActivity activity;

    public AvatarClickListener(RegisterMeInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showPhotoChooser();
    }
}
