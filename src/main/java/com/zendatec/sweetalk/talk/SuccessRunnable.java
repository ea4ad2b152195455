/*
 * Runs via runOnUiThread after the save loop finishes, switching the talk activity to its saved
 * state. The back button, right image and middle text reappear, the language bar and the saving
 * layout are hidden, and the success layout is shown.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

/**
 * Shows success state.
 */
public class SuccessRunnable implements Runnable {
    public final TranslateClickListener translateClickListener;

    public SuccessRunnable(final TranslateClickListener listener) {
        this.translateClickListener = listener;
    }

    @Override
    public void run() {
        // It is posted from a task on APP.threadPool, so the activity may already be gone when it
        // runs.
        if (translateClickListener.talkActivity.isActivityDestroyed()) return;
        RadioTalkActivity.getBackImageView(translateClickListener.talkActivity).setVisibility(View.VISIBLE);
        RadioTalkActivity.getRightImageView(translateClickListener.talkActivity).setVisibility(View.VISIBLE);
        RadioTalkActivity.getMiddleTextView(translateClickListener.talkActivity).setVisibility(View.VISIBLE);
        RadioTalkActivity.getConnectLangLayout(translateClickListener.talkActivity).setVisibility(View.GONE);
        RadioTalkActivity.getSavingLayout(translateClickListener.talkActivity).setVisibility(View.GONE);
        RadioTalkActivity.getSaveSuccessLayout(translateClickListener.talkActivity).setVisibility(View.VISIBLE);
    }
}
