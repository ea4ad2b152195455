/*
 * Clears every like in the repository, then empties the shown list and passes it back to the
 * adapter so the rows disappear. It does this for any button index.
 */
package com.zendatec.sweetalk.personal;

import android.content.DialogInterface;

/** Confirmed: every like is deleted from the store and the list. */
public class LikeCustClearConfirmListener implements DialogInterface.OnClickListener {
    private final LikeCustActivity activity;

    public LikeCustClearConfirmListener(LikeCustActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.repository.clearLikeCust();
        if (activity.likeCustList != null) {
            // The list is cleared in place, so the adapter, which holds the same reference, also
            // sees it empty.
            activity.likeCustList.clear();
        }
        if (activity.adapter != null) {
            activity.adapter.setItems(activity.likeCustList);
        }
        dialog.dismiss();
    }
}
