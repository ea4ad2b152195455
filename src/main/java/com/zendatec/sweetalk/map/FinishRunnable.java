package com.zendatec.sweetalk.map;

/** Closes the search once the keyboard has gone (SearchAddressResultActivity.closeWithDelay). */
public class FinishRunnable implements Runnable {

    private final SearchAddressResultActivity activity;

    public FinishRunnable(SearchAddressResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
