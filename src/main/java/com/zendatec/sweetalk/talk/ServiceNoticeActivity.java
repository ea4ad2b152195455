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
import app.util.CommonUtils;
import app.util.TextUtil;

import c4.m3_2;
import c4.x1_2;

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

import ww.c_2;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * 系统通知独立页面
 */
public class ServiceNoticeActivity extends SlideActivity {

    /**
     * chatId and fromCustId stay 0 when the page is opened without a matching extra; with chatId
     * 0, incoming messages are matched by sender instead.
     */
    public Chat chat;
    public long chatId;
    public long fromCustId;
    public long myUserId;

    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;
    public ServiceNoticeAdapter adapter;

    public ASWTextView titleTextView;

    /**
     * recyclerHeight starts at 0, so initialHeight records the first non-zero height the list is
     * laid out with.
     */
    public int recyclerHeight = 0;
    public int initialHeight = 0;
    /**
     * A page shorter than this is taken as the last page and ends paging.
     */
    public int pageSize = 16;
    public ChatMsgList pageResult = null;
    public ChatDao chatStore = new ChatDao();

    /**
     * Starts true so the scroll listener cannot request a page before the first loadMessages call
     * has finished.
     */
    public boolean loading = true;
    public boolean hasMore = true;
    public boolean atTop = false;

    public ASWImageView backButton;
    public ASWImageView rightButton;

