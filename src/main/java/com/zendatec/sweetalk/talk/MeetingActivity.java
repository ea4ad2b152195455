/*
 * Shows the current user's upcoming saved meetings and leads to the screens for starting,
 * scheduling, joining, viewing, casting and history. loadMessages reads the meetings from ChatDao
 * on APP.threadPool, filters them, sorts them by start time, and hands the list to the main thread
 * as message 3 through ActivityHandler. The handler builds the adapter on the first delivery and
 * then sets the list. startLoading cancels any unfinished load before submitting a new one. The
 * loaded flag makes every resume after the first finished load reload the list.
 */
package com.zendatec.sweetalk.talk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiUrls;
import app.db.ChatDao;
import app.moments.MeetingAdapter;
import app.util.TextUtil;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.protocol.ChatMsg;

import androidx.core.graphics.Insets;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Future;

public class MeetingActivity extends SlideActivity {
    public ChatDao messageStore = new ChatDao();
    public ArrayList<ChatMsg> messages = new ArrayList<>();
    /**
     * Starts true, so the onResume that follows onCreate does not start a second load.
     * loadMessages sets it to false once a list is published.
     */
    public boolean loaded = true;

    public MeetingAdapter adapter;
    public long userId;
    /**
     * The pending or running load. Cancelling it interrupts the worker, so that load returns
     * before publishing.
     */
    public Future<?> loadTask = null;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there.
     */
    public final ActivityHandler handler = new ActivityHandler(this);
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> {
            return applyInsetsPadding(v, insets);
        });
        // The current user's id, which selects the meetings read from ChatDao.
        userId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
        initViews();
        startLoading();
    }

    public void initViews() {
        ((com.alvotor.ui.ASWTextView)findViewById(com.zendatec.sweetalk.R.id.middleTextView)).setText(R.string.conference_translation);
        recyclerView = findViewById(R.id.recyclerView);
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                MeetingActivity.this.finish();
            }
        });
    }

    /**
     * Called only from the handler on the first delivered list, so the adapter is built once,
     * lazily.
     */
    private void setupAdapter() {
        layoutManager = new ASWLinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MeetingAdapter(this, new MeetingAdapter.MeetingListener() {
            @Override
            public void onHistoryClick() {
                final Intent intent = new Intent(MeetingActivity.this, HistoryMeetingActivity.class);
                startActivity(intent);
            }

            @Override
            public void onStartClick() {
                // If a call is already running it is brought back. Otherwise a call opens with the
                // mic on and the camera off, and this screen stays in the back stack.
                if (APP.getInstance().isInCall()) {
                    APP.getInstance().backToCall();
                } else {
                    APP.inCallScreen = true;
                    APP.translationMode = 2;
                    final Intent intent = new Intent(MeetingActivity.this, GroupCallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("is_open_mic", true);
                    intent.putExtra("is_open_camera", false);
                    startActivity(intent);
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }

            @Override
            public void onCastClick() {
                final Intent intent = new Intent(MeetingActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUrls.getCastScreenUrl());
                startActivity(intent);
            }

            @Override
            public void onItemClick(ChatMsg msg) {
                final Intent intent = new Intent(MeetingActivity.this, ViewMeetingActivity.class);
                // The clicked meeting's chatId is passed as the meeting_id extra to
                // ViewMeetingActivity.
                intent.putExtra("meeting_id", msg.chatId);
                startActivity(intent);
            }

            @Override
            public void onScheduleClick() {
                Intent intent = new Intent(MeetingActivity.this, ScheduleMeetingActivity.class);
                startActivity(intent);
            }

            @Override
            public void onJoinClick() {
                Intent intent = new Intent(MeetingActivity.this, JoinMeetingActivity.class);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private static WindowInsetsCompat applyInsetsPadding(View v, WindowInsetsCompat insets) {
        Insets paddingInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(paddingInsets.left, paddingInsets.top, paddingInsets.right, paddingInsets.bottom);
        return insets;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null && !loadTask.isDone())
            loadTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded)
            startLoading();
    }

    private void loadMessages() {
        if (isActivityDestroyed())
            return;

        // The current time in epoch seconds, compared against each stored start_time.
        final long nowDate = new Date().getTime() / 1000;
        ArrayList<ChatMsg> existed = messageStore.getMeetings(userId);
        ArrayList<ChatMsg> meetings = new ArrayList<>();
        long minTime = 0;
        // Walks the stored list from its end. Entries with chatId 0 or start_time 0 are deleted
        // from storage, and entries starting before now are skipped. Each remaining entry is
        // inserted before the first placed entry with a later start time, which gives ascending
        // order. For example, start times 200, 100, 300 in visit order give [200], then [100,
        // 200], then [100, 200, 300]. An entry with an equal time goes after those already placed.
        for (int i = existed.size() - 1; i >= 0; i--) {
            ChatMsg msg = existed.get(i);
            long startTime = msg.contentJson.getLong("start_time");
            // invalid meeting
            if (msg.chatId == 0 || startTime == 0) {
                messageStore.deleteMeetingChat(msg);
                continue;
            }
            // meeting out time
            if (startTime < nowDate) {
                continue;
            }
            // insert sorted by start time
            if (startTime > minTime) {
                int size = meetings.size();
                boolean added = false;
                for (int j = 0; j < size; j++) {
                    long listTime = meetings.get(j).contentJson.getLong("start_time");
                    if (listTime > startTime) {
                        meetings.add(j, msg);
                        added = true;
                        break;
                    }
                }
                if (!added)
                    meetings.add(msg);
            } else {
                meetings.add(0, msg);
                minTime = startTime;
            }
        }
        // Checked again because the query and the sort may outlast the screen.
        if (isActivityDestroyed())
            return;

        // startLoading cancels under this same lock. An interrupted load returns here before
        // publishing, so only the newest load replaces messages.
        synchronized (this) {
            if (Thread.currentThread().isInterrupted())
                return;
            loaded = false;
            this.messages = meetings;
            final Message message = handler.obtainMessage();
            message.what = 3;
            handler.sendMessage(message);
        }
    }

    /**
     * Cancels an unfinished earlier load and submits a new loadMessages to APP.threadPool. The
     * results arrive later through the handler.
     */
    public void startLoading() {
        synchronized (this) {
            if (loadTask != null && !loadTask.isDone())
                loadTask.cancel(true);
        }
        final MeetingActivity activity = this;
        loadTask = APP.threadPool.submit(() -> {
            activity.loadMessages();
        });
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a closed activity in
     * memory. Once the activity has been collected, a message does nothing.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<MeetingActivity> activityRef;

        public ActivityHandler(MeetingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MeetingActivity activity = activityRef.get();

            if (activity != null) {
                if (msg.what == 3) {
                    if (activity.adapter == null) {
                        activity.setupAdapter();
                    }
                    if (activity.adapter != null) {
                        activity.adapter.setMessages(activity.messages);
                    }
                }
            }
        }
    }
}
