/*
 * Reacts to a tap on a row of Home2Fragment's list by starting, from the fragment's activity, the
 * intent APP builds for the tapped entry's custId, so a tap goes straight from the row to that
 * person's profile screen.
 */
package com.zendatec.sweetalk.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.SearchUserEntity;

/** A person in Home2Fragment's list: opens the profile. */
public class ListItemClickListener implements AdapterView.OnItemClickListener {
    private final Home2Fragment fragment;

    public ListItemClickListener(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // instanceof is false for null and for any item that is not a SearchUserEntity, so such
        // taps do nothing; a null activity also skips the launch.
        if (item instanceof SearchUserEntity && fragment.activity != null) {
            fragment.activity.startActivity(APP.getInstance().getUserInfoIntent(((SearchUserEntity) item).custId));
        }
    }
}
