package com.zendatec.sweetalk.personal;

import android.view.View;

import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.moments2.FriendListRequest;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.FriendInfo;

/**
 * Reply to the friend list request: the friends are kept in the local friends store, so a
 * friendship made on this screen shows in the friends and chat lists; the profile is shown again.
 */
public class FriendListCallback extends RequestCallback {
    private final UserDetailActivity activity;

    public FriendListCallback(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
        if (activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        final FriendListRequest request = (FriendListRequest) response;
        if (request == null || request.code != ApiResponse.CODE_SUCCESS || request.friends == null) {
            return;
        }
        APP.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                app.db.ChatDao store = new app.db.ChatDao();
                for (FriendInfo friend : request.friends) {
                    store.saveFriend(friend);
                }
            }
        });
        if (activity.custInfo != null) {
            activity.showUserInfo();
        }
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (!activity.isActivityDestroyed()) {
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}
