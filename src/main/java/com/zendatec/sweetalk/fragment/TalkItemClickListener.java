/*
 * Opens the chat for a tapped row. onItemClick takes the row's EliteTopMsg and passes its sender
 * and nickname to openChat. openChat loads the chat between that sender and the current user from
 * ChatDao, fills in defaults when none is stored, and starts MessageListActivity with it.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.db.ChatDao;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.EliteTopMsg;
import com.zendatec.sweetalk.talk.MessageListActivity;

/** A row of TalkListFragment: opens the chat with the message's sender. */
public class TalkItemClickListener implements AdapterView.OnItemClickListener {
    private final TalkListFragment fragment;

    public TalkItemClickListener(TalkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows whose item is not an EliteTopMsg, and taps while the fragment has no activity, do
        // nothing.
        if (!(item instanceof EliteTopMsg) || fragment.activity == null) {
            return;
        }
        EliteTopMsg msg = (EliteTopMsg) item;
        openChat(fragment, fragment.activity, msg.fromCustId, msg.nickname);
    }

    /** Opens the chat with peer from fragment; a chat not stored yet starts under the peer's name. */
    static void openChat(Fragment fragment, Context context, long peer, String name) {
        long me = TextUtil.toLongOrZero(APP.setCurrentActivity.getCustId());
        Chat chat = new ChatDao().getChat(0, peer, me);
        // chatId 0 marks a chat that isn't stored yet; its fields are filled here so
        // MessageListActivity gets a usable chat, owned by the peer with the current user as
        // toCustId.
        if (chat.chatId == 0) {
            chat.name = name;
            chat.avatarUrl = "";
            chat.createTime = ScreenUtils.getCurrentTimeSeconds();
            chat.lastMsgTime = "";
            chat.ownerId = peer;
            chat.toCustId = me;
        }
        Intent intent = new Intent(context, MessageListActivity.class);
        // REORDER_TO_FRONT brings an already running MessageListActivity forward instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        // The chat travels as Parcelable "data" inside a Bundle that is itself the "data" extra,
        // so the receiver must unwrap both.
        bundle.putParcelable("data", chat);
        intent.putExtra("data", bundle);
        fragment.startActivity(intent);
    }
}
