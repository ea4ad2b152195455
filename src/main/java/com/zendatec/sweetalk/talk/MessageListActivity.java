/*
 * Runs one conversation screen: it pages stored messages into the list, shows new messages and
 * send-state updates that arrive over EventBus, and sends text, pictures, video, voice, stickers,
 * gifts and colour notices. initData resolves the chat and ids, builds a fresh adapter and loads
 * the newest page. Scrolling to the top loads older pages through a debounced loadRunnable. Each
 * send goes through newMessage and send, which shows the message, hands it to APP and updates the
 * stored chat row. onResume marks this chat as the current one and onPause clears that and resets
 * the unread count.
 */
package com.zendatec.sweetalk.talk;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.callback.RequestCallback;
import app.chat.ChatMsgFormatter;
import app.chat.ChatMsgList;
import app.chat.ChatTranslationVipRequest;
import app.chat.CustomerLanguageRequest;
import app.chat.FreeTrialChatRequest2;
import app.chat.FriendTimeRequest;
import app.chat.GifItem;
import app.chat.GifPopupAdapter;
import app.chat.GifSelectListener;
import app.chat.GiftAdapter;
import app.chat.GiftItem;
import app.chat.PayGiftRequest;
import app.chat.StickerNameCache;
import app.chat.TranslateRequest;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.emoji.Emoji;
import app.emoji.EmojiListener;
import app.popup.AnchoredPopupMenu;
import app.popup.DialogBuilder;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.photo.PhotoActivity;
import com.zendatec.sweetalk.photo.PhotoItem;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;

import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import toast.ToastUtils;
import userprofile.ChatMessageCard;
import userprofile.ChatMessageTile;
import userprofile.PacketType;
import userprofile.StringEvent;
import userprofile.TimedText;

import java.io.File;
import java.util.ArrayList;

/**
 * 一对一聊天页面. Opened with Bundle "data" holding a Parcelable {@link Chat} (fromCustId = chat id,
 * 0 for one-to-one; ownerId = the friend; toCustId = me), or with the extras chat_id/from_cust_id.
 * Built on the ServiceNoticeActivity skeleton: ChatDao paging with time dividers, ChatMessageTile
 * subscription and the current chat set on resume.
 */
public class MessageListActivity extends SlideActivity {
    /**
     * Request codes for the picker; onActivityResult uses REQUEST_VIDEO to send every returned
     * item as a video.
     */
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_VIDEO = 2;
    /** vip_event_code of the chat translation purchase page; the page posts PacketType(184, 1). */
    public static final int VIP_EVENT_CODE = 184;

    /**
     * Resolved in initData and never null afterwards; most send and menu paths read its name and
     * extraJson.
     */
    public Chat chat;
    /**
     * Taken from chat.fromCustId; 0 marks a one-to-one chat, and isMsgForThisChat then matches on
     * peerId instead.
     */
    public long chatId;
    public long peerId;
    /**
     * Parsed from the app's customer id; it becomes 0 when the id does not parse as a number.
     */
    public long myUserId;
    public String myName = "";

    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;
    public MessageListAdapter adapter;
    public ASWTextView titleTextView;
    public ASWTextView subTitleTextView;
    public ASWEditText inputEditText;
    public ASWTextView sendButton;
    public ASWTextView recordButton;
    public ASWImageView voiceButton;
    public ASWImageView faceButton;
    public ASWImageView moreButton;
    public View facePanel;
    public View morePanel;
    public View giftPanel;
    public RecyclerView emojiRecyclerView;
    public RecyclerView gifRecyclerView;
    public RecyclerView categoryRecyclerView;
    public EmojiAdapter categoryAdapter;
    public GridView giftGridView;
    public GiftAdapter giftAdapter;

    /**
     * Last list height seen by the global layout listener; a change, such as the keyboard opening,
     * scrolls to the newest message.
     */
    public int recyclerHeight = 0;
    /**
     * Number of real messages (time dividers excluded) asked for per page; a shorter page means no
     * older messages remain.
     */
    public int pageSize = 16;
    public ChatDao chatStore = new ChatDao();
    /**
     * Starts true so scroll events cannot ask for a page before initData's first load finishes;
     * loadMessages clears it when a page is placed.
     */
    public boolean loading = true;
    public boolean hasMore = true;
    /**
     * Updated on every scroll as whether the list can scroll no further up; used together with
     * loading and hasMore to decide whether to load more.
     */
    public boolean atTop = false;

    /** Chat colour (StringEvent 16) kept in the chat's info JSON under "color". */
    public String chatColor = "";

    /**
     * Non-null only while a voice clip is being recorded; stopRecording uses this to ignore calls
     * with nothing to stop.
     */
    public MediaRecorder recorder;
    public String recordPath;
    public long recordStart;

