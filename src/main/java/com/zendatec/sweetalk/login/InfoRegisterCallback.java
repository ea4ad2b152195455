package com.zendatec.sweetalk.login;

import android.app.Activity;
import android.view.View;

/** Reply of the second profile step's complete (see ProfileDoneCallback). */
public class InfoRegisterCallback extends ProfileDoneCallback {

    public InfoRegisterCallback(RegisterMeInfo2Activity activity) {
        super(activity, activity.custName);
    }

    @Override
    protected View loadingView(Activity activity) {
        return ((RegisterMeInfo2Activity) activity).loadingView;
    }
}
