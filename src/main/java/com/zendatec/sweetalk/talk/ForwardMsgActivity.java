/*
 * Lets the user pick existing chats and forwards one parcelled chat message to each of them.
 * onCreate reads the message, a request code and a selection limit from the intent, builds the
 * views, then reloadChats runs loadChats on the app thread pool. loadChats stores the filtered
 * list in chatList and posts ACTION_LOAD_CHATS to the handler, which hands the list to the adapter
 * on the main thread. Search text narrows chatList into the adapter. The send button builds one
 * copy of the message per selected chat, with fresh ids and sender fields, and sends each copy.
 */
package com.zendatec.sweetalk.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.TextUtil;

import toast.ToastUtils;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;

import androidx.core.graphics.Insets;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Future;

import app.db.ChatDao;

import userprofile.ChatMessageTile;

import org.json.JSONException;

import org.greenrobot.eventbus.EventBus;

import app.chat.ChatMsgFormatter;

public class ForwardMsgActivity extends SlideActivity {
    /**
     * Read only from loadChats, which runs on a pool thread.
     */
    public ChatDao chatStore = new ChatDao();
    /**
     * Nothing in this class adds to this list; it is passed unchanged with every adapter.setData
     * call.
     */
    public ArrayList<UserEntity> userList = new ArrayList<>();
    /**
     * Full, unfiltered result of the last load. It is written on the worker thread and read on the
     * main thread by filterChats and the handler.
     */
    public ArrayList<Chat> chatList = new ArrayList<>();
    /**
     * Kept so that reloadChats and onDestroy can cancel a load that is still running.
     */
    public Future<?> loadTask = null;
    /**
     * Built during construction on the main thread, so messages sent from the worker thread are
     * handled on the main looper.
     */
    public final ActivityHandler handler = new ActivityHandler(this);

    // 消息结构类
    public ChatMsg chatMsg;

    // 调用方传入的标识, 为0时转发成功后提示
    public int requestCode;

    // 多选的限制人数
    public int selectMaxCount;

    public ForwardMsgAdapter adapter;

    public ASWTextView newChatTextView;
    public RecyclerView recyclerView;
    public ASWLinearLayoutManager layoutManager;

    public ASWEditText searchEditText;
    public ASWTextView noResultTextView;
    public ASWTextView cancelSearchTextView;
    public ASWImageView clearSearchImageView;

    public ASWButton sentButton;

    public ActivityResultLauncher<Intent> resultLauncher;

