/*
 * Runs the delete item of the long-press menu on the message that TalkItemLongClickListener stored
 * in currentTopMsg.
 */
package com.zendatec.sweetalk.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.protocol.EliteTopMsg;
import com.zendatec.sweetalk.widget.CustomDialog;

/** The long-press menu of TalkListFragment: its one item (0) deletes the chosen pinned message. */
public class TalkMenuItemClickListener implements AdapterView.OnItemClickListener {
    private final TalkListFragment fragment;
    private final CustomDialog.DialogBuilder dialog;

    public TalkMenuItemClickListener(TalkListFragment fragment, CustomDialog.DialogBuilder dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The menu closes on any tap, before the checks, so other items only dismiss it.
        dialog.dismiss();
        EliteTopMsg msg = fragment.currentTopMsg;
        if (position != 0 || msg == null) {
            return;
        }
        // Deleted from the data store, then from the shown list; clearing currentTopMsg stops a
        // second tap from deleting it again.
        fragment.dataStore.deleteTopMsg(msg);
        fragment.topMsgs.remove(msg);
        fragment.currentTopMsg = null;
        if (fragment.talkAdapter != null) {
            fragment.talkAdapter.setData(fragment.topMsgs);
        }
        fragment.updateUnreadCount();
    }
}
