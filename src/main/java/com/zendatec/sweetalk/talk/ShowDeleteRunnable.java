/*
 * Run on the UI thread when the parent record insert fails: unless the activity is destroyed, it
 * replaces the saving indicator with the delete layout.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

public class ShowDeleteRunnable
        implements Runnable {
    public final SendClickListener listener;

    public ShowDeleteRunnable(SendClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.activity.isActivityDestroyed()) {
            return;
        }
        ConversationTalkActivity.getSavingLayout(this.listener.activity).setVisibility(View.GONE);
        ConversationTalkActivity.getDeleteLayout(this.listener.activity).setVisibility(View.VISIBLE);
    }
}
