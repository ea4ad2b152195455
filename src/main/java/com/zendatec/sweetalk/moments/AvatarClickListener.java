/*
 * Opens UserDetail2Activity for the customer whose moments are shown, passing the activity's
 * custId under "cust_id".
 */
package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.view.View;

import com.zendatec.sweetalk.personal.UserDetail2Activity;

/** The avatar on a customer's moments page: opens that customer's profile. */
public class AvatarClickListener implements View.OnClickListener {
    private final CustMomentsActivity activity;

    public AvatarClickListener(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, UserDetail2Activity.class);
        // custId is read when the avatar is tapped, so the value passed is the activity's value at
        // that moment.
        intent.putExtra("cust_id", activity.custId);
        activity.startActivity(intent);
    }
}
