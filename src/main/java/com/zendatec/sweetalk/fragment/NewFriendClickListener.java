package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.personal.NewFriendActivity;

/** FindFragment's "new friends" row: the count is read, so it is cleared, and the friend requests open. */
public class NewFriendClickListener implements View.OnClickListener {
    private final FindFragment fragment;

    public NewFriendClickListener(FindFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() == null) {
            return;
        }
        APP.getCurrentActivity.setNewFriendCount(0);
        fragment.refreshBadge();
        fragment.startActivity(new Intent(fragment.getActivity(), NewFriendActivity.class));
    }
}
