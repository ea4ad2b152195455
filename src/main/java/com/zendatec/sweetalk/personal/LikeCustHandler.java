/*
 * Runs on the main looper, so list updates posted from another thread happen on the UI thread.
 * Only message 3 is handled, and only while the screen exists.
 */
package com.zendatec.sweetalk.personal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/** On the main thread: message 3 (the likes were read) shows them and hides the loading view. */
public class LikeCustHandler extends Handler {
    private final LikeCustActivity activity;

    public LikeCustHandler(LikeCustActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 3 || activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        // The likes list may still be null, so an empty one is created and the view shows no rows.
        if (activity.likeCustList == null) {
            activity.likeCustList = new java.util.ArrayList<>();
        }
        // The first message creates the adapter and attaches it to the list view; later messages
        // only swap in the current list.
        if (activity.adapter == null) {
            activity.adapter = new LikeCustAdapter(activity, activity.likeCustList);
            activity.listView.setAdapter(activity.adapter);
        } else {
            activity.adapter.setItems(activity.likeCustList);
        }
    }
}
