package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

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
        if (!(item instanceof EliteTopMsg) || fragment.activity == null) {
            return;
        }
        EliteTopMsg msg = (EliteTopMsg) item;
        long me = TextUtil.toLongOrZero(APP.setCurrentActivity.getCustId());
        Chat chat = new ChatDao().getChat(0, msg.fromCustId, me);
        if (chat.chatId == 0) {
            chat.name = msg.nickname;
            chat.avatarUrl = "";
            chat.createTime = ScreenUtils.getCurrentTimeSeconds();
            chat.lastMsgTime = "";
            chat.ownerId = msg.fromCustId;
            chat.toCustId = me;
        }
        Intent intent = new Intent(fragment.activity, MessageListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", chat);
        intent.putExtra("data", bundle);
        fragment.startActivity(intent);
    }
}
