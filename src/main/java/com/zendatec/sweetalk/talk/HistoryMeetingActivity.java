/*
 * Shows the signed-in user's past meetings in a list that can be searched and multi-selected for
 * deletion. Every reload bumps reloadIndex and runs loadMeeting on APP.threadPool, which reads
 * meetings through ChatDao, removes broken entries from the store, drops meetings that have not
 * started and sorts the rest newest first. A load still matching the latest index publishes
 * allChatMsgs and posts message 3 to the handler. On the main thread the handler creates the
 * adapter once and calls filterMessages with the current search text to fill the list.
 */
package com.zendatec.sweetalk.talk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.ChatDao;
import app.popup.DialogBuilder;
import app.util.TextUtil;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.protocol.ChatMsg;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Future;

public class HistoryMeetingActivity extends SlideActivity {
    public MeetingAdapter adapter;
    public RecyclerView recyclerView;
    public ASWTextView manageTextView, selectAllTextView, deleteTextView;
    public LinearLayout selectLayout;
    /**
     * The same DAO is called from the worker thread in loadMeeting and from the main thread when
     * deleting.
     */
    public ChatDao chatManager = new ChatDao();
    public long userId;
    /**
     * The worker thread replaces this with a new list rather than editing it; filterMessages reads
     * it on the main thread.
     */
    public ArrayList<ChatMsg> allChatMsgs = new  ArrayList<>();
    /**
     * Starts true so the onResume right after onCreate does not start a second load. loadMeeting
     * sets it false once it publishes, so each later resume reloads.
     */
    public boolean reloadFlag = true;
    public Future<?> reloadTask = null;
    /**
     * Generation counter: each reload passes its new value to loadMeeting, and a load whose value
     * is no longer current throws its result away.
     */
    public int reloadIndex = 0;
    public LinearLayoutManager layoutManager;
    public ASWEditText searchEditText;
    public ASWImageView clearSearchImageView;
    public ASWTextView cancelSearchTextView;
    public View searchClickLayout, navLayout, searchLayout;
    /**
     * Reused buffer that is cleared and refilled on every non-empty search.
     */
    public ArrayList<ChatMsg> searchChatMsgs = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_meeting);
        // Pads the root view by the system bar insets so content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            return insets;
        });

        userId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        initViews();
        reloadMeeting(++reloadIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a pending or running load; loadMeeting also checks
        // isActivityDestroyed before and after its query.
        if(reloadTask != null && !reloadTask.isDone())
            reloadTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!reloadFlag)
            reloadMeeting(++reloadIndex);
    }

    private View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //如果之前是全选，则清空
            adapter.selectedMeetings.clear();
            // refreshSelectionState marks this view selected only when every listed meeting is
            // selected. A click then clears everything, otherwise it selects every meeting in the
            // adapter's current, possibly filtered, list.
            if(!selectAllTextView.isSelected())
                adapter.selectedMeetings.addAll(adapter.meetings);
            refreshSelectionState();
            adapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener deletClicklistener = view ->
            DialogBuilder.getInstance().show(HistoryMeetingActivity.this, null, getString(R.string.delete_confirm), getString(R.string.cancel), 0, getString(R.string.incinerate), ContextCompat.getColor(HistoryMeetingActivity.this, R.color.RedColor), v -> {
                // Deletion runs only when the dialog callback gets 1. The rows are removed from
                // the store and the list is rebuilt by a reload, not edited in place.
                if(v == 1) {
                    int count = adapter.selectedMeetings.size();
                    for (int i = 0; i < count; i++) {
                        chatManager.deleteMeetingChat(adapter.selectedMeetings.get(i));
                    }
                    adapter.selectedMeetings.clear();
                    refreshSelectionState();

                    reloadMeeting(++reloadIndex);
                }
            });

    public void refreshSelectionState() {
        // With 0 selected the button is disabled and shows the plain label; with 3 selected it
        // shows the label followed by "(3)".
        if(adapter.selectedMeetings.size() == 0) {
            deleteTextView.setEnabled(false);
            deleteTextView.setText(R.string.incinerate);
        } else {
            deleteTextView.setEnabled(true);
            deleteTextView.setText(getString(R.string.incinerate) + "(" + adapter.selectedMeetings.size() + ")");
        }

        // The size > 0 check keeps select-all from looking checked when the list and the selection
        // are both empty.
        if(adapter.selectedMeetings.size() > 0 && adapter.selectedMeetings.size() == adapter.meetings.size())
            selectAllTextView.setSelected(true);
        else
            selectAllTextView.setSelected(false);
    }

    private View.OnClickListener manageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter only exists after the first load result reaches the handler.
            if (adapter == null)
                return;

            if (adapter.selectMode) {
                adapter.selectMode = false;
                manageTextView.setText(R.string.manage);
                selectLayout.setVisibility(View.GONE);
            } else {
                adapter.selectMode = true;
                manageTextView.setText(R.string.cancel);
                // Entering select mode always starts from an empty selection; leaving it only
                // switches the mode off.
                adapter.clearSelection();
                selectLayout.setVisibility(View.VISIBLE);
                refreshSelectionState();
            }
            adapter.notifyDataSetChanged();
        }
    };

    public void initViews() {
        searchClickLayout = findViewById(R.id.searchClickLL);
        searchEditText = findViewById(R.id.searchEditText);
        navLayout = findViewById(R.id.navLL);
        searchLayout = findViewById(R.id.searchLL);
        clearSearchImageView = findViewById(R.id.clearSearchIV);
        cancelSearchTextView = findViewById(R.id.cancelSearchTV);
        selectLayout = findViewById(R.id.selectLL);
        selectAllTextView = findViewById(R.id.selectAllTV);
        selectAllTextView.setOnClickListener(selectAllClickListener);
        deleteTextView = findViewById(R.id.deleteTV);
        deleteTextView.setOnClickListener(deletClicklistener);

        manageTextView = findViewById(R.id.rightTextView);
        manageTextView.setText(R.string.manage);
        manageTextView.setOnClickListener(manageClickListener);

        // Search mode swaps the navigation bar for the search bar and opens the keyboard.
        searchClickLayout.setOnClickListener(view -> {
            searchClickLayout.setVisibility(View.GONE);
            navLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            showSearchInput();
        });

        cancelSearchTextView.setOnClickListener(view -> {
            hideSoftInput();
            // Clearing the text fires afterTextChanged, which calls filterMessages with an empty
            // query and so restores the full list.
            searchEditText.setText("");
            cancelSearchTextView.setVisibility(View.GONE);
            navLayout.setVisibility(View.VISIBLE);
            searchClickLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the programmatic setText("") calls from cancel and
                // clear.
                filterMessages(s.toString());

                if(searchEditText.getText().toString().length() > 0) {
                    clearSearchImageView.setVisibility(View.VISIBLE);
                } else {
                    clearSearchImageView.setVisibility(View.GONE);
                }
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Tapping back into the field after focus was lost brings the keyboard and the
                // cancel button back.
                if (hasFocus)
                    showSearchInput();
            }
        });

        clearSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        ASWTextView titleTextView = findViewById(R.id.middleTextView);
        titleTextView.setText(R.string.historical_conference);

        recyclerView = findViewById(R.id.recyclerView);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showSearchInput() {
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
        cancelSearchTextView.setVisibility(View.VISIBLE);
    }

    private void hideSoftInput() {
        searchEditText.clearFocus();
        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    public final void loadMeeting(int index) {
        // Runs on a worker thread and gives up at once if the activity is already gone.
        if(isActivityDestroyed())
            return;

        // Current time in seconds since the epoch; start_time is compared against it, so it is
        // read as seconds too.
        long nowTime = new Date().getTime() / 1000;
        long lastStartTime = 0;
        ChatMsg meetMsg;
        long startTime;
        ArrayList<ChatMsg> meetMsgs= chatManager.getMeetings(userId);
        ArrayList<ChatMsg> pendingMsgs = new ArrayList();
        int insertIndex;
        // lastStartTime holds the largest start time added so far, so a meeting at least that new
        // can go straight to the front.
        for(int i = meetMsgs.size() - 1; i >= 0; i--) {
            meetMsg = meetMsgs.get(i);
            // start_time is only read when chatId is non-zero. Entries with either value zero are
            // deleted from the store, not just skipped.
            if(meetMsg.chatId == 0 || (startTime = meetMsg.contentJson.getLong("start_time")) == 0) {
                //处理会议ID为0或开始时间为0的数据
                chatManager.deleteMeetingChat(meetMsg);
                continue;
            }

            // Meetings that have not started yet are left out of the list but stay in the store.
            if(startTime >= nowTime)
                continue;

            if(startTime >= lastStartTime) {
                //时间越新的排在最前面
                pendingMsgs.add(0,meetMsg);
                lastStartTime = startTime;
            } else {
                // Otherwise the code scans for the first entry with a smaller start time. Example
                // with start times 100, 300, 200: [100], then [300,100], then 200 goes before 100
                // to give [300,200,100]. Equal times land after existing equal entries.
                insertIndex = 0;
                for (int size = pendingMsgs.size(); insertIndex < size; insertIndex++) {
                    if(pendingMsgs.get(insertIndex).contentJson.getLong("start_time") < startTime) {
                        pendingMsgs.add(insertIndex, meetMsg);
                        break;
                    }
                }
                // Reaching this with insertIndex equal to the size means nothing was older, so the
                // meeting is appended. After an insert the size has grown past insertIndex, so
                // there is no double add.
                if(insertIndex == pendingMsgs.size())
                    pendingMsgs.add(meetMsg);
            }
        }
        // A newer reload has started since this one, so its result is dropped; the interrupt from
        // cancel alone does not stop the query.
        if(index != reloadIndex)
            return;

        if(isActivityDestroyed())
            return;
        reloadFlag = false;
        allChatMsgs = pendingMsgs;
        // UI work has to run on the main thread, so the result is signalled through the handler
        // with what = 3.
        Message message = handler.obtainMessage();
        message.what = 3;
        handler.sendMessage(message);
    }

    public void reloadMeeting(int index) {
        // Cancels any earlier load before submitting the new one; the index check in loadMeeting
        // still guards a load that keeps running.
        if(reloadTask != null && !reloadTask.isDone())
            reloadTask.cancel(true);

        reloadTask = APP.threadPool.submit(() -> loadMeeting(index));
    }

    private void filterMessages(CharSequence s) {
        if (adapter == null)
            return;

        // An empty query shows the full list without copying it.
        if(s == null || s.length() <= 0) {
            if(allChatMsgs == null)
                return;

            adapter.setMeetings(allChatMsgs);
        } else {
            searchChatMsgs.clear();

            if (allChatMsgs == null)
                return;

            // Name and creator match ignoring case; the id matches as a decimal substring, so "12"
            // finds chatId 51234.
            String strLower = s.toString().toLowerCase();
            for (int i = 0, size = allChatMsgs.size(); i < size; i++) {
                ChatMsg msg = allChatMsgs.get(i);
                String title = msg.contentJson.getString("name");
                if (!TextUtils.isEmpty(title)) {
                    if (title.toLowerCase().contains(strLower)) {
                        searchChatMsgs.add(msg);
                        // Each continue makes sure a meeting is added at most once even if several
                        // fields match.
                        continue;
                    }
                }

                String creator = msg.fromCustName;
                if (!TextUtils.isEmpty(creator)) {
                    if (creator.toLowerCase().contains(strLower)) {
                        searchChatMsgs.add(msg);
                        continue;
                    }
                }

                String chatId = "" + msg.chatId;
                if (chatId.contains(strLower)) {
                    searchChatMsgs.add(msg);
                    continue;
                }
            }
            // The adapter gets the shared buffer itself, which the next search clears and refills.
            adapter.setMeetings(searchChatMsgs);
        }
    }

    /**
     * Built while the activity is being constructed, so the no-argument Handler constructor ties
     * it to that thread's Looper.
     */
    public final HisMeetingHandler handler = new HisMeetingHandler(this);

    public static class HisMeetingHandler extends Handler {
        //指定要持有的对象的类型
        public final WeakReference<HistoryMeetingActivity> activityRef;
        //在构造方法中将Activity的实例放入弱引用中
        public HisMeetingHandler(HistoryMeetingActivity rf) {
            activityRef = new WeakReference<>(rf);
        }


        @Override
        public void handleMessage(Message msg) {
            final HistoryMeetingActivity activity = activityRef.get();

            // The activity may already have been collected when a late message arrives.
            if (activity == null)
                return;

            switch (msg.what) {
                case 3:
                    // The first result creates the layout manager and adapter; later reloads reuse
                    // them. They then reapply the current search text so an active filter survives
                    // a reload.
                    activity.searchClickLayout.setVisibility(View.VISIBLE);
                    if (activity.adapter == null) {
                        activity.layoutManager = new ASWLinearLayoutManager(activity);
                        activity.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        activity.recyclerView.setLayoutManager(activity.layoutManager);
                        activity.adapter = new MeetingAdapter(activity, new MeetingAdapter.MeetingListener() {
                            @Override
                            public void onSelectionChanged() {
                                // Keeps the delete label and the select-all state in step with
                                // selections made inside the adapter.
                                activity.refreshSelectionState();
                            }
                        });
                        activity.recyclerView.setAdapter(activity.adapter);
                    }
                    if (activity.adapter != null) {
                        activity.filterMessages(activity.searchEditText.getText());
                    }
                    break;
            }
        }
    }
}
