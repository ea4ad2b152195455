/*
 * Saves the talk screen's messages as one translation record without blocking the UI thread.
 * onClick swaps the delete layout for the saving layout, cancels the activity's unfinished pending
 * task, submits sendMessages to the app's thread pool and stores that Future as the new pending
 * task. sendMessages creates the record, saves each translated message under its id, then posts to
 * the UI thread to show the success layout, or to bring back the delete layout when the record
 * could not be made.
 */
package com.zendatec.sweetalk.talk;

import android.text.TextUtils;
import android.view.View;

import com.zendatec.sweetalk.activity.APP;

import java.util.concurrent.Future;

import model.TranslationItem;
import app.util.ScreenUtils;

// 保存翻译记录
public class SaveRecordClickListener implements View.OnClickListener {
    public final EarphoneTalkActivity activity;

    public SaveRecordClickListener(final EarphoneTalkActivity activity) {
        this.activity = activity;
    }

    public final void sendMessages() {
        // Runs on a pool thread, so the activity may have been destroyed before the task started;
        // it then returns without saving or touching views.
        if (activity.isActivityDestroyed()) {
            return;
        }

        int now = ScreenUtils.getCurrentTimeSeconds();

        String emptyText = "";
        // A negative id means the record was not created; no message is saved and the user is
        // given the delete choice again.
        long sessionId = EarphoneTalkActivity.getRecordStore(activity).saveTranslation(emptyText, EarphoneTalkActivity.getFromLang(activity), EarphoneTalkActivity.getToLang(activity), 4, now);
        if (sessionId < 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    EarphoneTalkActivity.getSavingLayout(activity).setVisibility(View.GONE);
                    EarphoneTalkActivity.getDeleteLayout(activity).setVisibility(View.VISIBLE);
                }
            });
            return;
        }

        int count = EarphoneTalkActivity.getMessages(activity).size();
        for (int i = 0; i < count; i++) {
            TranslationItem model = EarphoneTalkActivity.getMessages(activity).get(i);
            // Messages without a translation are left out of the record.
            if (!TextUtils.isEmpty(model.translation)) {
                // For direction 0 the two languages are passed in the reverse order from every
                // other direction.
                if (model.direction == 0) {
                    activity.saveMessageContent(sessionId, model.content, model.translation, EarphoneTalkActivity.getToLang(activity), EarphoneTalkActivity.getFromLang(activity));
                } else {
                    activity.saveMessageContent(sessionId, model.content, model.translation, EarphoneTalkActivity.getFromLang(activity), EarphoneTalkActivity.getToLang(activity));
                }
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-checked because the runnable runs later, after the activity may have gone.
                if (activity.isActivityDestroyed()) {
                    return;
                }
                EarphoneTalkActivity.getBackImage(activity).setVisibility(View.VISIBLE);
                EarphoneTalkActivity.getRightImage(activity).setVisibility(View.VISIBLE);
                EarphoneTalkActivity.getMiddleText(activity).setVisibility(View.VISIBLE);
                EarphoneTalkActivity.getConnectLangLayout(activity).setVisibility(View.GONE);
                EarphoneTalkActivity.getSavingLayout(activity).setVisibility(View.GONE);
                EarphoneTalkActivity.getSaveSuccessLayout(activity).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        EarphoneTalkActivity.getDeleteLayout(activity).setVisibility(View.GONE);
        EarphoneTalkActivity.getSavingLayout(activity).setVisibility(View.VISIBLE);

        // With no message list nothing is saved and no task starts; success is shown at once.
        if (EarphoneTalkActivity.getMessages(activity) == null) {
            EarphoneTalkActivity.getSavingLayout(activity).setVisibility(View.GONE);
            EarphoneTalkActivity.getSaveSuccessLayout(activity).setVisibility(View.VISIBLE);
            return;
        }

        Future task = EarphoneTalkActivity.getPendingTask(activity);
        // A still-running earlier task is cancelled with interruption before the new save replaces
        // it in the pending slot.
        if (task != null && !task.isDone()) {
            task.cancel(true);
        }

        Future saveTask = APP.threadPool.submit(() -> sendMessages());
        EarphoneTalkActivity.setPendingTask(activity, saveTask);
    }
}
