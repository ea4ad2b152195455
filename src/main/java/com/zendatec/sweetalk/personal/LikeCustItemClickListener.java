/*
 * Handles a tap on a row of the likes list. It takes the row's item from the adapter. When that
 * item is a LikeCustInfo, it starts the activity from the app's user-info intent for the item's
 * custId.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.LikeCustInfo;

/** A like opens the profile of the person who gave it. */
public class LikeCustItemClickListener implements AdapterView.OnItemClickListener {
    private final LikeCustActivity activity;

    public LikeCustItemClickListener(LikeCustActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Any other item, including a null one (instanceof is false for null), is ignored instead
        // of failing the cast.
        if (!(item instanceof LikeCustInfo)) {
            return;
        }
        // custId goes in as its decimal text through String.valueOf.
        activity.startActivity(APP.getInstance().getUserInfoIntent(String.valueOf(((LikeCustInfo) item).custId)));
    }
}
