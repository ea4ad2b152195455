/*
 * Opens MeMomentActivity for the profile's customer, passing custId as the "cust_id" extra. The id
 * is read at tap time, so it reflects any later change to custId.
 */
package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.view.View;

/** The moments row opens the customer's moments page. */
public class DynamicLayoutClickListener implements View.OnClickListener {
    private final UserDetailActivity activity;

    public DynamicLayoutClickListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, MeMomentActivity.class);
        intent.putExtra("cust_id", activity.custId);
        activity.startActivity(intent);
    }
}
