package com.zendatec.sweetalk.talk;

import app.popup.DialogBuilder;

public class BackClickDialogListener implements DialogBuilder.DialogListener {
    public final ConversationTalkActivity activity;

    public BackClickDialogListener(ConversationTalkActivity paramConversationTalkActivity) {
        this.activity = paramConversationTalkActivity;
    }

    @Override
    public void onClick(int paramInt) {
        // Any dialog button (paramInt is ignored) replays a tap on the back image, reusing its
        // click handler.
        ConversationTalkActivity.getBackImageView(this.activity).performClick();
    }
}
