/*
 * Copies the like figures from an ExtraInfoRequest reply into custInfo and redraws the heart and
 * the count. A failed reply, a destroyed screen or a missing custInfo leaves the old values, and
 * failures are ignored without a message.
 */
package com.zendatec.sweetalk.personal;

import app.callback.RequestCallback;
import app.download.ApiResponse;

import com.zendatec.sweetalk.R;

/** Shows the customer's likes: the count and a filled heart when the signed-in user likes them. */
public class ExtraInfoCallback extends RequestCallback {
    private final UserDetailActivity activity;

    public ExtraInfoCallback(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        ExtraInfoRequest request = (ExtraInfoRequest) response;
        // custInfo must exist because the figures are written into it.
        if (activity.isActivityDestroyed() || activity.custInfo == null || request == null
                || request.code != ApiResponse.CODE_SUCCESS) {
            return;
        }
        activity.custInfo.likeCount = request.likeCount;
        activity.custInfo.liked = request.liked;
        activity.custInfo.blockDynamic = request.blockDynamic;
        // blockDynamic is stored before this call, so the rebuilt popup menu sees the new value.
        activity.buildPopMenuItems();
        activity.likeCountView.setText("" + request.likeCount);
        // Liked shows the filled heart and the normal colour; otherwise the outline heart and gray
        // text are shown.
        activity.likeImage.setImageResource(request.liked ? R.drawable.ic_like : R.drawable.ic_unlike);
        activity.likeCountView.setTextColor(activity.getResources().getColor(request.liked ? R.color.NormalColor : R.color.GrayColor));
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
    }
}
