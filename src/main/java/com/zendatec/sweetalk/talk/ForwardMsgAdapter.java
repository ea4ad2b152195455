/*
 * Lists chats as forward targets with a check mark in each row, and tracks which ones the user
 * picks. setData seeds the picks from a user list, sorting matched chats into selectedChats or,
 * for blacklisted owners, lockedChats, and then replaces the shown chats. A row click toggles its
 * chat in selectedChats unless the chat is locked, within the maxCount cap, and reports through
 * SelectionListener. bind draws each check mark from the same two lists, so the lists and maxCount
 * are state shared by every row.
 */
package com.zendatec.sweetalk.talk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;

import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.protocol.Chat;

import java.util.ArrayList;

public class ForwardMsgAdapter extends RecyclerView.Adapter{

    public LayoutInflater inflater;
    public ArrayList<Chat> chats = new ArrayList<>();
    /**
     * Chats the user has picked. Within this class, entries are removed only by a row click.
     */
    public ArrayList<Chat> selectedChats = new ArrayList<>();
    /**
     * Chats drawn as picked but faded, whose rows ignore clicks. setData adds to this list and
     * nothing here removes from it.
     */
    public ArrayList<Chat> lockedChats = new ArrayList<>();
    /**
     * Zero or less means no cap. A value of 1 also hides the check mark in every row.
     */
    public int maxCount;
    public SelectionListener listener;

    public interface SelectionListener {
        void onSelectionChanged();
        void onMaxCountReached();
    }

    public ForwardMsgAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return chats == null ? 0 : chats.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Chat getItem(int i) {
        return chats == null ? null : chats.get(i);
    }

    /**
     * chatList must not be null, because it is always added to chats. Earlier entries in
     * selectedChats and lockedChats are kept, so a second call adds to the selection rather than
     * replacing it; a chat already selected or locked is not added twice.
     */
    public void setData(ArrayList<UserEntity> userList, ArrayList<Chat> chatList, int maxCount){
        if (userList != null) {
            // chats whose owner is in the list start out selected; blacklisted owners lock the chat
            int uSize = userList.size();
            // Each user matches only the first chat with the same owner id, because the break ends
            // the inner loop there. Example: users [7] and chat owners [7, 7] select only
            // chats[0].
            for (int i = 0; i < uSize; i++) {
                int mSize = chatList.size();
                for (int m = 0; m < mSize; m++) {
                    if (userList.get(i).custId == chatList.get(m).ownerId) {
                        if (userList.get(i).isBlack == 1) {
                            if (!lockedChats.contains(chatList.get(m))) lockedChats.add(chatList.get(m));
                        } else if (!selectedChats.contains(chatList.get(m))) {
                            selectedChats.add(chatList.get(m));
                        }
                        break;
                    }
                }
            }
            // This fires before chats is replaced, so the listener sees the new selection while
            // the userList still holds the old data.
            if (listener != null) {
                listener.onSelectionChanged();
            }
        }
        // chatList's entries are copied in, so later changes to the caller's list do not show
        // until setData runs again.
        this.chats.clear();
        chats.addAll(chatList);
        this.maxCount = maxCount;
        // Full rebind, so every row redraws its check mark from the updated lists.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ForwardViewHolder)holder).bind(getItem(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup granted, int position) {
        View view = inflater.inflate(R.layout.item_forward_msg, granted, false);
        return new ForwardViewHolder(view);
    }


    public class ForwardViewHolder extends RecyclerView.ViewHolder {

        public RoundedImageView avatarView;
        public ASWTextView nameView;
        public ASWImageView selectView;

        public Chat chat;

        public ForwardViewHolder (View view) {
            super(view);
            nameView = (ASWTextView) view.findViewById(R.id.nameTV);
            selectView = (ASWImageView) view.findViewById(R.id.selectIV);
            avatarView = (RoundedImageView) view.findViewById(R.id.avatarIV);
            // The listener reads the holder's chat field, which bind sets, so a click acts on
            // whichever chat the recycled row currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lockedChats.contains(chat)) {
                        return;
                    }
                    if (selectedChats.contains(chat)) {
                        selectedChats.remove(chat);
                        selectView.setSelected(false);
                    } else {
                        // Once the selection is full, further chats are not added.
                        if (maxCount > 0 && maxCount <= selectedChats.size()) {
                            if (listener != null) {
                                listener.onMaxCountReached();
                            }
                            return;
                        }
                        // The chat that fills the cap is still added, but the method returns
                        // before it checks the view and before onSelectionChanged. Example: with
                        // maxCount 3 and 2 picked, this click makes 3, onMaxCountReached fires,
                        // and the mark stays unset until the next bind.
                        selectedChats.add(chat);
                        if (maxCount > 0 && maxCount <= selectedChats.size()) {
                            if (listener != null) {
                                listener.onMaxCountReached();
                            }
                            return;
                        }
                        selectView.setSelected(true);
                    }
                    if (listener != null) {
                        listener.onSelectionChanged();
                    }
                }
            });
        }

        public void bind (Chat chat) {
            this.chat = chat;
            String avatarUrl = "";
            String name = "";
            // Both branches take the name from getDisplayName. Only the avatar id differs: ownerId
            // when fromCustId is 0, fromCustId otherwise.
            if (chat.fromCustId == 0) {
                avatarUrl = ApiUrls.getAvatarUrl(chat.ownerId + "");
                name = chat.getDisplayName();
            } else {
                avatarUrl = ApiUrls.getAvatarUrl(chat.fromCustId + "");
                name = chat.getDisplayName();
            }
            avatarView.loadImage(avatarUrl, 150, 150, false);
            nameView.setText(name);
            if (maxCount == 1) {
                selectView.setVisibility(View.GONE);
            } else {
                selectView.setVisibility(View.VISIBLE);
            }
            // Locked wins over picked, so a chat in both lists is drawn checked at half opacity.
            // Alpha is reset in the other branches because rows are recycled.
            if (lockedChats.contains(chat)) {
                selectView.setSelected(true);
                selectView.setAlpha(0.5f);
            } else if (selectedChats.contains(chat)) {
                selectView.setSelected(true);
                selectView.setAlpha(1f);
            } else {
                selectView.setSelected(false);
                selectView.setAlpha(1f);
            }
        }
    }
}
