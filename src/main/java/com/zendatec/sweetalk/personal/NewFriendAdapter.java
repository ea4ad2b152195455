/*
 * Shows pending friend requests in a RecyclerView, with a fixed top row that opens phone contacts
 * and one row per FriendInfo after it. Positions are shifted by one for that header in
 * getItemCount, getItemViewType and getFriendAt. A row tap opens the user detail screen, a long
 * press goes to the listener, and the add button sends an add-friend request. On success that
 * request saves the new status, removes the row, posts an event and sets the activity result;
 * onRequestStart and onRequestEnd wrap the request for the listener.
 */
package com.zendatec.sweetalk.personal;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.RequestCallback;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.AddFriendRequest;
import toast.ToastUtils;

import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.protocol.FriendInfo;

import userprofile.TimedValue;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class NewFriendAdapter extends RecyclerView.Adapter {
    private final int TYPE_ITEM = 0;
    private final int TYPE_TOP = 1;
    /**
     * Owned by the adapter: setFriends copies into it instead of keeping the caller's list.
     */
    private ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
    private ChatDao chatDao = new ChatDao();
    private NewFriendListener listener;
    /**
     * Used as both the width and the height when avatars load in bind.
     */
    private int myId = ApiUrls.getIconSize();
    private LayoutInflater inflater;
    private NewFriendActivity activity;
    public NewFriendAdapter(NewFriendActivity activity, NewFriendListener listener) {
        super();
        this.listener = listener;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }
    /**
     * Removes by FriendInfo equality and refreshes everything; the header row stays.
     */
    public void removeFriend(FriendInfo info) {
        friends.remove(info);
        notifyDataSetChanged();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            // 创建普通item的ViewHolder
            View view = inflater.inflate(R.layout.item_new_friend, parent, false);
            return new FriendViewHolder(view);
        } else {
            // 创建顶部item的ViewHolder
            View view = inflater.inflate(R.layout.item_new_friend_top, parent, false);
            return new ContactsHeaderViewHolder(view);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header has no data to bind; its click handler is set once in its constructor.
        if (holder instanceof ContactsHeaderViewHolder) {
            return;
        }
        if (holder instanceof FriendViewHolder) {
            ((FriendViewHolder) holder).bind(getFriendAt(position));
        }
    }
    /**
     * Shifts past the header: with 3 friends getItemCount is 4 and position 2 maps to
     * friends.get(1); the null for position 0 never reaches bind because header holders return
     * early.
     */
    private FriendInfo getFriendAt(int position) {
        if (position == 0) {
            return null;
        }else {
            return friends.get(position - 1);
        }
    }
    @Override
    public int getItemCount() {
        // The +1 is the header, so an empty list still shows one row.
        return friends.size() + 1;
    }
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TOP;
        }
        return TYPE_ITEM;
    }
    public class ContactsHeaderViewHolder extends RecyclerView.ViewHolder {
        View contactsView;
        public ContactsHeaderViewHolder(View itemView) {
            super(itemView);
            contactsView = itemView.findViewById(R.id.contactsLL);
            contactsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PhoneContactsActivity.class);
                    activity.startActivity(intent);
                }
            });
        }
    }
    class FriendViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView avatarView;
        public ASWTextView timeView;
        public ASWTextView nameView;
        public ASWButton addButton;
        FriendInfo friend;
        public FriendViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatarIV);
            timeView = itemView.findViewById(R.id.timeTV);
            nameView = itemView.findViewById(R.id.nameTV);
            addButton = itemView.findViewById(R.id.btn);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the friend from the latest bind of this holder.
                    sendAddFriendRequest(friend);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(friend);
                    }
                    // Returning true consumes the long press, so the row's click does not fire
                    // on release.
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, UserDetail2Activity.class);
                    // cust_id is passed as a String built by concatenation, while auth and
                    // friend_type_id keep their field types.
                    intent.putExtra("cust_id", "" + friend.custId);
                    intent.putExtra("auth", friend.auth);
                    intent.putExtra("friend_type_id", friend.typeId);
                    activity.startActivity(intent);
                }
            });
        }
        public void bind(FriendInfo friend) {
            this.friend = friend;
            // The avatar url is built from custId as a String, with myId used for both dimensions.
            avatarView.loadUrlSizedFlag(ApiUrls.getAvatarUrl("" + friend.custId), myId, myId, true);
            nameView.setText(friend.custName);
            // Each row shows the same fixed request text in the time view.
            timeView.setText(R.string.request_add_friends);
        }
    }
    public void clear() {
        friends.clear();
        notifyDataSetChanged();
    }
    /**
     * Clears then copies, so later edits to list by the caller do not reach the adapter.
     */
    public void setFriends(ArrayList<FriendInfo> list) {
        friends.clear();
        friends.addAll(list);
        notifyDataSetChanged();
    }
    /**
     * onRequestStart fires before the request is submitted; onRequestEnd fires in either callback,
     * but not if the activity is null or destroyed by then.
     */
    private void sendAddFriendRequest(final FriendInfo friend) {
        if (listener != null) {
            listener.onRequestStart();
        }
        AddFriendRequest friendRequest = new AddFriendRequest("" + friend.custId, friend.auth, friend.typeId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, friendRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object t, ApiResponse apiResponse, boolean fromCache, String raw) {
                // The callback works only through the object it gets as t, and only if it is a
                // NewFriendAdapter.
                if (t instanceof NewFriendAdapter) {
                    NewFriendAdapter adapter = (NewFriendAdapter) t;
                    if (adapter.activity == null || adapter.activity.isActivityDestroyed()) {
                        return;
                    }

                    if (adapter.listener != null) {
                        adapter.listener.onRequestEnd();
                    }
                    AddFriendRequest request = (AddFriendRequest) apiResponse;
                    if (request != null) {
                        // On success, in order: set statusId to 1 and save it through ChatDao,
                        // drop the row, post a TimedValue of 3000 with the custId, then set
                        // RESULT_OK with cust_id on the activity.
                        if (request.code == ApiResponse.CODE_SUCCESS) {
                            friend.statusId = 1;
                            adapter.chatDao.updateFriendStatusById(friend);
                            adapter.friends.remove(friend);
                            adapter.notifyDataSetChanged();
                            EventBus.getDefault().post(new TimedValue(3000, friend.custId));
                            Intent intent = new Intent();
                            intent.putExtra("cust_id", "" + friend.custId);
                            adapter.activity.setResult(Activity.RESULT_OK, intent);
                        } else {
                            // Any other code shows the response's dialog text.
                            ToastUtils.show(adapter.activity, request.dialog);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object t, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object t, boolean fromCache, String msg, String url) {
                if (t instanceof NewFriendAdapter) {
                    NewFriendAdapter adapter = (NewFriendAdapter) t;
                    if (adapter.activity == null || adapter.activity.isActivityDestroyed()) {
                        return;
                    }
                    if (adapter.listener != null) {
                        adapter.listener.onRequestEnd();
                    }
                    // The toast shows the url argument passed to the failure callback.
                    ToastUtils.show(adapter.activity, url);
                }
            }
        });
    }
    /**
     * onRequestStart and onRequestEnd bracket each add request; onItemLongClick receives the
     * long-pressed row's friend.
     */
    public interface NewFriendListener {
        void onItemLongClick(FriendInfo info);
        void onRequestStart();
        void onRequestEnd();
    }
}
