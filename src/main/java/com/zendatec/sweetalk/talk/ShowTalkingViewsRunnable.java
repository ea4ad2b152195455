/*
 * Final UI step after sendCarTalkMessages has stored the records. Unless the activity is
 * destroyed, it shows the back image, right image and middle text. It hides the language
 * connection layout and the saving layout, and shows the save-success layout, the same end state
 * as onClick's path with no pending list.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

public class ShowTalkingViewsRunnable implements Runnable {
    public final CarTalkSubmitListener listener;

    public ShowTalkingViewsRunnable(CarTalkSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.activity.isActivityDestroyed()) {
            return;
        }

        CarTalkActivity.getBackImage(listener.activity).setVisibility(View.VISIBLE);
        CarTalkActivity.getRightImage(listener.activity).setVisibility(View.VISIBLE);
        CarTalkActivity.getMiddleText(listener.activity).setVisibility(View.VISIBLE);
        CarTalkActivity.getConnectLangLayout(listener.activity).setVisibility(View.GONE);
        CarTalkActivity.getSavingLayout(listener.activity).setVisibility(View.GONE);
        CarTalkActivity.getSaveSuccessLayout(listener.activity).setVisibility(View.VISIBLE);
    }
}
