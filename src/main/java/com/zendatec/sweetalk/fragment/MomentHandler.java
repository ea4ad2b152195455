package com.zendatec.sweetalk.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/** MomentFragment's main-thread handler: message 1 (a notice came in) refreshes the bell and the tab count. */
public class MomentHandler extends Handler {
    private final WeakReference<MomentFragment> fragmentRef;

    public MomentHandler(MomentFragment fragment) {
        super(Looper.getMainLooper());
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        MomentFragment f = fragmentRef.get();
        if (f != null && msg.what == 1) {
            f.updateBadge();
        }
    }
}
