/*
 * The chats field is both what reload() refills from ChatDao and what the adapter indexes, so
 * replacing it and then calling notifyDataSetChanged keeps the rows in step. reload() runs on
 * every onResume and on each of the four subscribed EventBus events while the view exists.
 * Registration follows onCreateView and onDestroyView, so no event reaches views that are gone.
 * Each row holder keeps its bound Chat, so tap and long press act on whatever that row currently
 * shows.
 */
package app.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.ChatDao;
import app.popup.AnchoredPopupMenu;
import app.popup.BaseFragment;
import app.util.TextUtil;

import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.talk.MessageListActivity;
import com.zendatec.sweetalk.talk.SearchTalkMsgActivity;
import com.zendatec.sweetalk.talk.ServiceNoticeActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import userprofile.ChatMessageCard;
import userprofile.ChatMessageNode;
import userprofile.ChatMessageTile;
import userprofile.PacketType;
import userprofile.TimedText;

import java.util.ArrayList;

/**
 * Home tab 0: the conversations from ChatDao, newest first, with their unread counts (stored in
 * Chat.type, the unread_count column). Tap opens the chat (the service account 100005 opens
 * ServiceNoticeActivity), long press deletes it. The unread total goes to the tab badge as
 * PacketType(23, total), or PacketType(15, 0) when nothing is unread.
 */
public class ChatListFragment extends BaseFragment {
    /**
     * This is compared with Chat.ownerId both to choose the notice screen in openChat and to label
     * the row in bind.
     */
    public static final long SERVICE_NOTICE_ID = 100005L;

    public RecyclerView recyclerView;
    public ASWTextView emptyTextView;
    public ChatListAdapter adapter;
    public ArrayList<Chat> chats = new ArrayList<>();
    public ChatDao chatStore = new ChatDao();
    public boolean resumed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyTextView = view.findViewById(R.id.emptyTV);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ChatListAdapter();
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.searchLL).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SearchTalkMsgActivity.class);
            intent.putExtra("type_id", 0);
            startActivity(intent);
        });
        // The guard stops a recreated view from registering twice; EventBus throws on a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down stops reload() from touching released views.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    public void reload() {
        // The adapter is null until onCreateView has run, so an early call does nothing rather
        // than touching missing views.
        if (adapter == null) {
            return;
        }
        chats = chatStore.getChatList(TextUtil.toLongOrZero(APP.getInstance().getCustId()));
        adapter.notifyDataSetChanged();
        emptyTextView.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
        int total = 0;
        for (Chat chat : chats) {
            // Negative counts are clamped to 0. For example, counts 3, -1 and 5 total 8, so
            // PacketType(23, 8) is posted.
            total += Math.max(chat.type, 0);
        }
        if (total > 0) {
            EventBus.getDefault().post(new PacketType(23, total));
        } else {
            EventBus.getDefault().post(new PacketType(15, 0));
        }
    }

    /**
     * MAIN delivery lets reload() update views even when the event was posted from a background
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatMessageTile(ChatMessageTile tile) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatMessageCard(ChatMessageCard card) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatMessageNode(ChatMessageNode node) {
        reload();
    }

    /** A memo changed the display name. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMemoChanged(TimedText event) {
        reload();
    }

    public void openChat(Chat chat) {
        Intent intent;
        if (chat.ownerId == SERVICE_NOTICE_ID) {
            intent = new Intent(getActivity(), ServiceNoticeActivity.class);
        } else {
            intent = new Intent(getActivity(), MessageListActivity.class);
        }
        // If this activity already exists in the task, it is brought forward instead of a second
        // copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        // The Chat is nested: it is put in a Bundle under "data", and that Bundle is put in the
        // intent under "data" too. The receiver must read the bundle first, then the parcelable.
        bundle.putParcelable("data", chat);
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    /** Deletes the conversation on the phone (customer.deleteChat ends a friendship: only the profile's "Delete friend" sends it). */
    public void deleteChat(Chat chat) {
        chatStore.deleteChat(chat);
        // Reloading also recomputes the unread total, so the tab badge drops the deleted chat's
        // count.
        reload();
    }

    public class ChatListAdapter extends RecyclerView.Adapter<ChatViewHolder> {
        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_list, parent, false));
        }

        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position) {
            // Positions index the same chats list that getItemCount sizes, so both must be read
            // after the same reload.
            holder.bind(chats.get(position));
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {
        public ASWTextView avatarTextView;
        public ASWTextView nameTextView;
        public ASWTextView contentTextView;
        public ASWTextView timeTextView;
        public ASWTextView unreadTextView;
        public Chat chat;

        public ChatViewHolder(View view) {
            super(view);
            avatarTextView = view.findViewById(R.id.avatarTV);
            nameTextView = view.findViewById(R.id.nameTV);
            contentTextView = view.findViewById(R.id.contentTV);
            timeTextView = view.findViewById(R.id.timeTV);
            unreadTextView = view.findViewById(R.id.unreadTV);
            // The lambda reads the field at click time, so a recycled holder opens the chat it is
            // bound to now.
            view.setOnClickListener(v -> openChat(chat));
            view.setOnLongClickListener(v -> {
                ArrayList<AnchoredPopupMenu.MenuItem> items = new ArrayList<>();
                AnchoredPopupMenu.MenuItem item = new AnchoredPopupMenu.MenuItem();
                item.title = getString(R.string.delete);
                item.iconRes = R.drawable.ic_pop_menu_delete;
                items.add(item);
                // The chat is captured when the menu opens, so a rebind while the menu is showing
                // still deletes the row that was pressed.
                final Chat target = chat;
                AnchoredPopupMenu.getInstance().create().setAlignment(AnchoredPopupMenu.ALIGN_CENTER).showWithListener(getActivity(), v, items, index -> {
                    // Delete is the menu's only entry, at index 0.
                    if (index == 0) {
                        deleteChat(target);
                    }
                });
                return true;
            });
        }

        public void bind(Chat chat) {
            this.chat = chat;
            // The name falls back in order: the service label for the notice account, otherwise
            // the display name, and if that is empty, the digits of ownerId (for example
            // "100123").
            String name = chat.ownerId == SERVICE_NOTICE_ID ? getString(R.string.service_notice) : chat.getDisplayName();
            if (TextUtils.isEmpty(name)) {
                name = "" + chat.ownerId;
            }
            nameTextView.setText(name);
            // The fallback above leaves the name non-empty, so taking the first character cannot
            // go out of range.
            avatarTextView.setText(name.substring(0, 1));
            contentTextView.setText(chat.avatarUrl == null ? "" : chat.avatarUrl);
            // createTime is in seconds and is scaled to milliseconds. A value of 0 or less shows
            // no time.
            timeTextView.setText(chat.createTime > 0 ? DateUtils.getRelativeTimeSpanString(chat.createTime * 1000L) : "");
            if (chat.type > 0) {
                unreadTextView.setVisibility(View.VISIBLE);
                // For example, 150 shows "99+" and 7 shows "7".
                unreadTextView.setText(chat.type > 99 ? "99+" : "" + chat.type);
            } else {
                unreadTextView.setVisibility(View.GONE);
            }
        }
    }
}
