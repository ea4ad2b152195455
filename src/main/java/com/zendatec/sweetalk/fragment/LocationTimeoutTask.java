package com.zendatec.sweetalk.fragment;

/** No position came within 20 s: Home2Fragment searches with the last one it has. */
public class LocationTimeoutTask implements Runnable {
    private final Home2Fragment fragment;

    public LocationTimeoutTask(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.locating) {
            fragment.onLocationResult(null);
        }
    }
}
