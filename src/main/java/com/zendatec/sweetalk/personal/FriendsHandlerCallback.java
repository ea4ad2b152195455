package com.zendatec.sweetalk.personal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** On the main thread: message 3 (friends loaded) groups and shows them, and keeps the grouping for searches. */
public class FriendsHandlerCallback extends Handler {
    private final AddressBookActivity activity;

    public FriendsHandlerCallback(AddressBookActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 3 && !activity.isActivityDestroyed() && activity.allFriends != null) {
            activity.groupFriends(activity.allFriends, true);
        }
    }
}
