package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.protocol.LikeCustInfo;

/** A like opens the profile of the person who gave it. */
public class LikeCustItemClickListener implements AdapterView.OnItemClickListener {
    private final LikeCustActivity activity;

    public LikeCustItemClickListener(LikeCustActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof LikeCustInfo)) {
            return;
        }
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra("cust_id", String.valueOf(((LikeCustInfo) item).custId));
        activity.startActivity(intent);
    }
}
