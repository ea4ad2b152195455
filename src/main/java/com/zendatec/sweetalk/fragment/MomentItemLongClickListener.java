/*
 * Handles a long press on MomentFragment's list: for a moment with non-empty content it shows the
 * fragment's copy menu with that text and reports the press as handled.
 */
package com.zendatec.sweetalk.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.moments.MomentsEntity;

/** A long press on a moment of MomentFragment offers to copy its text. */
public class MomentItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final MomentFragment fragment;

    public MomentItemLongClickListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof MomentsEntity) || TextUtils.isEmpty(((MomentsEntity) item).content)) {
            // false tells the list the press was not handled, so no copy menu appears and the
            // list's default long-press handling applies.
            return false;
        }
        fragment.showCopyMenu(((MomentsEntity) item).content);
        return true;
    }
}
