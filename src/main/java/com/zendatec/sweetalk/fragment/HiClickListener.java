package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.db.ChatDao;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.SearchUserEntity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.talk.MessageListActivity;

/** The "hi" button of Home2Fragment's centre card: greets its person in a chat (the card shows it was done). */
public class HiClickListener implements View.OnClickListener {
    private final Home2Fragment fragment;

    public HiClickListener(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.activity == null || fragment.currentIndex < 0 || fragment.currentIndex >= fragment.users.size()) {
            return;
        }
        SearchUserEntity user = fragment.users.get(fragment.currentIndex);
        user.hiStatus = 1;
        ((Home2Fragment.ItemHolder) fragment.itemViews.get(3).getTag()).hiIv.setImageResource(R.drawable.ic_hi_gray);
        long me = TextUtil.toLongOrZero(APP.setCurrentActivity.getCustId());
        long to = TextUtil.toLongOrZero(user.custId);
        Chat chat = new ChatDao().getChat(0, to, me);
        if (chat.chatId == 0) {
            chat.name = user.custName;
            chat.avatarUrl = "";
            chat.createTime = ScreenUtils.getCurrentTimeSeconds();
            chat.lastMsgTime = "";
            chat.ownerId = to;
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
