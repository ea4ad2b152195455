/*
 * Finishes the CourseActivity it was built with when tapped; the listener keeps no state of its
 * own.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;

/** The guide's back button closes it. */
public class CourseBackClickListener implements View.OnClickListener {
    private final CourseActivity activity;

    public CourseBackClickListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
