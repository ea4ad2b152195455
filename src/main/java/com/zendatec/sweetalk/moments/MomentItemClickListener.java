package com.zendatec.sweetalk.moments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/** A moment in a customer's moments list: opens it on its own page (the list's header row is not one). */
public class MomentItemClickListener implements AdapterView.OnItemClickListener {
    private final CustMomentsActivity activity;

    public MomentItemClickListener(CustMomentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof MomentsEntity)) {
            return;
        }
        Intent intent = new Intent(activity, MomentDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", (MomentsEntity) item);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }
}
