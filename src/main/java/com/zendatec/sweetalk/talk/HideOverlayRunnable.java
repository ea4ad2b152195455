/*
 * Posted by ShowOverlayRunnable three seconds later to hide the network warning text again,
 * reaching the activity through that runnable's callback.
 */
package com.zendatec.sweetalk.talk;

import android.view.View;

public class HideOverlayRunnable implements Runnable {
    public final ShowOverlayRunnable overlay;

    public HideOverlayRunnable(ShowOverlayRunnable overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        overlay.callback.activity.networkNotGoodTV.setVisibility(View.GONE);
    }
}
