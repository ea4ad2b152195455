/*
 * Handles a long press on a likes row by passing the LikeCustInfo at that position to the
 * activity's showContextMenu.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.protocol.LikeCustInfo;

/** A long press on a like offers to delete it. */
public class LikeCustItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final LikeCustActivity activity;

    public LikeCustItemLongClickListener(LikeCustActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof LikeCustInfo) {
            activity.showContextMenu((LikeCustInfo) item);
            // Returning true tells the list the long press was consumed; for any other item, false
            // lets the event go on.
            return true;
        }
        return false;
    }
}
