/*
 * Receives the result of a background upload for the moments screen. Both outcomes hide the
 * loading view. A failure shows the response text as a toast. A success reads the url from the
 * reply, stores it and loads it into the background image. Progress is not shown.
 */
package com.zendatec.sweetalk.moments;

import android.view.View;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.activity.APP;

import app.callback.UploadListener;
import app.download.ApiResponse;

/**
 * The upload of a new background for the user's own moments page ({code, data:{key, url}}): the
 * picture's address is kept in the settings and shown.
 */
public class UploadCallback implements UploadListener {
    private final CustMomentsActivity activity;

    public UploadCallback(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(Object owner, String key, long total, long progress) {
    }

    @Override
    public void onFailure(Object owner, String key, String response) {
        // The upload can end after the screen has closed, and its views are not touched then.
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        APP.showToast(response);
    }

    @Override
    public void onSuccess(Object owner, String key, String response, String extra) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        String url = "";
        try {
            JsonBuilder json = new JsonBuilder(response);
            // Only a success code leads to reading data. Any other code, or text that fails to
            // parse, leaves url empty, and then nothing is stored or shown.
            JsonBuilder data = json.getInt("code") == ApiResponse.CODE_SUCCESS ? json.getJsonObject("data") : null;
            if (data != null) {
                url = data.getString("url", "");
            }
        } catch (Exception e) {
            url = "";
        }
        if (url.isEmpty()) {
            return;
        }
        APP.getCurrentActivity.setMomentsBackground(url);
        int width = APP.getInstance().getScreenWidth();
        // Loaded as a square whose sides both equal the screen width in pixels.
        activity.backgroundImage.loadUrlSized(url, width, width);
    }
}