    /**
     * Posts on the main thread; onDestroy removes everything still queued on it, including
     * loadRunnable.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadMessages();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        // Pads the root view by the system bars and the keyboard, so the input row stays above the
        // soft keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootView), (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
            return insets;
        });
        // Identity is read before initViews and initData, because newMessage and isMsgForThisChat
        // compare against myUserId.
        myUserId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        myName = APP.getCurrentActivity.getUserName();
        initViews();
        // The guard avoids registering twice for the same instance, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Must follow initViews, since initData writes the title view and sets the adapter on
        // recyclerView.
        initData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData(intent);
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no event handler touches the views while the rest of teardown runs.
        EventBus.getDefault().unregister(this);
        // Drops a pending loadRunnable, so a debounced page load cannot run after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // false releases an active recorder without sending the clip.
        stopRecording(false);
        if (adapter != null) {
            adapter.stopVoice();
        }
        super.onDestroy();
    }

    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        titleTextView = findViewById(R.id.middleTextView);
        subTitleTextView = findViewById(R.id.subTitleTV);
        inputEditText = findViewById(R.id.inputET);
        sendButton = findViewById(R.id.sendTV);
        recordButton = findViewById(R.id.recordTV);
        voiceButton = findViewById(R.id.voiceIV);
        faceButton = findViewById(R.id.faceIV);
        moreButton = findViewById(R.id.moreIV);
        facePanel = findViewById(R.id.facePanelLL);
        morePanel = findViewById(R.id.morePanelLL);
        giftPanel = findViewById(R.id.giftPanelLL);
        emojiRecyclerView = findViewById(R.id.emojiRV);
        gifRecyclerView = findViewById(R.id.gifRV);
        categoryRecyclerView = findViewById(R.id.faceCategoryRV);
        giftGridView = findViewById(R.id.giftGV);

        // Fires on every layout pass; comparing with recyclerHeight limits scrolling to real
        // height changes, such as the keyboard or a panel opening.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerHeight != recyclerView.getHeight()) {
                    recyclerHeight = recyclerView.getHeight();
                    scrollToBottom();
                }
            }
        });
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Turning off change animations keeps a message from flickering when replaceMessage or
        // updateMessage redraws it with a new send state or translation.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Only when scrolling stops at the top, with no load running and more pages left;
                // loading is set at once so further idle events cannot start another request
                // before this one ends.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && atTop && !loading && hasMore && adapter != null) {
                    loading = true;
                    adapter.setLoadingShown(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // canScrollVertically(-1) is false at the top edge, so atTop becomes true there.
                atTop = !rv.canScrollVertically(-1);
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first touch hides panels and keyboard; returning false leaves the event
                // to the list so scrolling and item clicks still work.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hidePanels();
                    hideKeyboard();
                }
                return false;
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(v -> onBackAction());
        findViewById(R.id.rightImageView).setOnClickListener(v -> showChatMenu(v));
        sendButton.setOnClickListener(v -> {
            String text = inputEditText.getText().toString();
            // Whitespace-only input is not sent, but text that passes is sent untrimmed: "  " is
            // dropped while " hi " goes out as " hi ".
            if (!TextUtils.isEmpty(text.trim())) {
                sendText(text);
                inputEditText.setText("");
            }
        });
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button and the more button swap places: any text shows send, an empty
                // field shows more.
                sendButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                moreButton.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }
        });
        inputEditText.setOnClickListener(v -> hidePanels());
        faceButton.setOnClickListener(v -> togglePanel(facePanel));
        moreButton.setOnClickListener(v -> togglePanel(morePanel));
        voiceButton.setOnClickListener(v -> {
            // Switches between typing and the hold-to-talk button depending on whether the record
            // button is showing now.
            boolean toVoice = recordButton.getVisibility() != View.VISIBLE;
            recordButton.setVisibility(toVoice ? View.VISIBLE : View.GONE);
            inputEditText.setVisibility(toVoice ? View.GONE : View.VISIBLE);
            hidePanels();
            hideKeyboard();
        });
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every action returns true, which keeps this view receiving the rest of the
                // gesture; without that the ACTION_UP that sends the clip would not arrive.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        return true;
                    // Lifting the finger sends the clip; ACTION_CANCEL, for example when the
                    // gesture is taken by a parent, discards it.
                    case MotionEvent.ACTION_UP:
                        stopRecording(true);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording(false);
                        return true;
                    default:
                        return true;
                }
            }
        });

        // 更多面板
        findViewById(R.id.pictureLL).setOnClickListener(v -> {
            // Up to 9 pictures per pick; the result arrives in onActivityResult under
            // REQUEST_PHOTO.
            Intent intent = new Intent(this, PhotoActivity.class);
            intent.putExtra("max_select_count", 9);
            startActivityForResult(intent, REQUEST_PHOTO);
        });
        findViewById(R.id.videoLL).setOnClickListener(v -> {
            // Exactly one video and no photos; the result is handled under REQUEST_VIDEO.
            Intent intent = new Intent(this, PhotoActivity.class);
            intent.putExtra("max_select_count", 1);
            intent.putExtra("is_select_video", true);
            intent.putExtra("is_select_photo", false);
            startActivityForResult(intent, REQUEST_VIDEO);
        });
        findViewById(R.id.giftLL).setOnClickListener(v -> togglePanel(giftPanel));
        findViewById(R.id.colorLL).setOnClickListener(v -> startActivity(new Intent(this, ChatColorActivity.class)));

        // 表情面板: built-in emoji, my stickers, downloaded packs and the store
        emojiRecyclerView.setLayoutManager(new GridLayoutManager(this, 7));
        emojiRecyclerView.setAdapter(new app.emoji.EmojiAdapter(this, new EmojiListener() {
            @Override
            public void onEmojiSelected(Emoji emoji) {
                // getSelectionStart can be -1 when there is no cursor; Math.max turns that into
                // inserting at the start.
                int start = Math.max(inputEditText.getSelectionStart(), 0);
                inputEditText.getText().insert(start, emoji.text);
            }

            @Override
            public void onEmojiPicked(Emoji emoji) {
                // the entry without text is the delete key
                int start = inputEditText.getSelectionStart();
                // Deletes the one character before the cursor; with the cursor at 0, or no cursor
                // (-1), nothing is deleted.
                if (start > 0) {
                    inputEditText.getText().delete(start - 1, start);
                }
            }
        }));
        // Pack pictures and my stickers share this four-column grid; only its adapter changes.
        gifRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        findViewById(R.id.faceStoreIV).setOnClickListener(v -> startActivity(new Intent(this, DownLoadEmojiActivity.class)));
        findViewById(R.id.stickerIV).setOnClickListener(v -> showStickers());
        loadFaceCategories();

        giftAdapter = new GiftAdapter(this);
        giftGridView.setAdapter(giftAdapter);
        findViewById(R.id.giftSendTV).setOnClickListener(v -> {
            // Nothing happens until a gift has been selected in the grid.
            if (giftAdapter.selectedGift != null) {
                payGift(giftAdapter.selectedGift);
            }
        });
    }

    public void initData(Intent intent) {
        // Clears the posted message notification, since this conversation is now on screen.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NotificationHelper.notificationId);

        // The old adapter may still be playing a voice clip; it is stopped before a new adapter
        // replaces it.
        if (adapter != null) {
            adapter.stopVoice();
        }
        // Paging state is reset because onNewIntent may switch to another conversation in the same
        // instance.
        hasMore = true;
        loading = true;
        atTop = false;
        chat = null;
        Bundle bundle = intent.getBundleExtra("data");
        if (bundle != null) {
            chat = bundle.getParcelable("data");
        }
        // Extras path: with no Parcelable chat, the row is looked up from the stored chats;
        // ownerId 0 is filled with the peer and me so the ids below come out right.
        if (chat == null) {
            chatId = intent.getLongExtra("chat_id", 0L);
            peerId = intent.getLongExtra("from_cust_id", 0L);
            chat = chatStore.getChat(chatId, peerId, myUserId);
            if (chat.ownerId == 0) {
                chat.ownerId = peerId;
                chat.toCustId = myUserId;
            }
        }
        // From here on the ids always come from the resolved chat, whichever path built it.
        chatId = chat.fromCustId;
        peerId = chat.ownerId;
        // The stored chat holds the newest info (memo, colour) when the caller built a fresh one.
        Chat stored = chatStore.getChat(chatId, peerId, myUserId);
        // chatId 0 on the stored row means it has not been saved yet, so nothing is copied.
        if (stored != null && stored.chatId != 0) {
            // A name from the caller wins; only an empty one is filled from the stored row.
            if (TextUtils.isEmpty(chat.name)) {
                chat.name = stored.name;
            }
            chat.chatId = stored.chatId;
            chat.extraJson = stored.extraJson;
            chat.lastContent = stored.lastContent;
        }
        // Read after the stored extraJson has been copied, so the saved colour is used.
        chatColor = chat.extraJson.getString("color");
        titleTextView.setText(chat.getDisplayName());

        // A new adapter each time starts the list empty, which makes loadMessages treat its first
        // call as the first page.
        adapter = new MessageListAdapter(this);
        adapter.setListener(new MessageListAdapter.MessageListListener() {
            @Override
            public void onLoadMore() {
                // Debounces requests: each call cancels the pending one and waits 300 ms, so a
                // burst of calls loads a single page.
                handler.removeCallbacks(loadRunnable);
                handler.postDelayed(loadRunnable, 300);
            }

            @Override
            public void onMessageClick(ChatMsg msg, View view) {
                openMessage(msg, view);
            }

            @Override
            public void onMessageLongClick(ChatMsg msg, View view) {
                showMessageMenu(msg, view);
            }

            @Override
            public void onResend(ChatMsg msg) {
                // Status 0 is the same value newMessage gives a fresh message; the row is redrawn
                // before the message is handed to APP again.
                msg.sendStatus = 0;
                adapter.updateMessage(msg);
                APP.getInstance().sendChatMsg(msg);
            }
        });
        recyclerView.setAdapter(adapter);
        loadMessages();
        requestFriendInfo();
    }

    /** Pages older messages in: offset = real messages shown (dividers excluded). */
    public void loadMessages() {
        // Offset into storage = rows shown minus time dividers; with 19 rows of which 3 are
        // dividers the next page skips 16 messages.
        int skip = adapter.getMessageCount() - adapter.timeSeparatorCount;
        ChatMsgList page = chatStore.loadChatMessages(chatId, peerId, myUserId, pageSize, skip);
        adapter.setLoadingShown(false);
        // A null or empty page ends paging and clears loading, so no further top-of-list loads are
        // attempted.
        if (page == null || page.getMessages().size() <= 0) {
            hasMore = false;
            loading = false;
            return;
        }
        // pendingCount is added to the divider tally so the next offset still counts only real
        // messages.
        adapter.timeSeparatorCount += page.pendingCount;
        // The first visible position is read before prepending, since it is used to keep the view
        // in place afterwards.
        final int first = layoutManager.findFirstVisibleItemPosition();
        final int shown = page.getMessages().size();
        // Only real messages are compared with pageSize: 16 messages plus 3 dividers gives 19 - 3
        // = 16, more may remain; 10 messages plus 2 dividers gives 10 < 16, so paging stops.
        if (shown - page.pendingCount < pageSize) {
            hasMore = false;
        }
        // Decided before prependMessages; an empty list means this is the first page, which opens
        // at the newest message.
        boolean firstPage = adapter.getMessageCount() == 0;
        adapter.prependMessages(page.getMessages());
        if (firstPage) {
            scrollToBottom();
            loading = false;
            return;
        }
        // Posted so the scroll runs after the list has laid out the new rows; loading is cleared
        // only then, so the jump cannot trigger another load.
        recyclerView.post(() -> {
            // Moves down by the rows just added plus one and places that row 50 dp from the top:
            // with first = 0 and 16 rows added it goes to position 17, keeping the reader's place.
            layoutManager.scrollToPositionWithOffset(first + shown + 1, ScreenUtils.dpToPx(50.0F));
            loading = false;
        });
    }

