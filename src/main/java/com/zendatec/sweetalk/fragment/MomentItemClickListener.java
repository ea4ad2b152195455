/*
 * Opens MomentDetailActivity for a tapped MomentsEntity row, passing the moment's infoKey as
 * "info_key" and the whole moment as a Parcelable inside a Bundle, and starts it through the
 * fragment's launchWithTransition.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.moments.MomentDetailActivity;
import com.zendatec.sweetalk.moments.MomentsEntity;

/** A tap on a moment of MomentFragment opens it. */
public class MomentItemClickListener implements AdapterView.OnItemClickListener {
    private final MomentFragment fragment;

    public MomentItemClickListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows that are not moments, and a fragment without an activity, end here without
        // launching anything.
        if (!(item instanceof MomentsEntity) || fragment.activity == null) {
            return;
        }
        MomentsEntity moment = (MomentsEntity) item;
        Intent intent = new Intent(fragment.activity, MomentDetailActivity.class);
        intent.putExtra("info_key", moment.infoKey);
        // The Parcelable is nested in a Bundle stored under the same "data" key, so it is read
        // back with getBundleExtra first, not getParcelableExtra.
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", moment);
        intent.putExtra("data", bundle);
        fragment.launchWithTransition(intent);
    }
}
