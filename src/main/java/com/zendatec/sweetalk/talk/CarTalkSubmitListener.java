/*
 * Click handler that saves the pending car-talk translations under one parent record. onClick
 * swaps the delete layout for the saving layout, then submits sendCarTalkMessages to the app
 * thread pool and stores the task handle on the activity. The worker inserts a parent row, then
 * one record per item that has a translation, and finally posts ShowTalkingViewsRunnable. If the
 * parent insert fails it posts RestoreButtonsRunnable instead. A second click cancels an
 * unfinished earlier task before submitting a new one.
 */
package com.zendatec.sweetalk.talk;

import android.text.TextUtils;
import android.view.View;

import app.util.ScreenUtils;

import com.zendatec.sweetalk.activity.APP;

import model.TranslationItem;

public class CarTalkSubmitListener implements View.OnClickListener {
    public final CarTalkActivity activity;

    public CarTalkSubmitListener(CarTalkActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on a pool thread, so it reaches views only through runOnUiThread, and it returns early
     * once the activity is destroyed.
     */
    public final void sendCarTalkMessages() {
        if (activity.isActivityDestroyed()) {
            return;
        }

        final int createTime = ScreenUtils.getCurrentTimeSeconds();
        // The parent row has empty text, a time in seconds and the constant 3; its id rid links
        // the child records saved below, and a negative id is taken as a failed insert.
        long rid = CarTalkActivity.getHelper(activity).saveTranslation("", CarTalkActivity.getFromLang(activity), CarTalkActivity.getToLang(activity), 3, createTime);
        if (rid < 0) {
            activity.runOnUiThread(new RestoreButtonsRunnable(CarTalkSubmitListener.this));
            return;
        }

        for (int i = 0, n = CarTalkActivity.getPendingItems(activity).size(); i < n; i++) {
            TranslationItem item = CarTalkActivity.getPendingItems(activity).get(i);
            if (!TextUtils.isEmpty(item.translation)) {
                // Items with an empty translation are skipped; direction 0 stores the pair as (to,
                // from), and any other direction stores it as (from, to).
                if (item.direction == 0) {
                    activity.saveTranslationRecord(rid, item.content, item.translation, CarTalkActivity.getToLang(activity), CarTalkActivity.getFromLang(activity));
                } else {
                    activity.saveTranslationRecord(rid, item.content, item.translation, CarTalkActivity.getFromLang(activity), CarTalkActivity.getToLang(activity));
                }
            }
        }

        // Reached only after every item has been looked at, so the success views appear after all
        // child saves have returned.
        activity.runOnUiThread(new ShowTalkingViewsRunnable(CarTalkSubmitListener.this));
    }

    @Override
    public void onClick(View v) {
        CarTalkActivity.getDeleteLayout(activity).setVisibility(View.GONE);
        CarTalkActivity.getSavingLayout(activity).setVisibility(View.VISIBLE);
        // With no pending list there is nothing to write, so success is shown at once and no task
        // is started.
        if (CarTalkActivity.getPendingItems(activity) == null) {
            CarTalkActivity.getSavingLayout(activity).setVisibility(View.GONE);
            CarTalkActivity.getSaveSuccessLayout(activity).setVisibility(View.VISIBLE);
            return;
        }

        // An unfinished earlier save is cancelled, with interruption, before the new task replaces
        // the stored handle.
        if (CarTalkActivity.getBackgroundTask(activity) != null && !CarTalkActivity.getBackgroundTask(activity).isDone()) {
            CarTalkActivity.getBackgroundTask(activity).cancel(true);
        }
        CarTalkActivity.setBackgroundTask(activity, APP.threadPool.submit(CarTalkSubmitListener.this::sendCarTalkMessages));
    }
}
