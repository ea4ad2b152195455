/*
 * Handles the server's answer to the share report sent by MomentFragment. The loading view hides
 * either way. Share type 3 reopens the share sheet, and any other type shows a success toast. On a
 * failure, the failure message is shown as a toast.
 */
package com.zendatec.sweetalk.fragment;

import android.view.View;

import app.download.ApiResponse;

import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.share.ShareHelper;

/** The server's answer to MomentFragment's finished share (moments.share): shared, or offer the share sheet again. */
public class ShareResponseListener extends RequestCallback {
    private final MomentFragment fragment;

    public ShareResponseListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        // The loading view is hidden before any check, so it also goes away when the result is
        // rejected below.
        fragment.loadingView.setVisibility(View.GONE);
        StoryShareRequest.StoryShareResult result = ((StoryShareRequest) request).getResult();
        // A non-success code, or an activity that is gone, ends the handling silently with no
        // toast.
        if (result == null || result.code != ApiResponse.CODE_SUCCESS || fragment.activity == null) {
            return;
        }
        // Share type 3 asks for the share sheet to open again. Any other type, including the parse
        // default of 0, counts as shared.
        if (result.shareType == 3) {
            ShareHelper.showShareDialog(fragment.activity);
        } else {
            APP.showToast(fragment.activity.getString(R.string.share_success));
        }
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
        fragment.loadingView.setVisibility(View.GONE);
        APP.showToast(message);
    }
}
