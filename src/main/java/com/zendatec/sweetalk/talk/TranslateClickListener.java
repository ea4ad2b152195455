/*
 * Saves the current conversation when clicked. onClick swaps the delete layout for the saving
 * layout and submits loadTranslations to APP.threadPool, storing the returned handle with
 * setTtsFuture. loadTranslations creates one translation entry and writes each pending item under
 * its id. It then hands off to the UI thread with ErrorRunnable or SuccessRunnable.
 */
package com.zendatec.sweetalk.talk;

import android.text.TextUtils;
import android.view.View;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.activity.APP;

import model.TranslationItem;

/**
 * Handles click on saving the translation logs.
 */
public class TranslateClickListener implements View.OnClickListener {
    public final RadioTalkActivity talkActivity;

    public TranslateClickListener(final RadioTalkActivity activity) {
        this.talkActivity = activity;
    }

    public final void loadTranslations() {
        // The activity may have been destroyed between submission and execution.
        if (talkActivity.isActivityDestroyed()) return;
        int currentTimeSeconds = ScreenUtils.getCurrentTimeSeconds();

        // Creates the parent entry with empty text, the current languages, the constant 2 and the
        // time in seconds; a negative id means failure, and then no items are written.
        long translationId = RadioTalkActivity.getTranslationLogger(talkActivity).saveTranslation("", RadioTalkActivity.getFromLang(talkActivity), RadioTalkActivity.getToLang(talkActivity), 2, currentTimeSeconds);
        if (translationId < 0) {
            talkActivity.runOnUiThread(new ErrorRunnable(this));
            return;
        }

        // The size is read once and the list is fetched again on each pass; items whose
        // translation is null or empty are skipped.
        int size = RadioTalkActivity.getPendingTtsItems(talkActivity).size();
        for (int i = 0; i < size; i++) {
            TranslationItem item = (TranslationItem) RadioTalkActivity.getPendingTtsItems(talkActivity).get(i);
            String targetText = item.translation;
            if (!TextUtils.isEmpty(targetText)) {
                // Direction 0 passes the languages as (to, from), and any other value passes them
                // as (from, to).
                if (item.direction == 0) {
                    RadioTalkActivity activity = talkActivity;
                    activity.saveRecord(translationId, item.content, targetText, RadioTalkActivity.getToLang(activity), RadioTalkActivity.getFromLang(talkActivity));
                } else {
                    RadioTalkActivity activity = talkActivity;
                    activity.saveRecord(translationId, item.content, targetText, RadioTalkActivity.getFromLang(activity), RadioTalkActivity.getToLang(talkActivity));
                }
            }
        }
        talkActivity.runOnUiThread(new SuccessRunnable(this));
    }

    @Override
    public void onClick(View view) {
        RadioTalkActivity.getDeleteLayout(talkActivity).setVisibility(View.GONE);
        RadioTalkActivity.getSavingLayout(talkActivity).setVisibility(View.VISIBLE);
        // With no pending list there is nothing to write, so success is shown at once, with no
        // entry created and no task started.
        if (RadioTalkActivity.getPendingTtsItems(talkActivity) == null) {
            RadioTalkActivity.getSavingLayout(talkActivity).setVisibility(View.GONE);
            RadioTalkActivity.getSaveSuccessLayout(talkActivity).setVisibility(View.VISIBLE);
            return;
        }
        RadioTalkActivity.setTtsFuture(talkActivity, APP.threadPool.submit(() -> loadTranslations()));
    }
}
