/*
 * Opens SearchTalkMsgActivity in message-search mode when TalkListFragment's header search bar is
 * tapped.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.view.View;

import com.zendatec.sweetalk.talk.SearchTalkMsgActivity;

/** The list header of TalkListFragment: the search bar, which opens the message search. */
public class TalkHeaderClickListener implements View.OnClickListener {
    private final TalkListFragment fragment;

    public TalkHeaderClickListener(TalkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Nothing opens while the fragment's activity is null, because the Intent needs it as its
        // Context.
        if (fragment.activity != null) {
            Intent intent = new Intent(fragment.activity, SearchTalkMsgActivity.class);
            // A type_id of 0 selects the message search. PopupItemClickListener passes 1 for the
            // people search.
            intent.putExtra("type_id", 0);
            fragment.startActivity(intent);
        }
    }
}
