/*
 * Holds the fragment weakly so a pending message does not keep a gone fragment alive, and ignores
 * every message other than 1.
 */
package com.zendatec.sweetalk.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/** Home2Fragment's main-thread handler: message 1 (the position is known, or the search changed) searches anew. */
public class HomeHandler extends Handler {
    private final WeakReference<Home2Fragment> fragmentRef;

    public HomeHandler(Home2Fragment fragment) {
        super(Looper.getMainLooper());
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        Home2Fragment f = fragmentRef.get();
        if (f == null || msg.what != 1) {
            return;
        }
        // Resets paging to 1 and clears requesting before loading the first page again with the
        // current swipe direction.
        f.page = 1;
        f.requesting = false;
        f.loadUsers(1, f.swipeRight);
    }
}
