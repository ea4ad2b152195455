package com.zendatec.sweetalk.fragment;

import android.view.View;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

/** The title bar's left button of Home2Fragment: switches between the card gallery and the list (kept). */
public class BackClickListener implements View.OnClickListener {
    private final Home2Fragment fragment;

    public BackClickListener(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.listMode = !fragment.listMode;
        APP.getCurrentActivity.setListMode(fragment.listMode);
        fragment.backNavIv.setImageResource(fragment.listMode ? R.drawable.ic_list_model : R.drawable.ic_pic_model);
        fragment.populateList();
    }
}
