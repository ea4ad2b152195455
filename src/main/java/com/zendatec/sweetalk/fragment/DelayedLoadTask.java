package com.zendatec.sweetalk.fragment;

/** Shortly after Home2Fragment's first cards are shown, the next page is fetched ahead of the swipes. */
public class DelayedLoadTask implements Runnable {
    private final Home2Fragment fragment;

    public DelayedLoadTask(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.activity != null) {
            fragment.loadUsers(fragment.page, false);
        }
    }
}
