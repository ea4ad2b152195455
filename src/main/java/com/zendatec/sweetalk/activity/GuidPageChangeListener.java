package com.zendatec.sweetalk.activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Intro pager: the indicator of the page shown is selected, and the last page trades the
 * indicators for the "try now" button.
 */
public class GuidPageChangeListener implements ViewPager.OnPageChangeListener {
    private final GuidActivity activity;

    public GuidPageChangeListener(GuidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.indicator0.setSelected(position == 0);
        activity.indicator1.setSelected(position == 1);
        activity.indicator2.setSelected(position == 2);
        boolean last = position == 2;
        activity.tryNowButton.setVisibility(last ? View.VISIBLE : View.GONE);
        activity.pointLayout.setVisibility(last ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
