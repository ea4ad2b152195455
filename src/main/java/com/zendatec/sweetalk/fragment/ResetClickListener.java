/*
 * Resets Home2Fragment's search. It empties the eight filter fields and the search condition
 * stored through APP, hides the tip and the no-result view, and loads page 1 again with a refresh.
 */
package com.zendatec.sweetalk.fragment;

import android.view.View;

import com.zendatec.sweetalk.activity.APP;

/** The search-result tip's reset button of Home2Fragment: clears every filter and searches again. */
public class ResetClickListener implements View.OnClickListener {
    private final Home2Fragment fragment;

    public ResetClickListener(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The filters are set to empty strings, not null.
        fragment.interest = "";
        fragment.industry = "";
        fragment.marry = "";
        fragment.city = "";
        fragment.sexId = "";
        fragment.age = "";
        fragment.countryId = "";
        fragment.sayLanguage = "";
        APP.getCurrentActivity.setSearchFriendCondition("");
        fragment.animateTip(false);
        fragment.noResultView.setVisibility(View.GONE);
        // The page is set back to 1 and requesting is cleared before loadUsers runs.
        fragment.page = 1;
        fragment.requesting = false;
        fragment.loadUsers(1, true);
    }
}