    /**
     * The weak reference lets pending posts hold the handler without keeping a finished activity
     * alive; here it only carries refreshRunnable.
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

        x1_2.k2(findViewById(R.id.rootView), (v, insets) -> {
            j3.l_2 sys = insets.f(m3_2.m_2.i());
            v.setPadding(sys.a, sys.b, sys.c, sys.d);
            return insets;
        });

        myUserId = TextUtil.toLongOrZero(APP.getInstance().getUserId());
        this.initViews();
        this.initListeners();
        if (!c_2.f().o(this)) {
            c_2.f().v(this);
        }
        this.initData();
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Fires on every layout pass; comparing heights limits the work to real size changes,
        // after which the list jumps to the newest item.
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

        rightButton = (ASWImageView) findViewById(R.id.rightImageView);
        titleTextView = (ASWTextView) findViewById(R.id.middleTextView);
        backButton = (ASWImageView) findViewById(R.id.backImageView);

        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.k3(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Change animations are turned off so updated items redraw in place without a crossfade.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    public void initListeners() {
        ((ASWImageView) findViewById(R.id.rightImageView)).setOnClickListener(new View.OnClickListener() {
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
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // loading is set before the adapter is asked, so further idle events at the
                    // top cannot request the same page twice; loadMessages clears it again.
                    if (atTop && !loading && hasMore) {
                        if (adapter == null) {
                            return;
                        }
                        loading = true;
                        adapter.setLoadingMore(true);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // True when nothing is left to scroll above, which is the only place paging
                // starts.
                atTop = !recyclerView.canScrollVertically(-1);
            }
        });
    }

    public void initData() {
        // Opening the page removes the notification posted under the shared id.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHelper.notificationId);

        hasMore = true;
        loading = true;
        chatId = 0L;
        fromCustId = 0L;
        atTop = false;

        Intent intent = this.getIntent();
        Bundle bundle = intent.getBundleExtra("data");
        // The chat comes either as a Parcelable under "data" or as raw ids that are looked up in
        // the store. Note the mapping: chatId takes fromCustId and fromCustId takes ownerId.
        if (bundle != null) {
            chat = bundle.getParcelable("data");
        }
        if (chat == null) {
            Bundle intentExtras = intent.getExtras();
            if (intentExtras != null) {
                // getLong returns 0 for a missing key.
                chatId = intentExtras.getLong("chat_id");
                fromCustId = intentExtras.getLong("from_cust_id");
                chat = chatStore.findChat(chatId, fromCustId, myUserId);
            }
        } else {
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
                // Removing the pending run first collapses a burst of requests within 300 ms into
                // one load.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 300);
            }
        });

        recyclerView.setAdapter(adapter);
        loadMessages();
    }

    public void loadMessages() {
        // The offset excludes rows the store reported as skipped. For example, 32 shown and 2
        // skipped gives skip 30.
        int skip = this.adapter.getMessageCount() - this.adapter.skippedCount;
        pageResult = this.chatStore.queryMessages(chatId, fromCustId, myUserId, pageSize, skip);

        // Skipped counts accumulate across pages, so the next offset stays aligned.
        this.adapter.skippedCount += pageResult.skippedCount;

        // An empty page ends paging. loading is cleared at once because no layout work follows.
        if (pageResult == null || pageResult.getMessages().size() <= 0) {
            if (adapter != null) {
                adapter.setLoadingMore(false);
            }
            hasMore = false;
            loading = false;
            return;
        }

        // Read before the older messages are inserted, so the repositioning below uses the state
        // from before the insert.
        final int layoutHeight = layoutManager.C2();
        final int shownNumber = pageResult.getMessages().size();

        // For example, asking for 16 rows and getting 10 means nothing older is left.
        if (shownNumber < pageSize) {
            hasMore = false;
        }

        layoutManager.y3(true);
        if (adapter != null) {
            adapter.setLoadingMore(false);
        }

        this.adapter.addOlderMessages(pageResult.getMessages());

        // Deferred until after the insert has been laid out. loading is cleared only then, so no
        // new page is requested in the middle of the adjustment.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                layoutManager.i3(layoutHeight + shownNumber + 1, CommonUtils.dpToPx(50.0F));
                layoutManager.y3(false);
                loading = false;
            }
        });
    }

    @ww.l_2(threadMode = ThreadMode.MAIN)
    public void imMsgEventBus(ChatMessageTile messageTile) {
        if (messageTile == null || this.isFinishingOrDestroyed()) {
            return;
        }
        ChatMsg message = messageTile.message;
        if (message == null) {
            return;
        }
        if (!isMsgForThisChat(message)) {
            return;
        }

        // A null text gives an empty builder. Malformed text leaves the field unchanged.
        if (message.extraText == null) {
            message.extraJson = new JsonBuilder();
        } else {
            try {
                message.extraJson = new JsonBuilder(message.extraText);
            } catch (JSONException e) {
            }
        }
        if (message.contentText == null) {
            message.contentJson = new JsonBuilder();
        } else {
            try {
                message.contentJson = new JsonBuilder(message.contentText);
            } catch (JSONException e) {
            }
        }

        adapter.addMessage(message);
        this.scrollToBottom();
    }

    private boolean isMsgForThisChat(ChatMsg message) {
        if (message.msgType == 7) {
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
    public void onPause() {
        super.onPause();
        // Leaving the page resets the chat's type to 0 and saves it. The app-wide current chat is
        // cleared until onResume sets it again.
        if (chat != null) {
            chat.type = 0;
            this.chatStore.updateChat(chat);
        }
        APP.getInstance().setCurrentChat(null);
        APP.getInstance().setCurrentChatIds(0L, 0L);
    }

    @Override
    public void onResume() {
        super.onResume();
        APP.getInstance().setCurrentChat(chat);
        APP.getInstance().setCurrentChatIds(chat.fromCustId, chat.ownerId);
    }

    private void showClearConfirm() {
        DialogBuilder.getInstance().showConfirmDialog(this, null, getString(R.string.clear_confirm),
                getString(R.string.cancel), 0, getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onButtonClick(int index) {
                        // Only index 1 clears the history; any other button leaves it as it is.
                        if (index == 1) {
                            if (chat != null) {
                                // The chat row is kept but saved with an empty avatarUrl and
                                // createTime 0 after its messages are deleted.
                                chat.avatarUrl = "";
                                chat.createTime = 0;
                                chatStore.deleteMessages(chat);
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
     * Does nothing when the list is empty.
     */
    public void scrollToBottom() {
        if (adapter != null && adapter.getItemCount() > 0) {
            layoutManager.W1(adapter.getItemCount() - 1);
        }
    }

    public void smoothScrollToBottom() {
        if (recyclerView != null && adapter.getItemCount() > 0) {
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }
}
