/*
 * Runs via runOnUiThread when saving the translation entry fails, hiding the saving layout and
 * showing the delete layout again; it does nothing once the activity is destroyed.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

/**
 * Shows error state.
 */
public class ErrorRunnable implements Runnable {
    public final TranslateClickListener translateClickListener;

    public ErrorRunnable(final TranslateClickListener listener) {
        this.translateClickListener = listener;
    }

    @Override
    public void run() {
        if (translateClickListener.talkActivity.isActivityDestroyed()) return;
        RadioTalkActivity.getSavingLayout(translateClickListener.talkActivity).setVisibility(View.GONE);
        RadioTalkActivity.getDeleteLayout(translateClickListener.talkActivity).setVisibility(View.VISIBLE);
    }
}
