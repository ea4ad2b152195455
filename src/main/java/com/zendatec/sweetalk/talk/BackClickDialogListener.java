package com.zendatec.sweetalk.talk;

import app.popup.DialogBuilder;

public class BackClickDialogListener implements DialogBuilder.DialogListener {
    public final ConversationTalkActivity activity;

    public BackClickDialogListener(ConversationTalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(int which) {
        // Any dialog button (which is ignored) replays a tap on the back image, reusing its
        // click handler.
        ConversationTalkActivity.getBackImageView(this.activity).performClick();
    }
}
