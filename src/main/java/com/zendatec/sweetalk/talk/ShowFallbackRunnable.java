package com.zendatec.sweetalk.talk;

import android.view.View;

/**
 * Hides the progress view and shows the translate button again after a failed insert; skipped if
 * the activity is finishing.
 */
public class ShowFallbackRunnable implements Runnable {
    public final TranslateClickListener listener;

    public ShowFallbackRunnable(final TranslateClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.activity.isActivityDestroyed()) {
            return;
        }
        TranslationPenActivity.getProgressView(this.listener.activity).setVisibility(View.GONE);
        TranslationPenActivity.getTranslateButton(this.listener.activity).setVisibility(View.VISIBLE);
    }
}
