/*
 * Run on the UI thread after sendMessages finishes its loop over the messages: unless the activity
 * is destroyed, it shows the back, right and title views again, hides the connect view and the
 * saving indicator, and shows the success layout.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

public class ShowSuccessRunnable
        implements Runnable {
    public final SendClickListener listener;

    public ShowSuccessRunnable(SendClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.activity.isActivityDestroyed()) {
            return;
        }
        ConversationTalkActivity.getBackImageView(this.listener.activity).setVisibility(View.VISIBLE);
        ConversationTalkActivity.getRightImageView(this.listener.activity).setVisibility(View.VISIBLE);
        ConversationTalkActivity.getMiddleTextView(this.listener.activity).setVisibility(View.VISIBLE);
        ConversationTalkActivity.getConnectView(this.listener.activity).setVisibility(View.GONE);
        ConversationTalkActivity.getSavingLayout(this.listener.activity).setVisibility(View.GONE);
        ConversationTalkActivity.getSaveSuccessLayout(this.listener.activity).setVisibility(View.VISIBLE);
    }
}
