/*
 * Rewrites the guide's title each time a ViewPager page is selected. It looks up the pager and the
 * title view by id on every call, and it ignores the scroll callbacks.
 */
package com.zendatec.sweetalk.personal;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zendatec.sweetalk.R;

/** Shows which page of the guide is on screen in its title ("Guide 2/4"). */
public class CoursePageChangeListener implements ViewPager.OnPageChangeListener {
    private final CourseActivity activity;

    public CoursePageChangeListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // position counts from zero, so the first of four pages reads 1/4.
        ViewPager pager = activity.findViewById(R.id.pager);
        // A pager without an adapter shows a total of 0, for example "1/0".
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        ((TextView) activity.findViewById(R.id.middleTextView))
                .setText(activity.getString(R.string.course) + " " + (position + 1) + "/" + count);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
