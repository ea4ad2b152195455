/*
 * Opens MomentsNoticeActivity from the bell: the unread count APP.getCurrentActivity keeps under
 * 53 is read and passed as "new_count", then set to 0, and the badge is refreshed before the
 * screen is launched.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.moments.MomentsNoticeActivity;

/** MomentFragment's bell: opens the moments notices with their unread count, which is then read. */
public class MomentRightViewClickListener implements View.OnClickListener {
    private final MomentFragment fragment;

    public MomentRightViewClickListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activity == null) {
            return;
        }
        fragment.redBellImage.clearAnimation();
        Intent intent = new Intent(fragment.activity, MomentsNoticeActivity.class);
        // Read before the reset below; in the other order the extra would carry the count after
        // the reset.
        intent.putExtra("new_count", APP.getCurrentActivity.getUnreadCount(53));
        APP.getCurrentActivity.setMomentsUnread(53, 0);
        fragment.updateBadge();
        fragment.launchWithTransition(intent);
    }
}
