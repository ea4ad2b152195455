/*
 * Handles message 0 on the main looper by calling toggleRefreshing on MomentFragment while it
 * still exists and is refreshing; the WeakReference keeps a delayed message from holding the
 * fragment in memory.
 */
package com.zendatec.sweetalk.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/** Ends MomentFragment's refreshing state half a second after it began (toggleRefreshing sends message 0). */
public class MomentRefreshHandler extends Handler {
    private final WeakReference<MomentFragment> fragmentRef;

    public MomentRefreshHandler(MomentFragment fragment) {
        super(Looper.getMainLooper());
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        MomentFragment f = fragmentRef.get();
        // Checking refreshing keeps a refresh that already ended another way from being toggled
        // back on.
        if (f != null && msg.what == 0 && f.refreshing) {
            f.toggleRefreshing();
        }
    }
}
