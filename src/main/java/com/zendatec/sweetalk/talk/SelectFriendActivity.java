/*
 * Shows the user's friends, excluding their own account, as a selectable list and hands the chosen
 * ones back to the caller through EventBus. The friend list is read from ChatDao on a thread-pool
 * task, stored in chatList, and shown on the main thread through RefreshHandler. Searching only
 * narrows what the adapter shows, not chatList. A sticky UserListPage may supply the friends list
 * passed to the adapter with every refresh. When the intent carries a positive event code, leaving
 * posts a UserListPage with that code, and finishSent keeps onDestroy from posting a second one.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import app.db.ChatDao;
import app.util.TextUtil;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.AddFriendsActivity;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.FriendInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Future;

import userprofile.UserListPage;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SelectFriendActivity extends SlideActivity {

    /**
     * Handler that runs on the main looper, because the activity field that creates it is
     * initialised on the main thread, so background results can touch views here. The weak
     * reference lets a closed activity be collected while messages are queued.
     */
    public static class RefreshHandler extends Handler {
        public final WeakReference<SelectFriendActivity> activityRef;

        public RefreshHandler(SelectFriendActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SelectFriendActivity activity = activityRef.get();
            if (activity == null) return;
            // Code 3 is the one loadFriendList sends once chatList holds the freshly loaded
            // friends.
            if (msg.what == 3) {
                // An empty list swaps the list for the no-friends layout, but the adapter is still
                // given the empty data.
                if (activity.chatList.size() == 0) {
                    activity.noFriendLayout.setVisibility(View.VISIBLE);
                    activity.recyclerView.setVisibility(View.GONE);
                }
                if (activity.adapter != null)
                    activity.adapter.setData(activity.friends, activity.chatList, activity.maxCount);
            }
        }
    }

    // ViewIds
    public View addFriendButton;
    public View noFriendLayout;
    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;
    public ForwardMsgAdapter adapter;
    public ASWEditText searchEditText;
    public View searchLayout;
    public View navLayout;
    public View searchClickLayout;
    public ASWButton sendButton;
    public ASWTextView noResultView;
    public ASWImageView clearSearchButton;
    public ASWTextView cancelSearchView;

    // 数据
    public int eventCode = 0;
    /**
     * Filled only from a sticky UserListPage with a non-null user list, and passed to the adapter
     * beside the chats on every setData call.
     */
    public ArrayList<UserEntity> friends = new ArrayList<>();
    public final RefreshHandler refreshHandler = new RefreshHandler(this);
    public int maxCount;
    /**
     * Set whenever a result has been posted, so onDestroy does not post the empty result again.
     */
    public boolean finishSent = false;
    public ChatDao friendService = new ChatDao();
    /**
     * Replaced as a whole by the loader rather than changed in place; filtering reads it but never
     * edits it.
     */
    public ArrayList<Chat> chatList = new ArrayList<>();
    /**
     * Handle to the running load, kept so a reload or onDestroy can cancel an unfinished one.
     */
    public java.util.concurrent.Future<?> loadTask = null;

    @Override
    public void onBackAction() {
        super.onBackAction();
        // A code of 0, the default when the intent has none, means no caller waits for a result,
        // so nothing is posted.
        if (eventCode > 0) {
            finishSent = true;
            EventBus.getDefault().post(new UserListPage(eventCode, null));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);

        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLL), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // EventBus rejects a second registration of the same subscriber, hence the check;
        // registering also delivers any pending sticky UserListPage at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Both values come from the caller's intent; a missing event code leaves 0, which turns
        // off all result posting.
        maxCount = getIntent().getIntExtra("select_max_count", 0);
        eventCode = getIntent().getIntExtra("event_code", 0);

        // 初始化views
        initViews();

        // 如果最大count为1，则隐藏确定按钮
        if (maxCount == 1) {
            sendButton.setVisibility(View.GONE);
        }

        // Starts loading only after initViews, because the handler that shows the result uses the
        // adapter and layouts created there.
        startLoadFriends();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the UserListPage delivered to this screen is cleared; other sticky events stay.
        EventBus.getDefault().removeStickyEvent(UserListPage.class);
        // Unregistering again here covers the case where no sticky list arrived, since the
        // subscriber unregisters itself only after taking one.
        EventBus.getDefault().unregister(this);

        // cancel(true) interrupts the load if it is still running so it does not outlive the
        // screen.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }

        // Any exit that has not yet posted a result, such as the system closing the screen, still
        // tells the caller with a null user list.
        if (eventCode > 0 && !finishSent) {
            finishSent = true;
            EventBus.getDefault().post(new UserListPage(eventCode, null));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void userListEventBus(UserListPage userListPage) {
        if (userListPage == null) {
            return;
        }
        // The null-users check also drops the empty results this screen posts itself while it is
        // still registered.
        if (userListPage.users == null) {
            return;
        }
        // Unregistering after the first usable list means this screen never receives its own later
        // result posts.
        EventBus.getDefault().removeStickyEvent(UserListPage.class);
        EventBus.getDefault().unregister(this);
        friends = userListPage.users;
    }

    private void initViews() {
        ASWTextView middleTextView = findViewById(R.id.middleTextView);
        middleTextView.setText(R.string.invite_friends);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (eventCode > 0) {
                    finishSent = true;
                    EventBus.getDefault().post(new UserListPage(eventCode, null));
                }
            }
        });

        addFriendButton = findViewById(R.id.addFriendBtn);
        noFriendLayout = findViewById(R.id.noFriendLL);
        sendButton = findViewById(R.id.sentBtn);
        searchClickLayout = findViewById(R.id.searchClickLL);
        searchEditText = findViewById(R.id.searchEditText);
        navLayout = findViewById(R.id.navLL);
        searchLayout = findViewById(R.id.searchLL);
        clearSearchButton = findViewById(R.id.clearSearchIV);
        cancelSearchView = findViewById(R.id.cancelSearchTV);

        // 添加朋友按钮点击事件
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectFriendActivity.this, AddFriendsActivity.class);
                startActivity(intent);
            }
        });

        // 确定按钮点击事件
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection counts as a cancel: the screen closes and the caller gets a
                // null list instead of an empty one.
                if (adapter == null) return;
                if (adapter.selectedChats.size() == 0) {
                    finish();
                    if (eventCode > 0) {
                        finishSent = true;
                        EventBus.getDefault().post(new UserListPage(eventCode, null));
                    }
                    return;
                }

                // 发送通知
                ArrayList<UserEntity> selectedUsers = new ArrayList<>();
                // Only the id and name are copied into each UserEntity, mapped from the chat's
                // ownerId and name.
                for (Chat chat : adapter.selectedChats) {
                    UserEntity user = new UserEntity();
                    user.custId = chat.ownerId;
                    user.custName = chat.name;
                    selectedUsers.add(user);
                }

                // The result is posted before finish so the caller has it by the time this screen
                // closes.
                if (eventCode > 0) {
                    finishSent = true;
                    EventBus.getDefault().post(new UserListPage(eventCode, selectedUsers));
                }

                finish();
                // Turns off the closing animation; API 34 and later use
                // overrideActivityTransition, older versions overridePendingTransition.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                } else {
                    overridePendingTransition(0, 0);
                }
            }
        });

        noResultView = findViewById(R.id.noResultTV);

        // 初始化RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ForwardMsgAdapter(this);
        adapter.listener = new ForwardMsgAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                if (sendButton != null) {
                    // The label shows the count once something is selected, for example the
                    // confirm text followed by "(2)" for two friends.
                    int count = adapter.selectedChats.size();
                    if (count == 0) {
                        sendButton.setText(R.string.confirm);
                    } else {
                        sendButton.setText(getString(R.string.confirm) + "(" + count + ")");
                    }
                }
            }

            @Override
            public void onMaxCountReached() {
                // Reaching the limit runs the confirm listener directly, so a pick completes the
                // screen the same way a tap on confirm does; this is how a maximum of 1 finishes
                // while the button is hidden.
                sendButton.performClick();
            }
        };
        recyclerView.setAdapter(adapter);

        // 触摸隐藏键盘
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            // Returns false so scrolling and item clicks still reach the RecyclerView after the
            // keyboard is closed.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputMethod();
                return false;
            }
        });

        // 搜索点击事件
        searchClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the title bar and search entry for the search field, then focuses it and
                // opens the keyboard.
                searchClickLayout.setVisibility(View.GONE);
                navLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                showInputMethod();
            }
        });

        // 取消搜索
        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which restores the full list before
                // the search bar is swapped back out.
                hideInputMethod();
                searchEditText.setText("");
                cancelSearchView.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                searchClickLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
            }
        });

        // 搜索输入
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Filters on each change, then shows the clear button only while there is text.
            @Override
            public void afterTextChanged(Editable s) {
                filterFriends(s.toString());
                if (searchEditText.getText().toString().length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showInputMethod();
                }
            }
        });

        // 清除搜索
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text goes through afterTextChanged, which shows the whole list and
                // hides this button.
                searchEditText.setText("");
            }
        });
    }

    private void hideInputMethod() {
        // Clearing focus first keeps the focus listener from reopening the keyboard.
        searchEditText.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean active = inputMethodManager.isActive();
        if (active) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    private void showInputMethod() {
        // Focus is requested before showSoftInput because the keyboard attaches to the focused
        // view.
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
        cancelSearchView.setVisibility(View.VISIBLE);
    }

    public void startLoadFriends() {
        // Cancels an unfinished earlier load so two tasks cannot race to replace chatList.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
        loadTask = APP.threadPool.submit(this::loadFriendList);
    }

    private void loadFriendList() {
        // The check runs again after the database read, since the screen may have closed while the
        // read was running.
        if (isActivityDestroyed()) return;

        ArrayList<Chat> list = new ArrayList<>();
        ArrayList<FriendInfo> infoList = this.friendService.getFriends();
        long myCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());

        for (FriendInfo friend : infoList) {
            // The signed-in user's own id is skipped so they cannot pick themselves.
            if (friend.custId == myCustId) continue;
            Chat chat = new Chat();
            chat.ownerId = friend.custId;
            chat.fromCustId = 0L;
            chat.name = friend.custName;
            list.add(chat);
        }

        if (isActivityDestroyed()) return;
        // Assigned on the worker thread; views are only touched after the message reaches the
        // main-thread handler.
        chatList = list;

        Message message = refreshHandler.obtainMessage();
        message.what = 3;
        refreshHandler.sendMessage(message);
    }

    /**
     * Case-insensitive substring match on the display name; for example "an" matches "Anna" and
     * "JOAN".
     */
    private void filterFriends(String key) {
        if (!TextUtils.isEmpty(key)) {
            ArrayList<Chat> list = new ArrayList<>();
            int n = chatList.size();
            for (int i = 0; i < n; i++) {
                if (chatList.get(i).getDisplayName().toLowerCase().contains(key.toLowerCase())) {
                    list.add(chatList.get(i));
                }
            }
            // With no match, the adapter keeps its previous data; only the list is hidden and the
            // no-result text shown.
            if (list.size() <= 0) {
                recyclerView.setVisibility(View.GONE);
                noResultView.setVisibility(View.VISIBLE);
            } else {
                adapter.setData(friends, list, maxCount);
                recyclerView.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
            }
        } else {
            // An empty key, as after clearing or cancelling, restores the full loaded list.
            adapter.setData(friends, chatList, maxCount);
            recyclerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        }
    }
}