    public boolean isMsgForThisChat(ChatMsg message) {
        // In a chat with an id (chatId > 0) only that id matters.
        if (chatId > 0) {
            return message.chatId == chatId;
        }
        // In a one-to-one view a message with a chat id belongs to some other chat.
        if (message.chatId != 0) {
            return false;
        }
        long other = message.fromCustId == myUserId ? message.toCustId : message.fromCustId;
        return other == peerId;
    }

    /** A new message (received, or sent from another screen such as the forward page). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatMessageTile(ChatMessageTile tile) {
        // isActivityDestroyed guards against events delivered while the activity is being torn
        // down.
        if (tile == null || tile.message == null || isActivityDestroyed()) {
            return;
        }
        ChatMsg message = tile.message;
        if (!isMsgForThisChat(message)) {
            return;
        }
        // Messages from other screens may arrive without parsed JSON; parse never returns null, so
        // the reads below need no null checks.
        if (message.contentJson == null) {
            message.contentJson = parse(message.content);
        }
        if (message.extrasJson == null) {
            message.extrasJson = parse(message.secondContent);
        }
        if (adapter.findMessage(message) != null) {
            adapter.replaceMessage(message);
            return;
        }
        // A colour notice from the friend changes this chat's colour too.
        if (message.type == 31 && message.contentJson.has("color")) {
            applyColor(message.contentJson.getString("color"), false);
        }
        adapter.addMessage(message);
        scrollToBottom();
    }

    /** Send state and upload progress of messages already shown. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatMessageCard(ChatMessageCard card) {
        if (card == null || card.message == null || isActivityDestroyed()) {
            return;
        }
        // Only messages of this conversation are redrawn; the adapter finds the row to replace.
        if (isMsgForThisChat(card.message)) {
            adapter.replaceMessage(card.message);
        }
    }

    /** 16: chat colour picked; 10: emoji packs downloaded. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStringEvent(StringEvent event) {
        if (event == null || isActivityDestroyed()) {
            return;
        }
        // 16 carries a colour chosen in ChatColorActivity and is sent to the friend; 10 rebuilds
        // the category strip so new packs appear.
        if (event.type == 16) {
            applyColor(event.value, true);
        } else if (event.type == 10) {
            loadFaceCategories();
        }
    }

    /** Memo saved by EditFriendMemoActivity. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMemoChanged(TimedText event) {
        // Memo events for other friends are ignored.
        if (event == null || isActivityDestroyed() || event.custId != peerId) {
            return;
        }
        try {
            // The memo goes into the in-memory info JSON only, so the title can be redrawn from
            // getDisplayName.
            chat.extraJson.putValue("memo", event.text);
        } catch (JSONException e) {
        }
        titleTextView.setText(chat.getDisplayName());
    }

    /** 32: my stickers changed (GifFaceActivity); 184/1: translation VIP bought. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPacketType(PacketType event) {
        if (event == null || isActivityDestroyed()) {
            return;
        }
        // Sticker names are reloaded; the grid is rebuilt only when it is currently showing my
        // stickers.
        if (event.minor == 32) {
            StickerNameCache.loadNames();
            if (gifRecyclerView.getAdapter() instanceof StickerAdapter) {
                showStickers();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this conversation as the current one while the screen is in front; onPause clears
        // both values.
        APP.getInstance().setCurrentChat(chat);
        APP.getInstance().setCurrentChatIds(chatId, peerId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen counts everything shown as read: the unread count and type are reset
        // and written to storage.
        if (chat != null) {
            chat.unreadCount = 0;
            chat.type = 0;
            chatStore.updateUnreadCount(chat);
        }
        APP.getInstance().setCurrentChat(null);
        APP.getInstance().setCurrentChatIds(0L, 0L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles both picker requests; a null result or the picker's is_cancel flag means nothing
        // was chosen.
        if (data == null || data.getBooleanExtra("is_cancel", false)) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayList<PhotoItem> items = (ArrayList<PhotoItem>) data.getSerializableExtra("gl_arr");
        if (items == null) {
            return;
        }
        hidePanels();
        for (PhotoItem item : items) {
            if (item == null || TextUtils.isEmpty(item.path)) {
                continue;
            }
            // On a video request every item is sent as a video; on a picture request a path that
            // ScreenUtils reports as a video file is still sent as a video.
            if (requestCode == REQUEST_VIDEO || ScreenUtils.isVideoFile(item.path)) {
                sendVideo(item.path);
            } else {
                // Anything else goes out as a picture (type 2) with its local path; zero seconds
                // are ignored for pictures.
                sendMedia(2, item.path, 0);
            }
        }
    }

    // ---- sending ----

    /** A message from me to this chat: content JSON type/content/msg_id/from_cust_name/langs. */
    public ChatMsg newMessage(int type, String content) {
        ChatMsg msg = new ChatMsg();
        msg.type = type;
        msg.chatId = chatId;
        msg.fromCustId = myUserId;
        msg.fromCustName = myName;
        msg.toCustId = peerId;
        msg.chatName = chat.name;
        // msgIdText is also written into the content as msg_id, so the receiver sees the same key.
        msg.msgIdText = ChatMsgFormatter.generateUniqueKey();
        // msgNo is in milliseconds and msgTime in seconds.
        msg.msgNo = ScreenUtils.getCurrentTimeMillis();
        msg.msgTime = ScreenUtils.getCurrentTimeSeconds();
        msg.sendStatus = 0;
        msg.readStatus = 1;
        msg.contentJson = new JsonBuilder();
        // A JSONException from a put is swallowed, so a failed put leaves only that key out and
        // the message is still returned.
        try {
            msg.contentJson.putInt("type", type);
            msg.contentJson.putString("content", content);
            msg.contentJson.putString("msg_id", msg.msgIdText);
            msg.contentJson.putString("from_cust_name", myName);
            // Both language keys are copied from the chat, which requestFriendInfo updates with
            // the friend's language.
            msg.contentJson.putString("from_lang", chat.extraJson.getString("from_lang"));
            msg.contentJson.putString("to_lang", chat.extraJson.getString("to_lang"));
        } catch (JSONException e) {
        }
        return msg;
    }

