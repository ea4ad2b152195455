package com.zendatec.sweetalk.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.protocol.EliteTopMsg;

/** A long press on a row of TalkListFragment: remembers the message and offers its menu (delete). */
public class TalkItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final TalkListFragment fragment;

    public TalkItemLongClickListener(TalkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof EliteTopMsg)) {
            return false;
        }
        fragment.currentTopMsg = (EliteTopMsg) item;
        fragment.showItemMenu(fragment.currentTopMsg);
        return true;
    }
}
