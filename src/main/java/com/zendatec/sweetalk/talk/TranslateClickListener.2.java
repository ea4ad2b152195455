package com.zendatec.sweetalk.talk;

import android.text.TextUtils;
import android.view.View;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.activity.APP;

/**
 * A click hides the button, shows progress, then creates or restores a record on the thread pool.
 */
public class TranslateClickListener implements View.OnClickListener {
    public final TranslationPenActivity activity;

    public TranslateClickListener(final TranslationPenActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs off the UI thread, so the failure path reaches the views through runOnUiThread.
     */
    public final void createRecord() {
        if (this.activity.isActivityDestroyed()) {
            return;
        }
        // Null or empty source text is stored as "".
        String originText = "";
        if (!TextUtils.isEmpty(TranslationPenActivity.getSourceText(this.activity))) {
            originText = TranslationPenActivity.getSourceText(this.activity);
        }
        int now = ScreenUtils.getCurrentTimeSeconds();
        long id = TranslationPenActivity.getRecordDao(this.activity).insertRecord(originText,
                TranslationPenActivity.getSourceLanguage(this.activity),
                TranslationPenActivity.getTargetLanguage(this.activity), 5, now);
        // A negative id means the insert failed, and the button is shown again.
        if (id < 0) {
            this.activity.runOnUiThread(new ShowFallbackRunnable(this));
            return;
        }
        TranslationPenActivity.setRecordId(this.activity, id);
    }

    /**
     * Reuses the current record's id only if it is still stored. Otherwise nothing changes here.
     */
    public final void restoreRecord() {
        if (this.activity.isActivityDestroyed()) {
            return;
        }
        if (TranslationPenActivity.getRecordDao(this.activity)
                .exists(TranslationPenActivity.getCurrentRecord(this.activity).id)) {
            TranslationPenActivity.setRecordId(this.activity, TranslationPenActivity.getCurrentRecord(this.activity).id);
            return;
        }
    }

    @Override
    public void onClick(View v) {
        TranslationPenActivity.getTranslateButton(this.activity).setVisibility(View.GONE);
        TranslationPenActivity.getProgressView(this.activity).setVisibility(View.VISIBLE);
        // Without an engine, the error view replaces the progress view and no task starts.
        if (TranslationPenActivity.getTranslator(this.activity).engine == null) {
            TranslationPenActivity.getProgressView(this.activity).setVisibility(View.GONE);
            TranslationPenActivity.getErrorView(this.activity).setVisibility(View.VISIBLE);
        } else if (TranslationPenActivity.getCurrentRecord(this.activity) == null) {
            // An unfinished earlier task is cancelled with interruption, so only the latest
            // click's task carries on.
            if (TranslationPenActivity.getTranslateTask(this.activity) != null
                    && !TranslationPenActivity.getTranslateTask(this.activity).isDone()) {
                TranslationPenActivity.getTranslateTask(this.activity).cancel(true);
            }
            TranslationPenActivity.setTranslateTask(this.activity,
                    APP.threadPool.submit(() -> TranslateClickListener.this.createRecord()));
        } else {
            if (TranslationPenActivity.getTranslateTask(this.activity) != null
                    && !TranslationPenActivity.getTranslateTask(this.activity).isDone()) {
                TranslationPenActivity.getTranslateTask(this.activity).cancel(true);
            }
            TranslationPenActivity.setTranslateTask(this.activity,
                    APP.threadPool.submit(() -> TranslateClickListener.this.restoreRecord()));
        }
    }
}
