package com.zendatec.sweetalk.fragment;

/** After a refresh of MomentFragment, its list goes back to the first moment. */
public class DelayedScrollRunnable implements Runnable {
    private final MomentFragment fragment;

    public DelayedScrollRunnable(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.momentsList != null) {
            fragment.momentsList.setSelection(0);
        }
    }
}
