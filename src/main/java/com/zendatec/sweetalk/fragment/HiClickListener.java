package com.zendatec.sweetalk.fragment;

import android.view.View;

import app.util.TextUtil;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.entities.SearchUserEntity;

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
        TalkItemClickListener.openChat(fragment, fragment.activity, TextUtil.toLongOrZero(user.custId), user.custName);
    }
}
