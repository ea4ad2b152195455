/*
 * Posted when the parent record insert fails: unless the activity is destroyed, it hides the
 * saving layout and shows the delete layout again, undoing onClick's swap.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

public class RestoreButtonsRunnable implements Runnable {
    public final CarTalkSubmitListener listener;

    public RestoreButtonsRunnable(CarTalkSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.activity.isActivityDestroyed()) {
            return;
        }

        CarTalkActivity.getSavingLayout(listener.activity).setVisibility(View.GONE);
        CarTalkActivity.getDeleteLayout(listener.activity).setVisibility(View.VISIBLE);
    }
}
