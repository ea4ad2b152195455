/*
 * Opens the screen chosen from TalkListFragment's popup menu: position 0 opens the QR scanner, and
 * position 1 opens SearchTalkMsgActivity in people-search mode. Any other position does nothing.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zendatec.sweetalk.common.ScanActivity;
import com.zendatec.sweetalk.talk.SearchTalkMsgActivity;

/** TalkListFragment's title-bar menu: 0 scans a QR code, 1 searches people by id. */
public class PopupItemClickListener implements AdapterView.OnItemClickListener {
    private final TalkListFragment fragment;

    public PopupItemClickListener(TalkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Intent needs the fragment's activity as its Context, so no screen opens while that
        // activity is null.
        if (fragment.activity == null) {
            return;
        }
        if (position == 0) {
            fragment.startActivity(new Intent(fragment.activity, ScanActivity.class));
        } else if (position == 1) {
            Intent intent = new Intent(fragment.activity, SearchTalkMsgActivity.class);
            // A type_id of 1 selects the people search. TalkHeaderClickListener opens the same
            // screen with 0.
            intent.putExtra("type_id", 1);
            fragment.startActivity(intent);
        }
    }
}
