/*
 * Saves the current conversation as one record with its translated messages when the send view is
 * clicked. onClick switches the screen to the saving state on the UI thread and runs sendMessages
 * on APP.threadPool, keeping the future on the activity so a newer click cancels an unfinished
 * save. sendMessages ends by posting ShowDeleteRunnable or ShowSuccessRunnable back to the UI
 * thread.
 */
package com.zendatec.sweetalk.talk;

import android.text.TextUtils;
import android.view.View;

import model.TranslationItem;
import app.util.ScreenUtils;

import com.zendatec.sweetalk.activity.APP;

public class SendClickListener implements View.OnClickListener {
    public final ConversationTalkActivity activity;

    public SendClickListener(ConversationTalkActivity paramConversationTalkActivity) {
        this.activity = paramConversationTalkActivity;
    }

    //发送信息保存
    public final void sendMessages() {
        // Runs on the pool thread; a destroyed activity ends it before anything is written.
        if (this.activity.isActivityDestroyed()) {
            return;
        }
        int nowTime = ScreenUtils.getCurrentTimeSeconds();
        // Creates the parent record first; its id recordId keys every message row below. A negative id
        // means the insert failed and no messages are written.
        long recordId = ConversationTalkActivity.getChatRecordStore(this.activity).saveTranslation("", ConversationTalkActivity.getFromLangCode(this.activity), ConversationTalkActivity.getToLangCode(this.activity), 1, nowTime);
        if (recordId < 0L) {
            this.activity.runOnUiThread(new ShowDeleteRunnable(this));
            return;
        }
        int size = ConversationTalkActivity.getAllMessages(this.activity).size();
        for (int i = 0; i < size; i++) {
            TranslationItem messageItem = ConversationTalkActivity.getAllMessages(this.activity).get(i);
            // Messages with no translation are not saved.
            if (!TextUtils.isEmpty(messageItem.translation)) {
                // Direction 0 passes the language codes swapped, to-language then from-language;
                // any other direction passes from then to.
                if (messageItem.direction == 0) {
                    this.activity.saveChatRecord(recordId, messageItem.content, messageItem.translation, ConversationTalkActivity.getToLangCode(this.activity), ConversationTalkActivity.getFromLangCode(this.activity));
                } else {
                    this.activity.saveChatRecord(recordId, messageItem.content, messageItem.translation, ConversationTalkActivity.getFromLangCode(this.activity), ConversationTalkActivity.getToLangCode(this.activity));
                }
            }
        }
        this.activity.runOnUiThread(new ShowSuccessRunnable(this));
    }

    //点击发送事件
    @Override
    public void onClick(View paramView) {
        ConversationTalkActivity.getDeleteLayout(this.activity).setVisibility(View.GONE);
        ConversationTalkActivity.getSavingLayout(this.activity).setVisibility(View.VISIBLE);
        // A null message list skips the background save and shows success at once.
        if (ConversationTalkActivity.getAllMessages(this.activity) == null) {
            ConversationTalkActivity.getSavingLayout(this.activity).setVisibility(View.GONE);
            ConversationTalkActivity.getSaveSuccessLayout(this.activity).setVisibility(View.VISIBLE);
            return;
        }

        // cancel(true) requests interruption of a save still running before the new one is queued;
        // a finished future is left alone.
        if ((ConversationTalkActivity.getCacheFuture(this.activity) != null) && (!ConversationTalkActivity.getCacheFuture(this.activity).isDone())) {
            ConversationTalkActivity.getCacheFuture(this.activity).cancel(true);
        }
        ConversationTalkActivity.setCacheFuture(this.activity, APP.threadPool.submit(() -> sendMessages()));
    }
}
