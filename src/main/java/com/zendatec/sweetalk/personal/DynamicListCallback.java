/*
 * Fills UserDetailActivity's moments row from a DynamicListRequest reply through addAvatar, after
 * removing the thumbnails already there. The loading view is hidden on success and on failure, but
 * only while the screen still exists.
 */
package com.zendatec.sweetalk.personal;

import android.text.TextUtils;
import android.view.View;

import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.valrara.MomentTag;

import com.zendatec.sweetalk.moments.MomentsEntity;

/** Shows up to four of the customer's latest moment pictures in the moments row; no pictures hide the row. */
public class DynamicListCallback extends RequestCallback {
    private static final int MAX_PICTURES = 4;
    private final UserDetailActivity activity;

    public DynamicListCallback(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        DynamicListRequest request = (DynamicListRequest) response;
        // A failed reply leaves the row, its thumbnails and its visibility as they were.
        if (request == null || request.code != ApiResponse.CODE_SUCCESS) {
            return;
        }
        // Clearing first keeps a repeated load from stacking thumbnails.
        activity.userDynamicLayout.removeAllViews();
        int shown = 0;
        if (request.moments != null) {
            for (MomentsEntity moment : request.moments) {
                if (moment.files == null) {
                    continue;
                }
                for (MomentTag file : moment.files) {
                    // A file's label is used when it is non-empty, otherwise its value. A file
                    // with neither is skipped and does not count toward the cap.
                    String url = TextUtils.isEmpty(file.label) ? file.value : file.label;
                    // The cap counts pictures across all moments. With moments holding 3 and 2
                    // pictures, all 3 of the first and 1 of the second are shown, and the loops
                    // still walk every file.
                    if (shown < MAX_PICTURES && !TextUtils.isEmpty(url)) {
                        activity.addAvatar(url);
                        shown++;
                    }
                }
            }
        }
        // When nothing is shown, including when moments is null or empty, the whole row is hidden.
        activity.dynamicLayout.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (!activity.isActivityDestroyed()) {
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}
