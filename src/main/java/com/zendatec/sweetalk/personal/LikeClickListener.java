package com.zendatec.sweetalk.personal;

import android.view.View;

/** The heart likes the customer, once: a customer already liked (or not loaded yet) is left as is. */
public class LikeClickListener implements View.OnClickListener {
    private final UserDetailActivity activity;

    public LikeClickListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.custInfo == null || activity.custInfo.liked) {
            return;
        }
        activity.likeCustomer();
    }
}
