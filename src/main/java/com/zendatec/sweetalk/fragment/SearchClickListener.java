/*
 * Opens SearchCustConditionActivity from Home2Fragment's search button, first stopping any
 * animation on the search icon.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;

/** The search button of Home2Fragment: opens the search conditions (sex, language, country...). */
public class SearchClickListener implements View.OnClickListener {
    private final Home2Fragment fragment;

    public SearchClickListener(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activity == null) {
            return;
        }
        // Any animation still running on the icon stops before the new screen starts.
        fragment.searchIcon.clearAnimation();
        // The screen is started through the fragment's activity field, which the check above has
        // proved is not null.
        fragment.activity.startActivity(new Intent(fragment.activity, SearchCustConditionActivity.class));
    }
}
