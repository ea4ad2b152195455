/*
 * Shows a chat transcript in a RecyclerView with two bubble layouts, one for each side of the
 * conversation, and offers a copy popup on long press. Each row's content area carries its bound
 * TranslationItem as a view tag and feeds its touches to one shared GestureDetector. The touch
 * listener records the touched view first, so the gesture callback and showCopyMenu know which
 * message to read and where to anchor the popup. The public update methods edit the backing list
 * in place and send the matching RecyclerView notify call.
 */
package com.zendatec.sweetalk.talk;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import model.TranslationItem;
import app.popup.AnchoredPopupMenu;
import toast.ToastUtils;
import app.util.TextUtil;

import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import java.util.ArrayList;

public class ChatMessageAdapter extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType and checked again in onCreateViewHolder to pick
     * the bubble layout.
     */
    private final int TYPE_YOU = 0x00;
    private final int TYPE_ME = 0x01;
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<TranslationItem> messages = new ArrayList<>();
    private int chatType;
    /**
     * The row most recently touched or long-clicked. It is the source of the message tag for the
     * gesture long press and the anchor view for the popup, so it must be set before showCopyMenu
     * runs.
     */
    private View lastTouchedView;
    /**
     * One detector shared by every row; it only works because touchListener sets lastTouchedView
     * before forwarding each event.
     */
    private GestureDetector gestureDetector;

    public ChatMessageAdapter(Activity activity, int type) {
        this.activity = activity;
        this.chatType = type;
        inflater = LayoutInflater.from(activity);
        gestureDetector = new GestureDetector(this.activity, new ChatGestureListener(new ChatGestureListener.GestureCallback() {

            @Override
            public void onSingleTap(MotionEvent event) {
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // The tag comes from bindMessage's setTag on the content layout, so an unbound row
                // or a view tagged with something else shows no menu.
                Object it;
                if ((it = lastTouchedView.getTag()) == null)
                    return;
                if (it instanceof TranslationItem == false)
                    return;
                showCopyMenu((TranslationItem) it);
            }
        }));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever rows are inserted or removed
        // above it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        TranslationItem item = messages.get(position);
        // In chat type 5 every row uses the other-party layout; otherwise direction 0 uses the
        // other-party layout and any other direction uses the user layout.
        if (chatType != 5 && item.direction != 0) {
            return TYPE_ME;
        }
        return TYPE_YOU;
    }

    /**
     * Appends the whole batch and redraws everything, since positions of the new rows are not
     * tracked here.
     */
    public void addMessages(ArrayList<TranslationItem> newMessages) {
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    /**
     * Walks from the newest message back to find the latest non-pending item with the same
     * direction and overwrites its fields in place with the given item's values. Only the item's
     * id, state, progress and error code are left unchanged. If no such item exists, the given
     * item is appended as a new last row. For example, with [me, you(pending), you], an incoming
     * "you" item replaces index 2.
     */
    public void updateOrAddMessage(TranslationItem greetingItem) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            TranslationItem userItem = messages.get(i);
            if (userItem.pending) continue;
            if (userItem.direction != greetingItem.direction) continue;

            userItem.msgId = greetingItem.msgId;
            userItem.timestamp = greetingItem.timestamp;
            userItem.sessionId = greetingItem.sessionId;
            userItem.createdAt = greetingItem.createdAt;
            userItem.avatar = greetingItem.avatar;
            userItem.nickname = greetingItem.nickname;
            userItem.direction = greetingItem.direction;
            userItem.content = greetingItem.content;
            userItem.translation = greetingItem.translation;
            userItem.pending = greetingItem.pending;

            notifyItemChanged(i);
            return;
        }
        messages.add(greetingItem);
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * Removes the latest non-pending item whose direction matches the argument; the argument is
     * compared only by direction, not by identity. If nothing matches, the list is unchanged.
     */
    public void removeMessage(TranslationItem message) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            TranslationItem userItem = messages.get(i);
            if (userItem.pending) continue;

            if (userItem.direction == message.direction) {
                messages.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The holder class decides which bind runs, so it follows whatever layout
        // onCreateViewHolder built for the view type.
        if (holder instanceof YouMessageHolder)
            ((YouMessageHolder) holder).bindMessage(messages.get(position));
        else if (holder instanceof MeMessageHolder)
            ((MeMessageHolder) holder).bindMessage(messages.get(position));
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ME) {
            // user messsage
            View itemView = inflater.inflate(R.layout.item_aichat_me_msg, parent, false);
            return new MeMessageHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.item_aichat_you_msg, parent, false);
            return new YouMessageHolder(itemView);
        }
    }

    class MeMessageHolder extends RecyclerView.ViewHolder {

        private ASWTextView contentText, translationText;
        private TranslationItem message;
        private LinearLayout contentLayout;

        public MeMessageHolder(View itemView) {
            super(itemView);

            contentLayout = itemView.findViewById(R.id.contentLL);

            contentText = (ASWTextView) itemView.findViewById(R.id.contentTV);
            translationText = (ASWTextView) itemView.findViewById(R.id.translationTV);


            contentLayout.setLongClickable(true);
            contentLayout.setOnTouchListener(touchListener);
        }

        void bindMessage(TranslationItem message) {
            this.message = message;
            contentLayout.setTag(message);

            contentText.setText(message.content);

            if (TextUtils.isEmpty(message.translation))
                translationText.setVisibility(View.GONE);
            else {
                translationText.setText(message.translation);
                translationText.setVisibility(View.VISIBLE);
            }
        }
    }

    class YouMessageHolder extends RecyclerView.ViewHolder {

        private ASWTextView contentText, translationText;
        private TranslationItem message;
        private LinearLayout contentLayout;

        public YouMessageHolder(View itemView) {
            super(itemView);

            contentLayout = itemView.findViewById(R.id.contentLL);
            contentText = (ASWTextView) itemView.findViewById(R.id.contentTV);
            // LinkMovementMethod makes links in the text tappable. It also takes the text view's
            // touches, so this view gets its own long-click listener that sets the popup anchor to
            // the bubble before showing the menu.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            contentText.setLongClickable(false);
            contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Setting the anchor here is needed because this long press does not pass
                    // through touchListener's gesture path.
                    ChatMessageAdapter.this.lastTouchedView = contentLayout;
                    ChatMessageAdapter.this.showCopyMenu(message);
                    return true;
                }
            });
            contentText.setLinkTextColor(ContextCompat.getColor(activity, R.color.BlackColor));
            translationText = (ASWTextView) itemView.findViewById(R.id.translationTV);


            contentLayout.setLongClickable(true);
            contentLayout.setOnTouchListener(touchListener);
        }

        void bindMessage(TranslationItem message) {
            // The tag is what the gesture long press reads, so it is refreshed on every bind to
            // follow recycling.
            contentLayout.setTag(message);
            this.message = message;
            contentText.setText(message.content);

            if (TextUtils.isEmpty(message.translation))
                translationText.setVisibility(View.GONE);
            else {
                translationText.setText(message.translation);
                translationText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shared by every row's content layout: it records the view first and then lets the detector
     * decide whether the event is consumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            lastTouchedView = view;
            return gestureDetector.onTouchEvent(motionEvent);
        }
    };

    /**
     * Builds a one- or two-entry menu: "copy" is always entry 0, and "copy translation" is added
     * as entry 1 only when the item has a non-empty translation, so position 1 can only be picked
     * for such items.
     */
    private void showCopyMenu(final TranslationItem item) {

        ArrayList<AnchoredPopupMenu.MenuItem> menu = new ArrayList<>();
        AnchoredPopupMenu.MenuItem option = new AnchoredPopupMenu.MenuItem();
        option.title = activity.getResources().getString(R.string.copy);
        option.iconRes = R.drawable.ic_pop_menu_copy;
        menu.add(option);
        if (!TextUtils.isEmpty(item.translation)) {
            option = new AnchoredPopupMenu.MenuItem();
            option.title = activity.getResources().getString(R.string.copy_translation);
            option.iconRes = R.drawable.ic_pop_menu_copy_translation;
            menu.add(option);
        }

        // The popup is anchored to lastTouchedView and centered on it; the selected position maps
        // to the field that is copied to the clipboard.
        AnchoredPopupMenu.getInstance()
                .create()
                .setAlignment(AnchoredPopupMenu.ALIGN_CENTER)
                .showWithListener(activity, lastTouchedView, menu, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position) {
                        if (position == 0) {
                            TextUtil.copyToClipboard(activity, item.content);
                            ToastUtils.show(activity, R.string.copy_success);
                        } else if (position == 1) {
                            TextUtil.copyToClipboard(activity, item.translation);
                            ToastUtils.show(activity, R.string.copy_success);
                        }
                    }
                });
    }

    /**
     * Finds the newest item with the same msgId and copies only its delivery fields (state,
     * progress, error code), then redraws that one row. If no item matches, nothing happens.
     */
    public void updateMessageState(TranslationItem item) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            TranslationItem userItem = messages.get(i);
            if (userItem.msgId == item.msgId) {
                userItem.state = item.state;
                userItem.progress = item.progress;
                userItem.errorCode = item.errorCode;

                notifyItemChanged(i);
                return;
            }
        }
    }
}
