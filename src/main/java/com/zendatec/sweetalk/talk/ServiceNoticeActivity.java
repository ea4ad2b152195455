/*
 * Shows one chat's messages under the service notice title as a vertical list that opens on the
 * newest message and loads older pages from the chat store when the user reaches the top. onCreate
 * sets up the views, then the listeners, registers on the EventBus, and last resolves the chat and
 * loads the first page in initData. The loading, hasMore and atTop flags control paging. When
 * scrolling settles at the top, the adapter's loading row is shown, and the adapter's onLoadMore
 * callback schedules loadMessages 300 ms later. Matching live messages arrive through
 * imMsgEventBus and are added at the bottom.
 */
package com.zendatec.sweetalk.talk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.chat.ChatMsgList;
import app.db.ChatDao;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;
import app.util.TextUtil;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;

import notification.NotificationHelper;

import userprofile.ChatMessageTile;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * 系统通知独立页面
 */
public class ServiceNoticeActivity extends SlideActivity {

    public Chat chat;
    /**
     * Chat key used for store queries and event matching; when it is above zero, live messages are
     * matched on chat id alone.
     */
    public long chatId;
    /**
     * Peer id paired with chatId; event matching uses it only when chatId is zero.
     */
    public long fromCustId;
    public long myUserId;

    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;
    public ServiceNoticeAdapter adapter;

    public ASWTextView titleTextView;

    /**
     * Last observed list height; it starts at 0, so the first non-zero layout counts as a change
     * and scrolls to the bottom.
     */
    public int recyclerHeight = 0;
    public int initialHeight = 0;
    /**
     * Rows requested per page; a page shorter than this marks the history as exhausted.
     */
    public int pageSize = 16;
    public ChatMsgList pageResult = null;
    public ChatDao chatStore = new ChatDao();

    /**
     * Starts true so no scroll can start a load before the first page is placed; it is cleared
     * only after a page's scroll restore has run or paging stops.
     */
    public boolean loading = true;
    public boolean hasMore = true;
    /**
     * True when the list cannot scroll further up; refreshed on every scroll event.
     */
    public boolean atTop = false;

    public ASWImageView backButton;
    public ASWImageView rightButton;

