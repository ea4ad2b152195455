package com.zendatec.sweetalk.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/** FindFragment's main-thread handler: message 1 (a friend request or notice came in) refreshes the badge. */
public class FindHandler extends Handler {
    private final WeakReference<FindFragment> fragmentRef;

    public FindHandler(FindFragment fragment) {
        super(Looper.getMainLooper());
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        FindFragment fragment = fragmentRef.get();
        if (fragment != null && msg.what == 1) {
            fragment.refreshBadge();
        }
    }
}
