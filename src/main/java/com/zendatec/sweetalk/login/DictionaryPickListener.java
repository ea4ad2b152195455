package com.zendatec.sweetalk.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import userprofile.ProfileItem;

/**
 * A row of the older profile screens that opens a dictionary picker (country, languages). The
 * pickers post their choice as a ProfileItem tagged with the code they were opened with; this hands
 * the choice of its own code back to the screen, then stops listening.
 */
public abstract class DictionaryPickListener implements View.OnClickListener {
    protected final Activity activity;
    protected final int code;

    protected DictionaryPickListener(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    /** The picker to open, asked to post its choice with this listener's code. */
    protected abstract Intent pickerIntent();

    /** The choice (item.name holds the picked id(s), item.value the name(s)). */
    protected abstract void onPicked(ProfileItem item);

    @Override
    public void onClick(View v) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        activity.startActivity(pickerIntent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileItem(ProfileItem item) {
        if (item == null || item.type != code) {
            return;
        }
        EventBus.getDefault().unregister(this);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            onPicked(item);
        }
    }
}
