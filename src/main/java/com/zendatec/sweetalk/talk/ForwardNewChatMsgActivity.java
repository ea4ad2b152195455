/*
 * Lets the user pick friends from a list and forwards one chat message to each of them. onCreate
 * reads the message, a result mode and a selection cap from the intent, builds the views, then
 * starts a background load of friends from the local database. The loaded list is stored in
 * chatList and handed to the adapter on the main thread through ChatHandler. The search box
 * filters that same list by display name. The send button makes one copy of the message for each
 * selected chat, sends it through APP, and may also post it on the EventBus.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.TextUtil;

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
import com.zendatec.sweetalk.protocol.FriendInfo;

import app.chat.ChatMsgFormatter;
import app.db.ChatDao;
import toast.ToastUtils;
import androidx.core.graphics.Insets;
import userprofile.ChatMessageTile;
import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONException;

public class ForwardNewChatMsgActivity extends SlideActivity {

    /**
     * Passed to the adapter together with the chats on every setData call.
     */
    public ArrayList<UserEntity> userList = new ArrayList<>();
    /**
     * Read from the intent extra "select_max_count", which defaults to 0. It is given to the
     * adapter as its selection cap, and a value of 1 hides the send button.
     */
    public int selectMaxCount;

    public ChatDao chatDao = new ChatDao();
    public ArrayList<Chat> chatList = new ArrayList<>();//好友列表
    /**
     * Read from the intent extra "code", which defaults to 0. A value of 0 makes sending show a
     * toast and close after a delay; any other value closes at once.
     */
    public int code;

    public ChatMsg msg;

    public RecyclerView recyclerView;//好友列表
    public ForwardMsgAdapter adapter;
    public ASWLinearLayoutManager layoutManager;

    public ASWEditText searchEditText;//查找联系人

    public ASWTextView cancelSearchTv;//取消搜索
    public View searchLL, navLL;
    public View searchClickLL;//搜索点击区域
    public ASWImageView clearSearchIV;//输入框清空
    public ASWTextView noResultTv;//无搜索结果
    public ASWButton sentBtn;

    /**
     * Holds the pending database load so that a newer load or onDestroy can cancel it.
     */
    public Future<?> loadTask;//加载任务

    /**
     * Created along with the activity, so its no-argument Handler constructor binds it to the main
     * thread's looper; adapter updates posted from the pool therefore run on the UI thread.
     */
    public final ChatHandler handler = new ChatHandler(this);

    private void hideKeyboard() {
        // Focus is cleared first, so the focus listener cannot call showSearchInputField and bring
        // the keyboard back.
        searchEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    private void initViews() {
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.select);
        findViewById(R.id.backImageView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sentBtn = (ASWButton) findViewById(R.id.sentBtn);
        sentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is created in initViews, so this only guards a click that arrives
                // before it exists.
                if (adapter == null) {
                    return;
                }
                // With nothing selected, the screen closes without setting a result.
                if (adapter.selectedChats.size() == 0) {
                    finish();
                    return;
                }
                String name = APP.getCurrentActivity.getUserName();
                // If msg is null, nothing is sent, but the result handling below still runs.
                for (Chat ceu : adapter.selectedChats) {
                    if (null != msg) {//把msg转发到选中的人和群
                        ChatMsg msgS = new ChatMsg();
                        msgS.msgTime = ScreenUtils.getCurrentTimeSeconds();
                        msgS.fromCustName = name;
                        msgS.fromCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
                        msgS.sendStatus = 0;
                        msgS.type = msg.type;
                        msgS.content = msg.content;
                        msgS.downStatus = 1;
                        msgS.readStatus = 1;
                        // Rows built in loadFriendChats have fromCustId 0, so for a friend the
                        // copy's chatId is 0 and the recipient is carried in toCustId.
                        msgS.chatId = ceu.fromCustId;
                        msgS.chatName = ceu.name;
                        // Each recipient gets a fresh key; it is also written into the JSON as
                        // msg_id below.
                        msgS.msgIdText = ChatMsgFormatter.generateUniqueKey();
                        msgS.toCustId = ceu.ownerId;
                        // Each copy gets its own JSON, so the changes below stay with this recipient.
                        try {
                            msgS.contentJson = new JsonBuilder(msg.contentJson.toString());
                        } catch (JSONException e) {
                            // A JSON error skips only this recipient, and the loop goes on with
                            // the rest.
                            continue;
                        }

                        // 处理 type=1 的特殊逻辑
                        if (msgS.type == 1) {
                            if (msgS.contentJson.hasKey("from")) {
                                msgS.contentJson.removeKey("from");
                            }
                        }

                        try {
                            msgS.contentJson.putValue("from_cust_name", name);
                            msgS.contentJson.putValue("msg_id", msgS.msgIdText);
                        } catch (JSONException e) {
                            continue;
                        }
                        // Content is serialized from the copy's JSON after the changes above, so
                        // it includes from_cust_name and the copy's own msg_id.
                        msgS.content = msgS.contentJson.toString();
                        // The copy gets an empty extras object, while the source's extras travel
                        // as text in secondContent.
                        msgS.extrasJson = new JsonBuilder();
                        msgS.secondContent = msg.extrasJson.toString();

                        APP.getInstance().sendChatMsg(msgS);

                        // The copy is also posted as an event only when the target is the conversation
                        // the source message came from. Friend rows built in loadFriendChats
                        // always have fromCustId 0, so they match on ownerId against either party
                        // of the source; entries with fromCustId above 0 match on chatId instead.
                        if (ceu.fromCustId > 0 && ceu.fromCustId == msg.chatId
                                || (ceu.fromCustId == 0 && (ceu.ownerId == msg.fromCustId || ceu.ownerId == msg.toCustId))) {
                            EventBus.getDefault().post(new ChatMessageTile(msgS));
                        }
                    }
                }
                // In the default mode the button is disabled at once so a second tap cannot send
                // again during the 1500 ms before the screen closes.
                if (code == 0) {
                    sentBtn.setEnabled(false);
                    ToastUtils.show(ForwardNewChatMsgActivity.this, R.string.forward_success);
                    // The delay lets the toast be seen before finish; RESULT_OK is set only when
                    // the runnable runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, 1500);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        noResultTv = (ASWTextView) findViewById(R.id.noResultTV);//无搜索结果

        //查找相关
        searchClickLL = findViewById(R.id.searchClickLL);
        searchEditText = (ASWEditText) findViewById(R.id.searchEditText);
        navLL = findViewById(R.id.navLL);
        searchLL = findViewById(R.id.searchLL);
        clearSearchIV = (ASWImageView) findViewById(R.id.clearSearchIV);
        cancelSearchTv = (ASWTextView) findViewById(R.id.cancelSearchTV);

        //联系人列表
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ForwardMsgAdapter(this);
        // The adapter reports changes through this listener; it owns selectedChats.
        adapter.listener = new ForwardMsgAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                if (sentBtn != null) {
                    int selectCount = adapter.selectedChats.size();
                    if (selectCount == 0) {
                        sentBtn.setText(R.string.sent);
                    } else {
                        // For example, three selected chats give the label "Send(3)" when
                        // R.string.sent is "Send".
                        sentBtn.setText(getString(R.string.sent) + "(" + selectCount + ")");
                    }
                }
            }

            @Override
            public void onMaxCountReached() {
                // When the adapter reports the cap, the send handler runs as if tapped. With
                // selectMaxCount 1 the button is hidden in onCreate, so sending then relies on
                // this callback, and performClick works on a hidden view.
                sentBtn.performClick();
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false lets the RecyclerView still scroll and handle taps after the
                // keyboard is hidden.
                return false;
            }
        });

        searchClickLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchClickLL.setVisibility(View.GONE);
                navLL.setVisibility(View.GONE);
                searchLL.setVisibility(View.VISIBLE);
                showSearchInputField();
            }
        });

        cancelSearchTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Clearing the text fires afterTextChanged, which calls filterChats with an empty
                // string and restores the full list.
                searchEditText.setText("");
                cancelSearchTv.setVisibility(View.GONE);
                navLL.setVisibility(View.VISIBLE);
                searchClickLL.setVisibility(View.VISIBLE);
                searchLL.setVisibility(View.GONE);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs on every edit, including the clear made by the cancel and clear
                // buttons.
                filterChats(s.toString());
                if (searchEditText.getText().toString().length() > 0) {
                    clearSearchIV.setVisibility(View.VISIBLE);
                } else {
                    clearSearchIV.setVisibility(View.GONE);
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearchInputField();
                }
            }
        });

        clearSearchIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
    }

    /*将系统栏的内边距应用到视图*/
    private static WindowInsetsCompat applyWindowInsets(@NonNull View v,
                                          @NonNull WindowInsetsCompat insets) {
        // All system bar insets, not just the status bar, are turned into padding on mainView.
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(
                statusBars.left,
                statusBars.top,
                statusBars.right,
                statusBars.bottom
        );
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    /**
     * 根据搜索过滤联系人
     */
    private void filterChats(String keyword) {
        // An empty keyword restores the full chatList. Otherwise the match is a case-insensitive
        // substring test: for example, "an" matches "Anna" and "Dan".
        if (!TextUtils.isEmpty(keyword)) {
            ArrayList<Chat> filteredContacts = new ArrayList<>();
            int size = chatList.size();
            for (int i = 0; i < size; i++) {
                if (chatList.get(i).getDisplayName().toLowerCase().contains(keyword.toLowerCase())) {
                    filteredContacts.add(chatList.get(i));
                }
            }
            // With no matches, the list is hidden and the adapter keeps its previous data, so a
            // later keyword that matches something calls setData again.
            if (filteredContacts.size() <= 0) {
                recyclerView.setVisibility(View.GONE);
                noResultTv.setVisibility(View.VISIBLE);
                return;
            }
            adapter.setData(userList, filteredContacts, selectMaxCount);
        } else {
            adapter.setData(userList, chatList, selectMaxCount);
        }
        // Reached after both the full list and a non-empty filter, and undoes the no-result state.
        recyclerView.setVisibility(View.VISIBLE);
        noResultTv.setVisibility(View.GONE);
    }

    /**
     * 显示搜索输入框
     */
    private void showSearchInputField() {
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first, because showSoftInput works on the view that has focus.
        imm.showSoftInput(searchEditText, 0);
        cancelSearchTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_new_chat_msg);
        View mainView = findViewById(R.id.mainView);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> applyWindowInsets(v, insets));
        // The message comes as a Parcelable under the key "data" inside a Bundle extra that is
        // also named "data". If the Bundle is missing, msg stays null.
        Bundle bd = getIntent().getBundleExtra("data");
        if (null != bd) {
            ChatMsg msg = bd.getParcelable("data");
            this.msg = msg;
        }
        code = getIntent().getIntExtra("code", 0);
        selectMaxCount = getIntent().getIntExtra("select_max_count", 0);
        // Views, and with them the adapter, must exist before loading starts, since the handler
        // writes the loaded list into the adapter.
        initViews();
        if (selectMaxCount == 1) {
            sentBtn.setVisibility(View.GONE);
        }
        startLoadingChats();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts a load still running on the pool, so it does not go on after the
        // screen is gone.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
    }

    /**
     * import DB data
     */
    public final void loadFriendChats() {
        // This runs on APP.threadPool, so the destroyed check is made both before and after the
        // database read, which may be slow.
        if (isActivityDestroyed()) {
            return;
        }
        ArrayList<Chat> data = new ArrayList<>();
        Chat tmp;
        for (FriendInfo fi : chatDao.getFriends()) {
            // Friends with these two ids are left out of the list.
            if (fi.custId == 100003) {
                continue;
            }
            if (fi.custId == 100005) {
                continue;
            }

            tmp = new Chat();
            tmp.ownerId = fi.custId;
            // A fromCustId of 0 marks the row as a friend for the send handler's matching and sets
            // the copy's chatId to 0.
            tmp.fromCustId = 0;
            tmp.name = fi.custName;
            tmp.lastContent = fi.info;
            tmp.extraJson = fi.infoJson;
            data.add(tmp);
        }

        if (isActivityDestroyed()) {
            return;
        }
        // The list is swapped in as a whole on the pool thread; the adapter only sees it when the
        // handler message runs on the main thread.
        chatList = data;
        Message msg = handler.obtainMessage();
        msg.what = ChatHandler.MSG_UPDATE_ADAPTER;
        handler.sendMessage(msg);

    }

    /**
     * start load chat queued.
     */
    public void startLoadingChats() {
        // A load still running is cancelled, so only the newest load reaches the adapter.
        if (loadTask != null && !loadTask.isDone()) {
            loadTask.cancel(true);
        }
        loadTask = APP.threadPool.submit(() -> {
            loadFriendChats();
        });
    }

    /**
     * Hands loaded data to the adapter on the main thread. It holds the activity only weakly, so
     * messages still in the queue do not keep a closed activity alive.
     */
    public static class ChatHandler extends Handler {

        static final private int MSG_UPDATE_ADAPTER = 3;

        public final WeakReference<ForwardNewChatMsgActivity> activityRef;

        public ChatHandler(ForwardNewChatMsgActivity act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            ForwardNewChatMsgActivity act = activityRef.get();
            if (null == act) {//已经被释放
                return;
            }

            // Only MSG_UPDATE_ADAPTER is handled; any other what value is ignored.
            switch (msg.what) {
                case MSG_UPDATE_ADAPTER:
                    // If the adapter does not exist yet, the update is dropped rather than
                    // failing.
                    if (act.adapter != null) {
                        act.adapter.setData(act.userList, act.chatList, act.selectMaxCount);
                    }
                    break;
            }
        }
    }

}
