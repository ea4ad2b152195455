/*
 * Takes the centre card's user from fragment.users at currentIndex and passes that card holder's
 * like icon and count to likeUser.
 */
package com.zendatec.sweetalk.fragment;

import android.view.View;

import com.zendatec.sweetalk.entities.SearchUserEntity;

/** The like button of Home2Fragment's centre card: likes its person once. */
public class LikeClickListener implements View.OnClickListener {
    private final Home2Fragment fragment;

    public LikeClickListener(Home2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // An index outside users, such as -1, is ignored, and so is an already liked user, so this
        // click never sends a second like.
        if (fragment.currentIndex < 0 || fragment.currentIndex >= fragment.users.size()) {
            return;
        }
        SearchUserEntity user = fragment.users.get(fragment.currentIndex);
        if (user.liked) {
            return;
        }
        // The centre card's view is itemViews entry 3, and its tag is the ItemHolder.
        Home2Fragment.ItemHolder holder = (Home2Fragment.ItemHolder) fragment.itemViews.get(3).getTag();
        fragment.likeUser(holder.likeIv, holder.likeCountTv, user);
    }
}