    public void send(ChatMsg msg) {
        // The JSON objects are serialised into the string fields before showing and sending, so
        // those fields hold the final content.
        msg.content = msg.contentJson.toString();
        msg.secondContent = msg.extrasJson.toString();
        // Shown locally first, then handed to APP for delivery, then recorded on the chat row for
        // the chat list.
        adapter.addMessage(msg);
        scrollToBottom();
        APP.getInstance().sendChatMsg(msg);
        recordChat(msg);
    }

    public void sendText(String text) {
        send(newMessage(1, text));
    }

    /** Picture (2), voice (4, seconds in "second") or sticker (42): the service uploads the local file first. */
    public void sendMedia(int type, String path, int seconds) {
        ChatMsg msg = newMessage(type, path);
        // Only voice (type 4) stores its length; pictures and stickers send the path or name
        // alone.
        if (type == 4) {
            try {
                msg.contentJson.putInt("second", seconds);
            } catch (JSONException e) {
            }
        }
        send(msg);
    }

    /** Video (5): content is the cover picture, "video" the file; both are uploaded. */
    public void sendVideo(String videoPath) {
        // The cover gets a timestamped name in the cache directory, so covers of different videos
        // do not overwrite each other.
        File cover = new File(getCacheDir(), "cover_" + System.currentTimeMillis() + ".jpg");
        android.graphics.Bitmap frame = null;
        // Any failure to read a frame is ignored and handled by the fallback below.
        try {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                frame = retriever.getFrameAtTime();
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
        }
        // Without a frame a 16 by 16 blank bitmap becomes the cover, so the video is still sent.
        if (frame == null) {
            frame = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.RGB_565);
        }
        // If the cover cannot be written the video is not sent at all.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cover)) {
            frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            return;
        }
        ChatMsg msg = newMessage(5, cover.getAbsolutePath());
        try {
            msg.contentJson.putString("video", videoPath);
        } catch (JSONException e) {
        }
        send(msg);
    }

    /** A picture from a downloaded pack (type 3): content is the pack file name. */
    public void sendFace(GifItem item) {
        ChatMsg msg = newMessage(3, item.fileName);
        try {
            msg.contentJson.putString("name", item.name);
        } catch (JSONException e) {
        }
        send(msg);
    }

    /** Records the newest message in the chat row that the chat list shows. */
    public void recordChat(ChatMsg msg) {
        // The message description goes into the row's avatarUrl field, and createTime takes the
        // message time in seconds.
        chat.avatarUrl = ChatMsgFormatter.describeMessage(this, msg);
        chat.createTime = msg.msgTime;
        chat.toCustId = myUserId;
        // A row with chatId 0 has not been saved: it is saved, then read back to learn its
        // assigned id, so later messages take the update path.
        if (chat.chatId == 0) {
            chatStore.saveChat(chat);
            Chat stored = chatStore.getChat(chatId, peerId, myUserId);
            if (stored != null) {
                chat.chatId = stored.chatId;
            }
        } else {
            chatStore.updateChatContent(chat);
        }
    }

    // ---- voice ----

    public void startRecording() {
        // Without the microphone permission the first press only asks for it; the user has to
        // press again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // Each clip gets a new timestamped AMR file in the cache directory.
        recordPath = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr").getAbsolutePath();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
            recordStart = System.currentTimeMillis();
            recordButton.setText(R.string.release_to_send);
        } catch (Exception e) {
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
        }
    }

    public void stopRecording(boolean send) {
        if (recorder == null) {
            return;
        }
        try {
            // stop can throw, for example on a very short recording; the clip is then released but
            // not sent.
            recorder.stop();
        } catch (Exception e) {
            send = false;
        }
        recorder.release();
        recorder = null;
        recordButton.setText(R.string.hold_to_talk);
        // Whole seconds by integer division: 900 ms gives 0 and is rejected as too short, 2500 ms
        // gives 2.
        int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
        if (!send) {
            return;
        }
        // Under one second counts as a slip of the finger.
        if (seconds < 1) {
            ToastUtils.show(this, R.string.record_too_short);
            return;
        }
        sendMedia(4, recordPath, seconds);
    }

    // ---- panels ----

    public void togglePanel(View panel) {
        // Visibility is read before hidePanels, so tapping the open panel's button closes it,
        // while opening one panel closes the others.
        boolean show = panel.getVisibility() != View.VISIBLE;
        hidePanels();
        if (show) {
            // The keyboard is hidden only when a panel opens, so the two never share the space.
            hideKeyboard();
            panel.setVisibility(View.VISIBLE);
        }
    }

    public void hidePanels() {
        facePanel.setVisibility(View.GONE);
        morePanel.setVisibility(View.GONE);
        giftPanel.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; the keyboard is then left as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

    /** Category 0 is the built-in emoji; the rest are the downloaded packs. */
    public void loadFaceCategories() {
        // An empty model at index 0 represents the built-in emoji; the saved packs follow in
        // stored order.
        ArrayList<DownEmojiModel> categories = new ArrayList<>();
        categories.add(new DownEmojiModel());
        categories.addAll(chatStore.getFaces());
        categoryAdapter = new EmojiAdapter(this, categories);
        categoryAdapter.setListener(new EmojiAdapter.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(DownEmojiModel item) {
                // The built-in entry (id 0) or a pack with no file list shows the emoji grid; any
                // other pack fills the GIF grid with its pictures, and a tap sends it via
                // sendFace.
                if (item.id == 0 || item.files == null) {
                    emojiRecyclerView.setVisibility(View.VISIBLE);
                    gifRecyclerView.setVisibility(View.GONE);
                } else {
                    emojiRecyclerView.setVisibility(View.GONE);
                    gifRecyclerView.setVisibility(View.VISIBLE);
                    gifRecyclerView.setAdapter(new GifPopupAdapter(MessageListActivity.this, item, new GifSelectListener() {
                        @Override
                        public void onSelect(GifItem gif) {
                            sendFace(gif);
                        }
                    }));
                }
            }
        });
        categoryRecyclerView.setAdapter(categoryAdapter);
    }

    public void showStickers() {
        emojiRecyclerView.setVisibility(View.GONE);
        gifRecyclerView.setVisibility(View.VISIBLE);
        // The grid is rebuilt with a new StickerAdapter, which reads StickerNameCache.names when
        // it binds.
        new StickerNameCache();
        gifRecyclerView.setAdapter(new StickerAdapter());
    }

    /** My stickers (StickerNameCache): index 0 opens GifFaceActivity, the others are sent as type 42. */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_sticker, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each position reads its name from StickerNameCache.names, and the item count comes
            // from the same list.
            final String name = StickerNameCache.names.get(position);
            com.alvotor.ui.MaskImageView imageView = holder.itemView.findViewById(R.id.stickerIV);
            // Position 0 is the add entry and opens GifFaceActivity.
            if (position == 0) {
                imageView.setImageResource(R.drawable.ic_msg_face_add);
                holder.itemView.setOnClickListener(v -> startActivity(new Intent(MessageListActivity.this, GifFaceActivity.class)));
            } else {
                // Previews load from the second GIF directory as name + ".jpg"; a tap sends the
                // name as a type-42 message.
                imageView.loadUrlSimple(new File(APP.getInstance().getGifDirs()[1], name + ".jpg").getAbsolutePath());
                holder.itemView.setOnClickListener(v -> sendMedia(42, name, 0));
            }
        }

        @Override
        public int getItemCount() {
            return StickerNameCache.names.size();
        }
    }

    // ---- message actions ----

    public void openMessage(ChatMsg msg, View view) {
        // Pictures (2) and videos (5) open the full-screen viewer; voice (4) plays in the list;
        // other types do nothing on a tap.
        if (msg.type == 2 || msg.type == 5) {
            Intent intent = new Intent(this, MsgSlideImageActivity.class);
            intent.putExtra("chat_id", chatId);
            intent.putExtra("from_cust_id", peerId);
            intent.putExtra("to_cust_id", myUserId);
            intent.putExtra("id", msg.id);
            intent.putExtra("client_msg_id", msg.msgNo);
            // The tapped view's on-screen bounds go with the message, so the viewer can open from
            // where the picture sits.
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            ArrayList<Rect> rects = new ArrayList<>();
            rects.add(rect);
            ArrayList<ChatMsg> msgs = new ArrayList<>();
            msgs.add(msg);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("view_position", rects);
            bundle.putParcelableArrayList("msg_position", msgs);
            intent.putExtra("data", bundle);
            startActivity(intent);
            // (0, 0) turns off the default window animation.
            overridePendingTransition(0, 0);
        } else if (msg.type == 4) {
            adapter.playVoice(msg);
        }
    }

    public void showMessageMenu(final ChatMsg msg, View view) {
        final ArrayList<AnchoredPopupMenu.MenuItem> items = new ArrayList<>();
        // actions parallels items, so a tapped index maps to a fixed action code whatever entries
        // were left out: a picture's menu is forward, delete, and index 0 there means forward (2).
        final ArrayList<Integer> actions = new ArrayList<>();
        // Copy and translate are offered only for text (type 1).
        if (msg.type == 1) {
            items.add(menuItem(R.string.copy, R.drawable.ic_pop_menu_copy));
            actions.add(0);
            items.add(menuItem(R.string.translate, R.drawable.ic_pop_menu_translate));
            actions.add(1);
        }
        // Forward is offered for text, pictures, videos, pack pictures and stickers; voice and
        // other types can only be deleted.
        if (msg.type == 1 || msg.type == 2 || msg.type == 5 || msg.type == 3 || msg.type == 42) {
            items.add(menuItem(R.string.forward, R.drawable.ic_pop_menu_forward));
            actions.add(2);
        }
        items.add(menuItem(R.string.delete, R.drawable.ic_pop_menu_delete));
        actions.add(3);
        AnchoredPopupMenu.getInstance().create().setAlignment(AnchoredPopupMenu.ALIGN_CENTER).showWithListener(this, view, items, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Indexes outside the list are ignored.
                if (index < 0 || index >= actions.size()) {
                    return;
                }
                switch (actions.get(index)) {
                    case 0:
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the text stored under the content key of the message JSON.
                        cm.setPrimaryClip(ClipData.newPlainText("text", msg.contentJson.getString("content")));
                        ToastUtils.show(MessageListActivity.this, R.string.copied);
                        break;
                    case 1:
                        translate(msg);
                        break;
                    case 2:
                        Intent intent = new Intent(MessageListActivity.this, ForwardMsgActivity.class);
                        Bundle fb = new Bundle();
                        // The message goes to ForwardMsgActivity as a Parcelable inside the "data"
                        // bundle.
                        fb.putParcelable("data", msg);
                        intent.putExtra("data", fb);
                        startActivity(intent);
                        break;
                    case 3:
                        adapter.removeMessage(msg);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public AnchoredPopupMenu.MenuItem menuItem(int title, int icon) {
        AnchoredPopupMenu.MenuItem item = new AnchoredPopupMenu.MenuItem();
        item.title = getString(title);
        item.iconRes = icon;
        return item;
    }

    /** Memo, colour and clearing the history. */
    public void showChatMenu(View anchor) {
        final ArrayList<AnchoredPopupMenu.MenuItem> items = new ArrayList<>();
        items.add(menuItem(R.string.edit_contact, R.drawable.ic_pop_menu_edit));
        items.add(menuItem(R.string.chat_color, R.drawable.ic_pop_menu_color));
        items.add(menuItem(R.string.clear_chat_history, R.drawable.ic_pop_menu_delete));
        AnchoredPopupMenu.getInstance().create().setAlignment(AnchoredPopupMenu.ALIGN_END).showWithListener(this, anchor, items, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Indexes follow the fixed order of the three items added above.
                if (index == 0) {
                    Intent intent = new Intent(MessageListActivity.this, EditFriendMemoActivity.class);
                    intent.putExtra("to_cust_id", peerId);
                    startActivity(intent);
                } else if (index == 1) {
                    startActivity(new Intent(MessageListActivity.this, ChatColorActivity.class));
                } else if (index == 2) {
                    showClearConfirm();
                }
            }
        });
    }

    public void showClearConfirm() {
        DialogBuilder.getInstance().show(this, null, getString(R.string.clear_confirm),
                getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        // Only which == 1 clears; the chat row's preview and time are emptied, the
                        // stored messages deleted, the row written and the list emptied.
                        if (which == 1) {
                            chat.avatarUrl = "";
                            chat.createTime = 0;
                            chatStore.deleteChatMsgs(chat);
                            chatStore.updateChatContent(chat);
                            adapter.clearMessages();
                        }
                    }
                });
    }

    /**
     * Chat colour: kept in the chat's info JSON; picking one here also tells the friend with a
     * type-31 notice carrying "color".
     */
    public void applyColor(String color, boolean mine) {
        // A null colour is ignored; any other string, empty included, is applied.
        if (color == null) {
            return;
        }
        chatColor = color;
        try {
            chat.extraJson.putString("color", color);
        } catch (JSONException e) {
        }
        // lastContent holds the info JSON as text, so the change is stored with updateChatInfo
        // when the row exists (chatId != 0).
        chat.lastContent = chat.extraJson.toString();
        if (chat.chatId != 0) {
            chatStore.updateChatInfo(chat);
        }
        // Every row is redrawn so the bubbles pick up the new colour.
        adapter.notifyDataSetChanged();
        if (mine) {
            ChatMsg msg = newMessage(31, "");
            try {
                msg.contentJson.putString("color", color);
            } catch (JSONException e) {
            }
            send(msg);
        }
    }

    // ---- gifts ----

    /** pay.payGift: on success the gift goes out as type 44; otherwise the server's answer is shown (not enough balance). */
    public void payGift(final GiftItem gift) {
        showLoading(getString(R.string.loading));
        // The fields are sent as strings: coin price, the friend's id, the gift id and a count of
        // "1".
        PayGiftRequest req = new PayGiftRequest("" + gift.coins, "" + peerId, "" + gift.id, "1");
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, req), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse resp, boolean fromCache, String raw) {
                if (isActivityDestroyed()) {
                    return;
                }
                hideLoading();
                // Only code 2000 counts as paid; the gift then goes out as a type-44 message with
                // its id and coin price.
                if (resp != null && resp.code == 2000) {
                    ChatMsg msg = newMessage(44, gift.name);
                    try {
                        msg.contentJson.putInt("gift_id", gift.id);
                        msg.contentJson.putInt("coins", gift.coins);
                    } catch (JSONException e) {
                    }
                    send(msg);
                    hidePanels();
                } else {
                    // Any other answer shows the server's dialog text, or the default
                    // not-enough-balance text when it is empty.
                    String text = resp == null ? null : resp.dialog;
                    showBalanceDialog(TextUtils.isEmpty(text) ? getString(R.string.balance_not_enough) : text);
                }
            }

            @Override
            public void onFailure(Object tag, boolean b, String msg, String raw) {
                if (isActivityDestroyed()) {
                    return;
                }
                hideLoading();
                ToastUtils.show(MessageListActivity.this, msg);
            }

            @Override
            public void onProgress(Object tag, long cur, long total, String s) {
            }
        });
    }

    public void showBalanceDialog(String text) {
        DialogBuilder.getInstance().show(this, null, text, getString(R.string.cancel), 0,
                getString(R.string.recharge), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1) {
                            Intent intent = new Intent(MessageListActivity.this, WebViewActivity.class);
                            // The recharge page opens with from=gift appended to the VIP address.
                            intent.putExtra("url", ApiUrls.getVipUrl() + "from=gift");
                            intent.putExtra("is_buy_vip", true);
                            startActivity(intent);
                        }
                    }
                });
    }

    // ---- translation (guarded by the chat translation VIP / free trial) ----

    public void translate(final ChatMsg msg) {
        showLoading(getString(R.string.loading));
        // The VIP status is checked first; the loading indicator stays up when the check passes
        // and is hidden by requestTranslation.
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, new ChatTranslationVipRequest()).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse resp, boolean fromCache, String raw) {
                if (isActivityDestroyed()) {
                    return;
                }
                ChatTranslationVipRequest vip = (ChatTranslationVipRequest) resp;
                if (vip == null || vip.code != 2000) {
                    hideLoading();
                    ToastUtils.show(MessageListActivity.this, vip == null ? getString(R.string.network_error) : vip.dialog);
                    return;
                }
                // A VIP or a remaining trial may translate; onTrial is true only without VIP, so
                // only trial use is reported afterwards.
                if (vip.isVip > 0 || vip.trialTime > 0) {
                    requestTranslation(msg, vip.isVip <= 0);
                } else {
                    hideLoading();
                    // With neither, the loading is hidden and the purchase dialog shows the
                    // server's freeTitle.
                    showVipDialog(vip.freeTitle);
                }
            }

            @Override
            public void onFailure(Object tag, boolean b, String m, String raw) {
                if (!isActivityDestroyed()) {
                    hideLoading();
                    ToastUtils.show(MessageListActivity.this, m);
                }
            }

            @Override
            public void onProgress(Object tag, long cur, long total, String s) {
            }
        });
    }

    public void requestTranslation(final ChatMsg msg, final boolean onTrial) {
        String fromLang = msg.contentJson.getString("from_lang");
        // Source language comes from the message. For my own message the target is the language
        // stored in it; for the friend's, the chat's from_lang; an empty target also falls back to
        // from_lang.
        String toLang = msg.fromCustId == myUserId ? msg.contentJson.getString("to_lang") : chat.extraJson.getString("from_lang");
        if (TextUtils.isEmpty(toLang)) {
            toLang = chat.extraJson.getString("from_lang");
        }
        TranslateRequest req = new TranslateRequest(fromLang, toLang, msg.contentJson.getString("content"), "chat");
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, req), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse resp, boolean fromCache, String raw) {
                if (isActivityDestroyed()) {
                    return;
                }
                hideLoading();
                TranslateRequest tr = (TranslateRequest) resp;
                if (tr == null || tr.code != 2000 || tr.content == null) {
                    ToastUtils.show(MessageListActivity.this, tr == null ? getString(R.string.network_error) : tr.dialog);
                    return;
                }
                // The translation is stored in the message extras, flagged with flagG = 1, saved
                // and redrawn.
                try {
                    msg.extrasJson.putString("translation", tr.content);
                } catch (JSONException e) {
                }
                msg.flagG = 1;
                msg.secondContent = msg.extrasJson.toString();
                chatStore.updateMsgUploadContent(msg);
                adapter.updateMessage(msg);
                // The trial report carries the word count from the translation answer and is sent
                // with no callback, so its result is ignored.
                if (onTrial) {
                    // the trial counts down by the words translated
                    RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(MessageListActivity.this, new FreeTrialChatRequest2(tr.word_count)), null);
                }
            }

            @Override
            public void onFailure(Object tag, boolean b, String m, String raw) {
                if (!isActivityDestroyed()) {
                    hideLoading();
                    ToastUtils.show(MessageListActivity.this, m);
                }
            }

            @Override
            public void onProgress(Object tag, long cur, long total, String s) {
            }
        });
    }

    public void showVipDialog(String freeTitle) {
        DialogBuilder.getInstance().show(this, null, TextUtils.isEmpty(freeTitle) ? getString(R.string.translation_vip_needed) : freeTitle,
                getString(R.string.cancel), 0, getString(R.string.open_vip), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1) {
                            Intent intent = new Intent(MessageListActivity.this, WebViewActivity.class);
                            intent.putExtra("url", ApiUrls.getVipUrl() + "from=chat");
                            intent.putExtra("is_buy_vip", true);
                            // The purchase page gets VIP_EVENT_CODE so it can report the purchase
                            // back through EventBus.
                            intent.putExtra("vip_event_code", VIP_EVENT_CODE);
                            startActivity(intent);
                        }
                    }
                });
    }

    /** The friend's local time (customer.getFriendTime) and language (customer.getCustLang). */
    public void requestFriendInfo() {
        // A chat without a positive friend id asks for nothing.
        if (peerId <= 0) {
            return;
        }
        // Two independent requests; failures are ignored, and the subtitle stays hidden unless a
        // non-empty time comes back.
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, new FriendTimeRequest("" + peerId)), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse resp, boolean fromCache, String raw) {
                FriendTimeRequest r = (FriendTimeRequest) resp;
                if (!isActivityDestroyed() && r != null && r.code == 2000 && !TextUtils.isEmpty(r.time)) {
                    subTitleTextView.setText(r.time);
                    subTitleTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Object tag, boolean b, String m, String url) {
            }

            @Override
            public void onProgress(Object tag, long total, long current, String s) {
            }
        });
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, new CustomerLanguageRequest("" + peerId)), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse resp, boolean fromCache, String raw) {
                CustomerLanguageRequest r = (CustomerLanguageRequest) resp;
                // The friend's language becomes the chat's to_lang in memory, so the next
                // newMessage carries it; lastContent mirrors the updated JSON.
                if (!isActivityDestroyed() && r != null && r.code == 2000 && !TextUtils.isEmpty(r.language)) {
                    try {
                        chat.extraJson.putString("to_lang", r.language);
                    } catch (JSONException e) {
                    }
                    chat.lastContent = chat.extraJson.toString();
                }
            }

            @Override
            public void onFailure(Object tag, boolean b, String m, String url) {
            }

            @Override
            public void onProgress(Object tag, long total, long current, String s) {
            }
        });
    }

    public void scrollToBottom() {
        // Returns early when there is no adapter or it is empty, so layout events before initData
        // or after clearing do nothing.
        if (adapter != null && adapter.getItemCount() > 0) {
            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Null or malformed text gives an empty builder, never null, so callers read keys without
     * extra checks.
     */
    public static JsonBuilder parse(String text) {
        if (text == null) {
            return new JsonBuilder();
        }
        try {
            return new JsonBuilder(text);
        } catch (JSONException e) {
            return new JsonBuilder();
        }
    }
}