    /**
     * Holds its activity only weakly and handles no messages; it exists to post and cancel the
     * delayed refreshRunnable.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<ServiceNoticeActivity> activityRef;

        public ActivityHandler(ServiceNoticeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    public final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Deferred page load; it is removed before each repost and again in onDestroy.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadMessages();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_notice);

        // Pads the root by the system bar insets so content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootView), (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
            return insets;
        });

        myUserId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        // Views must exist before initListeners attaches to backButton and recyclerView and before
        // initData sets the adapter.
        this.initViews();
        this.initListeners();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.initData();
    }

    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        // Whenever the list's height changes, including the first layout, it jumps to the newest
        // row; initialHeight keeps the first non-zero height seen.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerHeight != recyclerView.getHeight()) {
                    recyclerHeight = recyclerView.getHeight();
                    if (initialHeight == 0) {
                        initialHeight = recyclerHeight;
                    }
                    scrollToBottom();
                }
            }
        });

        rightButton = findViewById(R.id.rightImageView);
        titleTextView = findViewById(R.id.middleTextView);
        backButton = findViewById(R.id.backImageView);

        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Disabling change animations stops an updated row from animating when the adapter
        // refreshes it.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    public void initListeners() {
        findViewById(R.id.rightImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearConfirm();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A load starts only when scrolling settles at the top with no load in flight and
                // more history left. Setting loading first keeps repeated idle events from
                // starting a second load, then the loading row is shown.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (atTop && !loading && hasMore) {
                        if (adapter == null) {
                            return;
                        }
                        loading = true;
                        adapter.setLoadingShown(true);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                atTop = !recyclerView.canScrollVertically(-1);
            }
        });
    }

    public void initData() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses the app notification with NotificationHelper's id when the page opens.
        notificationManager.cancel(NotificationHelper.notificationId);

        // Resets paging state and chat keys before the chat is resolved from the intent.
        hasMore = true;
        loading = true;
        chatId = 0L;
        fromCustId = 0L;
        atTop = false;

        Intent intent = this.getIntent();
        Bundle bundle = intent.getBundleExtra("data");
        // The chat comes from a parcelable under "data" inside the "data" bundle. Failing that,
        // the chat_id and from_cust_id extras are looked up in the store, and missing extras read
        // as 0.
        if (bundle != null) {
            chat = bundle.getParcelable("data");
        }
        if (chat == null) {
            Bundle intentExtras = intent.getExtras();
            if (intentExtras != null) {
                chatId = intentExtras.getLong("chat_id");
                fromCustId = intentExtras.getLong("from_cust_id");
                chat = chatStore.getChat(chatId, fromCustId, myUserId);
            }
        } else {
            // With a parcelled chat, chatId takes the chat's fromCustId and fromCustId takes its
            // ownerId.
            chatId = chat.fromCustId;
            fromCustId = chat.ownerId;
        }

        if (titleTextView != null) {
            titleTextView.setText(R.string.service_notice);
        }

        adapter = new ServiceNoticeAdapter(this);
        adapter.setListener(new ServiceNoticeAdapter.ServiceNoticeListener() {
            @Override
            public void onLoadingEnd() {
                hideLoading();
            }

            @Override
            public void onLoadingStart() {
                showLoading(getString(R.string.loading));
            }

            @Override
            public void onLoadMore() {
                // Removing before reposting means only the last request within 300 ms triggers a
                // load.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 300);
            }
        });

        recyclerView.setAdapter(adapter);
        loadMessages();
    }

    public void loadMessages() {
        // Store offsets count only stored messages, so the adapter's time separator rows are
        // subtracted; for example, 20 adapter rows of which 4 are separators give skip 16.
        int skip = this.adapter.getMessageCount() - this.adapter.timeSeparatorCount;
        pageResult = this.chatStore.loadChatMessages(chatId, fromCustId, myUserId, pageSize, skip);

        if (pageResult != null) {
            // Adds the page's pendingCount to the adapter's separator count so the next skip
            // leaves them out.
            this.adapter.timeSeparatorCount += pageResult.pendingCount;
        }

        // A null or empty page ends paging: the loading row is hidden and both flags drop, so no
        // further load starts.
        if (pageResult == null || pageResult.getMessages().size() <= 0) {
            if (adapter != null) {
                adapter.setLoadingShown(false);
            }
            hasMore = false;
            loading = false;
            return;
        }

        // Index of the first visible row, taken before prepending.
        final int layoutHeight = layoutManager.findFirstVisibleItemPosition();
        final int shownNumber = pageResult.getMessages().size();

        // Fewer than pageSize rows means this was the last page; for example, 10 of 16 sets
        // hasMore false, but those 10 are still shown.
        if (shownNumber < pageSize) {
            hasMore = false;
        }

        // The layout manager stays blocked from before the prepend until the posted scroll restore
        // has run.
        layoutManager.setBlocked(true);
        if (adapter != null) {
            adapter.setLoadingShown(false);
        }

        this.adapter.prependMessages(pageResult.getMessages());

        // After the prepend, the formerly first visible row has moved down by shownNumber.
        // Scrolling to its old index plus shownNumber plus one, 50 dp from the top, keeps the user
        // near the same place; for example, index 0 with 16 new rows targets 17. loading is
        // cleared only here, so scroll events from this jump cannot start the next page.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                layoutManager.scrollToPositionWithOffset(layoutHeight + shownNumber + 1, ScreenUtils.dpToPx(50.0F));
                layoutManager.setBlocked(false);
                loading = false;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imMsgEventBus(ChatMessageTile messageTile) {
        // Ignores events after destruction, empty tiles, and messages for other chats.
        if (messageTile == null || this.isActivityDestroyed()) {
            return;
        }
        ChatMsg message = messageTile.message;
        if (message == null) {
            return;
        }
        if (!isMsgForThisChat(message)) {
            return;
        }

        // Parses the raw extras and content strings into JSON. A null string gives an empty
        // builder, while a parse failure leaves the field as it was.
        if (message.secondContent == null) {
            message.extrasJson = new JsonBuilder();
        } else {
            try {
                message.extrasJson = new JsonBuilder(message.secondContent);
            } catch (JSONException e) {
            }
        }
        if (message.content == null) {
            message.contentJson = new JsonBuilder();
        } else {
            try {
                message.contentJson = new JsonBuilder(message.content);
            } catch (JSONException e) {
            }
        }

        adapter.addMessage(message);
        this.scrollToBottom();
    }

    /**
     * Type 7 messages never belong here. When chatId is known, the chat id must match. Otherwise
     * the peer is the recipient for messages the user sent and the sender for the rest, and it
     * must equal fromCustId; with myUserId 5 and fromCustId 9, a message from 5 to 9 matches.
     */
    private boolean isMsgForThisChat(ChatMsg message) {
        if (message.type == 7) {
            return false;
        }
        if (chatId > 0) {
            return message.chatId == chatId;
        }
        long _id;
        if (message.fromCustId == myUserId) {
            _id = message.toCustId;
        } else {
            _id = message.fromCustId;
        }
        return _id == fromCustId;
    }

    @Override
    public void onDestroy() {
        // Drops any pending page load and stops event delivery before the activity goes away.
        handler.removeCallbacks(refreshRunnable);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the chat's type to 0 and stores its unread state, then clears the app's current
        // chat and ids; onResume sets them again.
        if (chat != null) {
            chat.type = 0;
            this.chatStore.updateUnreadCount(chat);
        }
        APP.getInstance().setCurrentChat(null);
        APP.getInstance().setCurrentChatIds(0L, 0L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this chat as the app's current one; the ids are set only when a chat was resolved.
        APP.getInstance().setCurrentChat(chat);
        if (chat != null) {
            APP.getInstance().setCurrentChatIds(chat.fromCustId, chat.ownerId);
        }
    }

    private void showClearConfirm() {
        DialogBuilder.getInstance().show(this, null, getString(R.string.clear_confirm),
                getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int index) {
                        // Only index 1 clears. It resets the chat's avatar url and create time,
                        // deletes its messages from the store, saves the chat, then empties the
                        // list.
                        if (index == 1) {
                            if (chat != null) {
                                chat.avatarUrl = "";
                                chat.createTime = 0;
                                chatStore.deleteChatMsgs(chat);
                                chatStore.saveChat(chat);
                                if (adapter != null) {
                                    adapter.clearMessages();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Does nothing when the adapter is missing or empty; otherwise jumps, without animation, to
     * the last row.
     */
    public void scrollToBottom() {
        if (adapter != null && adapter.getItemCount() > 0) {
            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Animated counterpart of scrollToBottom.
     */
    public void smoothScrollToBottom() {
        if (recyclerView != null && adapter.getItemCount() > 0) {
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }
}
