/*
 * Serves one opened menu for one like, holding the activity, the LikeCustInfo the menu was opened
 * for and the DialogBuilder that owns the dialog. Choosing position 0 deletes the like through the
 * activity's repository, removes it from the activity's likeCustList and hands that list back to
 * the adapter. Every choice then dismisses the dialog.
 */
package com.zendatec.sweetalk.personal;

import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.protocol.LikeCustInfo;
import com.zendatec.sweetalk.widget.dialog.DialogBuilder;

/** The like's menu: its one item deletes the like from the store and the list, then the menu closes. */
public class LikeCustMenuItemListener implements AdapterView.OnItemClickListener {
    private final LikeCustActivity activity;
    private final LikeCustInfo info;
    private final DialogBuilder builder;

    public LikeCustMenuItemListener(LikeCustActivity activity, LikeCustInfo info, DialogBuilder builder) {
        this.activity = activity;
        this.info = info;
        this.builder = builder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            activity.repository.deleteLikeCust(info);
            // The list and the adapter are null-checked separately, so the store deletion still
            // happens when either is not yet set.
            if (activity.likeCustList != null) {
                activity.likeCustList.remove(info);
            }
            if (activity.adapter != null) {
                activity.adapter.setItems(activity.likeCustList);
            }
        }
        // Any position other than 0 skips the deletion but still closes the dialog.
        if (builder.getDialog() != null) {
            builder.getDialog().dismiss();
        }
    }
}
