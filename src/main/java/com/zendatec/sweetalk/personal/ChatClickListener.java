/*
 * Routes a tap on the profile's chat button by state held in UserDetailActivity: the friendRequest
 * flag is checked first, then custInfo.friendStatus, where 1 opens the chat and 2 only shows a
 * toast. The two network paths share isRequesting and the loading view with the activity. Each
 * sets them before submitting, and done() resets them when the reply arrives, so a tap in between
 * is ignored. A successful reply rewrites friendRequest or friendStatus, so the next tap takes a
 * different branch.
 */
package com.zendatec.sweetalk.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.callback.RequestCallback;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.AddFriendRequest;
import app.moments2.ApplyFriendRequest;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.talk.MessageListActivity;

import toast.ToastUtils;

/**
 * The profile's chat button, by the friendship: a profile opened for a friend request accepts it
 * (customer.addFriend with the request's auth); a friend opens the chat; an open request only says
 * so; anyone else gets a friend request (customer.applyFriend), which the server may refuse for a
 * verified person or offer only with VIP (the upgrade leads to the VIP page).
 */
public class ChatClickListener implements View.OnClickListener {
    private final UserDetailActivity activity;

    public ChatClickListener(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Every branch below reads custInfo, so a tap before the profile has loaded is ignored.
        // isRequesting blocks a second submit while one is still pending.
        if (activity.custInfo == null || activity.isRequesting) {
            return;
        }
        // The request flag outranks friendStatus, so a profile opened from a request accepts it
        // whatever status that profile reports.
        if (activity.friendRequest) {
            accept();
        } else if (activity.custInfo.friendStatus == 1) {
            openChat();
        } else if (activity.custInfo.friendStatus == 2) {
            ToastUtils.show(activity, R.string.friend_request_sent);
        } else {
            apply();
        }
    }

    private void accept() {
        // Only done() clears this, whether the request succeeds or fails.
        activity.isRequesting = true;
        activity.loadingView.setVisibility(View.VISIBLE);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(activity, new AddFriendRequest(activity.custId, activity.auth, 0)).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                        // done() drops replies for a destroyed screen and clears the busy state,
                        // so it runs first on every path.
                        if (done()) {
                            return;
                        }
                        if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                            // Clearing the flag and setting status 1 makes the next tap open the
                            // chat instead of accepting again.
                            activity.friendRequest = false;
                            activity.custInfo.friendStatus = 1;
                            activity.showUserInfo();
                            // The new friend goes into the local friends store.
                            activity.loadUserLists();
                        } else if (response != null) {
                            ToastUtils.show(activity, response.msg);
                        }
                    }

                    @Override
                    public void onFailure(Object target, boolean fromCache, String msg, String url) {
                        if (!done()) {
                            ToastUtils.show(activity, msg);
                        }
                    }
                });
    }

    private void apply() {
        activity.isRequesting = true;
        activity.loadingView.setVisibility(View.VISIBLE);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(activity, new ApplyFriendRequest(activity.custId, "", "")).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                        if (done()) {
                            return;
                        }
                        // The reply is used as an ApplyFriendRequest carrying the parsed isAuth,
                        // isVip and dialog fields.
                        ApplyFriendRequest request = (ApplyFriendRequest) response;
                        if (request == null || request.code != ApiResponse.CODE_SUCCESS) {
                            if (request != null) {
                                ToastUtils.show(activity, request.msg);
                            }
                        } else if (request.isAuth == 0) {
                            showDialog(TextUtils.isEmpty(request.dialog) ? activity.getString(R.string.cannot_add_verified_person) : request.dialog, false);
                        } else if (request.isVip == 0) {
                            showDialog(TextUtils.isEmpty(request.dialog) ? activity.getString(R.string.other_receive_vip_friend_request) : request.dialog, true);
                        } else {
                            // Status 2 makes the next tap only say that the request was already
                            // sent.
                            activity.custInfo.friendStatus = 2;
                            activity.showUserInfo();
                            ToastUtils.showSuccess(activity, R.string.friend_request_sent);
                        }
                    }

                    @Override
                    public void onFailure(Object target, boolean fromCache, String msg, String url) {
                        if (!done()) {
                            ToastUtils.show(activity, msg);
                        }
                    }
                });
    }

    /** Ends a request's wait; true when the screen is gone and the reply must be dropped. */
    private boolean done() {
        if (activity.isActivityDestroyed()) {
            return true;
        }
        activity.isRequesting = false;
        activity.loadingView.setVisibility(View.GONE);
        return false;
    }

    /**
     * Shows a two-button dialog: cancel, then either ok or upgrade. With upgrade false, no button
     * starts anything here.
     */
    private void showDialog(String message, final boolean upgrade) {
        DialogBuilder.getInstance().show(activity, null, message, activity.getString(R.string.cancel), 0,
                activity.getString(upgrade ? R.string.upgrade : R.string.ok), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        // Only index 1 of an upgrade dialog opens the VIP page in WebViewActivity.
                        // Any other index, and any plain dialog, does nothing here.
                        if (upgrade && which == 1) {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("url", ApiUrls.getVipUrl());
                            intent.putExtra("is_buy_vip", true);
                            intent.putExtra("vip_event_code", 184);
                            activity.startActivity(intent);
                        }
                    }
                });
    }

    private void openChat() {
        // getChat takes numeric ids, so both the profile's id and the signed-in id are parsed to
        // long first.
        long peer = TextUtil.toLongOrZero(activity.custId);
        long me = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        // The result is used without a null check. A chatId of 0 is taken to mean there is no
        // stored conversation, and the fields below build a new one with the peer as owner and the
        // signed-in user as recipient.
        Chat chat = new ChatDao().getChat(0, peer, me);
        // The name comes from the profile even when the chat was already stored.
        chat.name = activity.custInfo.name;
        if (chat.chatId == 0) {
            chat.fromCustId = 0;
            chat.avatarUrl = "";
            chat.createTime = ScreenUtils.getCurrentTimeSeconds();
            chat.lastMsgTime = "";
            chat.ownerId = peer;
            chat.toCustId = me;
            chat.type = 0;
        }
        Bundle bundle = new Bundle();
        // The Chat travels as a parcelable under "data" inside a bundle that is itself the "data"
        // extra, so the reader must unwrap both levels.
        bundle.putParcelable("data", chat);
        Intent intent = new Intent(activity, MessageListActivity.class);
        // REORDER_TO_FRONT brings a MessageListActivity already in the task to the front instead
        // of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }
}