    public View navLayout;
    public View searchLayout;
    public View searchClickLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_msg);
        // Pads the root by the system bar insets so content stays clear of the status and
        // navigation bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, windowInsets) -> {
            Insets innerPadding = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(innerPadding.left, innerPadding.top, innerPadding.right, innerPadding.bottom);
            return windowInsets;
        });


        // Registered in onCreate because the result API requires registration before the activity
        // is started.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleResult);

        // The message arrives nested, as parcelable "data" inside a bundle extra also named
        // "data". If the bundle is absent, chatMsg stays null and sending builds no copies.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            chatMsg = bundle.getParcelable("data");
        }

        requestCode = getIntent().getIntExtra("code", 0);
        selectMaxCount = getIntent().getIntExtra("select_max_count", 0);

        initViews();

        // With a limit of 1 the button is hidden. onMaxCountReached still calls performClick on
        // it, which runs the click handler even while the button is gone.
        if (selectMaxCount == 1) {
            sentButton.setVisibility(View.GONE);
        }

        // Started after initViews so that the adapter exists by the time the load result is
        // posted.
        reloadChats();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a load still in progress. loadChats also checks
        // isActivityDestroyed for a load that has already passed that point.
        if (this.loadTask != null && !this.loadTask.isDone()) {
            this.loadTask.cancel(true);
        }
    }

    /**
     * Runs on a pool thread and loads the chats of the current customer id. The loop walks
     * backwards so a removal never shifts an index it has yet to visit. For example, with three
     * chats where indexes 2 and 1 match, removing 2 and then 1 leaves index 0 untouched. If the
     * store returns null, nothing is posted and the adapter keeps its previous data.
     */
    public final void loadChats() {
        if (this.isActivityDestroyed())
            return;
        ArrayList<Chat> chats = this.chatStore.getChatList(TextUtil.toLongOrZero(APP.getInstance().getCustId()));
        if (chats != null) {
            // 排除 ownerId 为 100003 和 100005 的会话
            for (int i=chats.size()-1;i>=0;--i) {
                if(chats.get(i).ownerId == 100003 || chats.get(i).ownerId==100005)
                {
                    chats.remove(i);
                }
            }

            // Checked again because the database read can outlast the activity.
            if (this.isActivityDestroyed())
                return;
            this.chatList = chats;
            Message msg = handler.obtainMessage();
            msg.what = ACTION_LOAD_CHATS;
            handler.sendMessage(msg);
        }
    }

    /**
     * Cancels a load that is still running before submitting a new one, so normally only the
     * newest load reaches chatList.
     */
    public void reloadChats() {
        if (this.loadTask != null && !this.loadTask.isDone()) {
            this.loadTask.cancel(true);
        }
        this.loadTask = APP.threadPool.submit(this::loadChats);
    }

    private void initViews() {
        ASWTextView middleTextView = findViewById(R.id.middleTextView);
        middleTextView.setText(R.string.select);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sentButton = findViewById(R.id.sentBtn);
        sentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapter == null) return;

                // With nothing selected, the button just closes the screen.
                if (adapter.selectedChats.size() == 0) {
                    finish();
                }else {
                    String myName = APP.getCurrentActivity.getUserName();
                    // One timestamp is shared by all copies, and the index added below keeps their
                    // msgNo values apart: at time T with three chats selected they get T, T+1 and
                    // T+2.
                    long currentTimeMillis = ScreenUtils.getCurrentTimeMillis();
                    for (Chat chat : adapter.selectedChats) {
                        ChatMsg tmpMsg = null;
                        // With no message to forward, the loop sends nothing, but the success
                        // toast below still shows when requestCode is 0.
                        if (chatMsg != null) {
                            tmpMsg = new ChatMsg();
                            // Each copy is numbered by the time plus its index, so copies made in
                            // the same millisecond stay apart in the send queue.
                            tmpMsg.msgNo = currentTimeMillis + adapter.selectedChats.indexOf(chat);
                            // 时间
                            tmpMsg.msgTime = ScreenUtils.getCurrentTimeSeconds();
                            // 名字
                            tmpMsg.fromCustName = myName;
                            // 自己ID
                            tmpMsg.fromCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
                            tmpMsg.sendStatus = 0;
                            // 消息类型
                            tmpMsg.type = chatMsg.type;
                            tmpMsg.downStatus = 1;
                            tmpMsg.readStatus = 1;
                            // 发给的人
                            tmpMsg.chatId = chat.fromCustId;
                            tmpMsg.chatName = chat.name;
                            // This fresh key is also written into the JSON as msg_id, so the
                            // record and its body carry the same id.
                            tmpMsg.msgIdText = ChatMsgFormatter.generateUniqueKey();
                            // The recipient comes from the chat's ownerId, while chatId above
                            // comes from fromCustId.
                            tmpMsg.toCustId = chat.ownerId;
                            // Only a placeholder; content is replaced at the end by the edited
                            // JSON.
                            tmpMsg.content = chatMsg.content;

                            // 类型为1时去掉原来的 from
                            try {
                                // each copy edits its own JSON, not the original's
                                tmpMsg.contentJson = new JsonBuilder(chatMsg.contentJson.toString());
                            } catch (JSONException e) {
                                // A body that fails to parse skips only this chat, and the
                                // remaining selected chats are still sent.
                                continue;
                            }
                            if (tmpMsg.type == 1 && tmpMsg.contentJson.has("from")) {
                                tmpMsg.contentJson.remove("from");
                            }

                            // Stamps the forwarder's name and the new message id into the copied
                            // body.
                            try {
                                tmpMsg.contentJson.put("from_cust_name", myName);
                                tmpMsg.contentJson.put("msg_id", tmpMsg.msgIdText);
                            } catch (JSONException e) {
                                continue;
                            }
                            // Serialises the edited JSON so that content matches contentJson.
                            tmpMsg.content = tmpMsg.contentJson.toString();
                            // The copy starts with empty extras, while the original's extras
                            // travel as a string in secondContent.
                            tmpMsg.extrasJson = new JsonBuilder();
                            tmpMsg.secondContent = chatMsg.extrasJson.toString();
                            APP.getInstance().sendChatMsg(tmpMsg);
                            // An event is posted only when the target chat matches the original
                            // message. If the chat has fromCustId > 0, that id must equal the
                            // original's toCustId. If fromCustId is 0, ownerId must equal either
                            // the original's sender or its receiver. For an original sent from 7
                            // to 9, chats with fromCustId 9, or with fromCustId 0 and ownerId 9,
                            // match, but a chat with fromCustId 5 does not.
                            if ((chat.fromCustId > 0 && chat.fromCustId == chatMsg.toCustId) || (chat.fromCustId == 0 && (chat.ownerId == chatMsg.fromCustId || chat.ownerId == chatMsg.toCustId))) {
                                EventBus.getDefault().post(new ChatMessageTile(tmpMsg));
                            }
                        }
                    }

                    // With code 0, the button is disabled against a second send, a toast is shown,
                    // and the screen closes 1500 ms later. Any other code closes it at once.
                    if (requestCode == 0) {
                        sentButton.setEnabled(false);
                        ToastUtils.show(ForwardMsgActivity.this, R.string.forward_success);
                        // Created on the main thread, so finish runs on the main looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1500);
                    }else {
                        finish();
                    }
                }
            }
        });

        newChatTextView = findViewById(R.id.newChatTV);
        noResultTextView = findViewById(R.id.noResultTV);

        searchClickLayout = findViewById(R.id.searchClickLL);
        searchEditText = findViewById(R.id.searchEditText);
        navLayout = findViewById(R.id.navLL);
        searchLayout = findViewById(R.id.searchLL);
        clearSearchImageView = findViewById(R.id.clearSearchIV);
        cancelSearchTextView = findViewById(R.id.cancelSearchTV);

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Returning false lets the list still scroll and handle item clicks after the keyboard is
        // hidden.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        adapter = new ForwardMsgAdapter(this);
        adapter.listener = new ForwardMsgAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                if (sentButton != null) {
                    // The label shows the count once anything is selected, for example the sent
                    // text followed by "(3)" for three chats.
                    int count = adapter.selectedChats.size();
                    if (count == 0) {
                        sentButton.setText(R.string.sent);
                    }else {
                        sentButton.setText(getString(R.string.sent) + "(" + count + ")");
                    }
                }
            }

            @Override
            public void onMaxCountReached() {
                sentButton.performClick();
            }
        };

        recyclerView.setAdapter(adapter);

        newChatTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same extras go under the same keys, so the new-chat screen gets the same
                // input this screen got.
                Intent intent = new Intent(ForwardMsgActivity.this, ForwardNewChatMsgActivity.class);
                if (chatMsg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", chatMsg);
                    intent.putExtra("data", bundle);
                }
                intent.putExtra("select_max_count", selectMaxCount);
                intent.putExtra("code", requestCode);
                resultLauncher.launch(intent);
            }
        });

        // Swaps the navigation bar and search entry for the search field.
        searchClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchClickLayout.setVisibility(View.GONE);
                navLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);

                showSearchKeyboard();
            }
        });

        cancelSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Clearing the text fires afterTextChanged, which calls filterChats with an empty
                // keyword and restores the full list.
                searchEditText.setText("");
                cancelSearchTextView.setVisibility(View.GONE);
                navLayout.setVisibility(View.VISIBLE);
                searchClickLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filters again after every edit, including programmatic clears.
                filterChats(editable.toString());
                if (searchEditText.getText().toString().length() > 0) {
                    clearSearchImageView.setVisibility(View.VISIBLE);
                } else {
                    clearSearchImageView.setVisibility(View.GONE);
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showSearchKeyboard();
            }
        });

        clearSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field triggers the watcher, which restores the full list and hides
                // this icon.
                searchEditText.setText("");
            }
        });
    }

    /**
     * Only RESULT_OK from the new-chat screen closes this screen as well; any other result leaves
     * it open.
     */
    private void handleResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        finish();
    }

    /**
     * Matches the keyword against each chat's display name as a case-insensitive substring, so
     * "An" matches both "Anna" and "Dan". An empty keyword restores chatList. When nothing
     * matches, the list is hidden and the no-result text is shown, and the adapter keeps its
     * previous data.
     */
    public final void filterChats(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            ArrayList<Chat> results = new ArrayList<>();
            for (int i = 0, length = chatList.size(); i < length; i++) {
                if (chatList.get(i).getDisplayName().toLowerCase().contains(keyword.toLowerCase())) {
                    results.add(chatList.get(i));
                }
            }
            if (results.size() > 0) {
                adapter.setData(userList, results, selectMaxCount);
            } else {
                recyclerView.setVisibility(View.GONE);
                noResultTextView.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            adapter.setData(userList, chatList, selectMaxCount);
        }
        recyclerView.setVisibility(View.VISIBLE);
        noResultTextView.setVisibility(View.GONE);
    }

    private void showSearchKeyboard() {
        searchEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(searchEditText, 0);
        cancelSearchTextView.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        searchEditText.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is asked to hide only while the input method manager reports itself
        // active.
        if (inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Only message code the handler acts on; any other code is ignored.
     */
    private static final int ACTION_LOAD_CHATS = 3;

    /**
     * Static with a weak reference, so queued messages do not keep a closed activity alive. A
     * message that arrives after the activity is collected is dropped.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<ForwardMsgActivity> activityRef;

        public ActivityHandler(ForwardMsgActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ForwardMsgActivity activity = this.activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case ACTION_LOAD_CHATS: {
                    if (activity.adapter != null) {
                        // Hands over the full chatList, whatever the search field currently holds.
                        activity.adapter.setData(activity.userList, activity.chatList, activity.selectMaxCount);
                    }
                    break;
                }
            }
        }
    }
}
