package com.zendatec.sweetalk.fragment;

import android.view.View;

import imageload.ImageLoadListener;

/** A picture of the pager that has loaded is shown (one hidden as missing comes back once it loads). */
public class MaskImageListener implements ImageLoadListener {
    private final ASWViewPager pager;

    public MaskImageListener(ASWViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onLoaded(View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(View view, String error) {
    }

    @Override
    public void onProgress(View view, long current, long total) {
    }
}
