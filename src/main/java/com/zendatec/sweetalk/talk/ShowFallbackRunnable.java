/*
 * Runnable that, unless the translation activity has been destroyed, hides its saving row and
 * shows its delete row, reaching the activity through the given click listener.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

public class ShowFallbackRunnable implements Runnable {
    public final TranslationPenActivity.TranslateClickListener listener;

    public ShowFallbackRunnable(final TranslationPenActivity.TranslateClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.activity.isActivityDestroyed()) {
            return;
        }
        this.listener.activity.savingLL.setVisibility(View.GONE);
        this.listener.activity.deleteLL.setVisibility(View.VISIBLE);
    }
}
