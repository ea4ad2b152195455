/*
 * Exchanges fromLang and toLang, writes both new values to the settings and redraws the flags.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

import com.zendatec.sweetalk.activity.APP;

/** Swaps the two languages (kept in the settings) and their flags. */
public class TranslateSwapLangClickListener implements View.OnClickListener {
    private final TranslateActivity activity;

    public TranslateSwapLangClickListener(TranslateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The old fromLang is held aside, because assigning toLang to it first would lose it. Both
        // settings are saved so the swap is kept like a manual pick.
        String from = activity.fromLang;
        activity.fromLang = activity.toLang;
        activity.toLang = from;
        APP.getCurrentActivity.setFromLang(activity.fromLang);
        APP.getCurrentActivity.setToLang(activity.toLang);
        activity.updateLangIcons();
    }
}
