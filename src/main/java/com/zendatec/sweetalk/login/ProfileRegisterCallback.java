/*
 * Binds the shared profile reply handler to RegisterMeInfoActivity by pointing it at that screen's
 * loading view.
 */
package com.zendatec.sweetalk.login;

import android.app.Activity;
import android.view.View;

/** Reply of the profile screen's complete (see ProfileDoneCallback). */
public class ProfileRegisterCallback extends ProfileDoneCallback {

    public ProfileRegisterCallback(RegisterMeInfoActivity activity, String nickName) {
        super(activity, nickName);
    }

    @Override
    protected View loadingView(Activity activity) {
        // The cast holds because the constructor accepts only a RegisterMeInfoActivity.
        return ((RegisterMeInfoActivity) activity).loadingView;
    }
}
