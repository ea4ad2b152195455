/*
 * Handles the customer detail reply requested for a moments page. A successful reply can only set
 * the page's middle title, and failures are ignored.
 */
package com.zendatec.sweetalk.moments;

import android.text.TextUtils;
import android.widget.TextView;

import com.zendatec.sweetalk.R;

import app.api.CustomerDetailRequest;
import app.callback.RequestCallback;
import app.download.ApiResponse;

/** The profile of a customer whose moments page is open: their name heads the page when it came without one. */
public class ProfileCallback extends RequestCallback {
    private final CustMomentsActivity activity;

    public ProfileCallback(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        // Skipped when the screen has been destroyed, since its views may be gone, or when the
        // reply's code is not success.
        if (activity.isActivityDestroyed() || response.code != ApiResponse.CODE_SUCCESS) {
            return;
        }
        CustomerDetailRequest profile = (CustomerDetailRequest) response;
        TextView title = activity.findViewById(R.id.middleTextView);
        // A title that is already filled in is kept. An absent user or an empty name writes
        // nothing.
        if (profile.user != null && !TextUtils.isEmpty(profile.user.custName) && TextUtils.isEmpty(title.getText())) {
            title.setText(profile.user.custName);
        }
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
    }
}
