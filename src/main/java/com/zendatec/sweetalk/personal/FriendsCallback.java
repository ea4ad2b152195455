package com.zendatec.sweetalk.personal;

import android.view.View;

import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.moments2.FriendListRequest;

import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.FriendInfo;

/**
 * The friends changed since the sync cursor: they are saved in the local store, the cursor moves
 * to the newest one, and the address book is read again from the store (without asking the
 * server once more).
 */
public class FriendsCallback extends RequestCallback {
    private final AddressBookActivity activity;
    private final long cursor;

    public FriendsCallback(AddressBookActivity activity, long cursor) {
        this.activity = activity;
        this.cursor = cursor;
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
        long newest = cursor;
        for (FriendInfo friend : request.friends) {
            activity.dataStore.saveFriend(friend);
            newest = Math.max(newest, friend.syncId);
        }
        if (newest > cursor) {
            APP.getCurrentActivity.setSyncFriendId(newest);
        }
        activity.showLoading = false;
        activity.loadFriends();
    }

    @Override
    public void onFailure(Object target, boolean fromCache, String msg, String url) {
        if (!activity.isActivityDestroyed()) {
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}
