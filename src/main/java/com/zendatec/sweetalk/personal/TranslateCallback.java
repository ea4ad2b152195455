/*
 * Receives the reply to one translation request and holds the trimmed text that was sent. On
 * success it hides the loading view and checks for a success code and non-empty content. It drops
 * the reply if the source box now holds different text; otherwise it writes the content into
 * resultText and slides the result bar in. On failure it hides the loading view and shows the
 * message.
 */
package com.zendatec.sweetalk.personal;

import android.text.TextUtils;
import android.view.View;

import app.callback.RequestCallback;
import app.chat.TranslateRequest;
import app.download.ApiResponse;

import toast.ToastUtils;

/** The translation of the typed text: it fills the result and the result bar slides in. */
public class TranslateCallback extends RequestCallback {
    private final TranslateActivity activity;
    private final String text;

    public TranslateCallback(TranslateActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        // The reply may arrive after the page has closed, and then it is ignored.
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        // The cast relies on this callback being paired with a TranslateRequest.
        TranslateRequest request = (TranslateRequest) response;
        // Empty content counts as a failure. A non-null reply then shows its msg; a null reply
        // shows nothing.
        if (request == null || request.code != ApiResponse.CODE_SUCCESS || TextUtils.isEmpty(request.content)) {
            if (request != null) {
                ToastUtils.show(activity, request.msg);
            }
            return;
        }
        // A reply to an older text is dropped once the text has changed.
        if (!text.equals(activity.sourceText.getText().toString().trim())) {
            return;
        }
        activity.resultText.setText(request.content);
        // The slide-in runs only while the bar is hidden, so a second translation does not replay
        // it.
        if (activity.resultTipLayout.getVisibility() != View.VISIBLE) {
            TranslateActivity.startTipAnimation(activity, true);
        }
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (!activity.isActivityDestroyed()) {
            activity.loadingView.setVisibility(View.GONE);
            ToastUtils.show(activity, msg);
        }
    }
}
