/*
 * Shows a moment's replies in a bottom panel that slides up over the screen, loads them page by
 * page, and closes when swiped down, tapped outside or dismissed with back. The panel is sized and
 * animated only after the first layout pass, which then builds the adapter and starts the first
 * page request. Scrolling to the end requests the page held in pageIndex, and the field only
 * advances when a page returns replies. EventBus reply events update, add or remove rows while the
 * activity is alive. A per-reply menu offers report, block and delete, the last two behind a
 * confirmation dialog.
 */
package com.zendatec.sweetalk.moments;

import a6.ReplyAdapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.TouchVerticallyLinearLayout;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.help.InfoReportActivity;

import a6.MomentsReplyResponse;

import app.callback.RequestCallback;

import app.download.TextRequestBuilder;
import app.download.ApiResponse;
import app.download.RequestManager;

import toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import t5.ReplyEvent;

import app.popup.DialogBuilder;
import app.popup.AnchoredPopupMenu;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 评论弹出列表
 */

public class MomentReplyPopActivity extends BaseActivity {
    /**
     * Read from the "is_light_bar" extra, defaulting to true, and passed on unchanged to
     * PopReplyActivity.
     */
    private boolean isLightBar;
    private ReplyAdapter replyAdapter;
    private MomentsEntity momentsEntity;
    /**
     * Code that arriving reply events are matched against to insert at the top of the list; 0 when
     * the intent carries no "event_code" extra.
     */
    private int eventCode;
    private ArrayList<MomentsReplyEntity> replies = new ArrayList<>();
    /**
     * Next page to request, starting at 1; it only grows after a successful, non-empty page, so a
     * failed or erroring request is retried with the same number.
     */
    private int pageIndex = 1;
    private ASWTextView writeReplyView, commentTextView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ASWImageView closeIconView;
    private View contentLayout;
    private TouchVerticallyLinearLayout popReplyLayout;
    /**
     * -1 marks "no drag in progress"; the touch listener sets it on down (or on the first move if
     * the down was missed) and resets it on up.
     */
    private float touchStartY = -1;
    /**
     * Holder chosen for deletion, read back when the confirmation dialog is answered.
     */
    private ReplyAdapter.ReplyHolder selectedReplyHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // 被系统回收后
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For a dark bar the light-status-bar flag is cleared (Android M and up) and the
            // status bar is painted black (Lollipop and up).
            isLightBar = getIntent().getBooleanExtra("is_light_bar", true);
            if (!isLightBar) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            getWindow().getDecorView().getSystemUiVisibility()
                                    & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                getWindow().setStatusBarColor(getResources().getColor(R.color.BlackColor));
            }
        }

        setContentView(R.layout.activity_moment_reply_pop);

        // The moment arrives inside a nested bundle under "data"; without it the screen closes at
        // once and no views, listeners or EventBus registration are set up.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            momentsEntity = bundle.getParcelable("data");
        }
        eventCode = getIntent().getIntExtra("event_code", 0);

        if (momentsEntity == null) {
            closePop();
            return;
        }

        initViews();

        // 事件触发
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Detaches the list from the touch-handling layout and unregisters from EventBus so no events
     * reach this finished activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (popReplyLayout != null) {
            popReplyLayout.setRecyclerView(null);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        closePop();
    }

    /**
     * Zero transitions make the window vanish without the default exit animation; the slide-down
     * is done by animatePopTo beforehand when swiping.
     */
    private void closePop() {
        finish();
        overridePendingTransition(0, 0);
    }

    private void initViews() {
        writeReplyView = (ASWTextView) findViewById(R.id.writeReplyTV);
        commentTextView = (ASWTextView) findViewById(R.id.closeReplyTV);
        closeIconView = (ASWImageView) findViewById(R.id.closeReplyIV);
        contentLayout = findViewById(R.id.contentLL);
        popReplyLayout = (TouchVerticallyLinearLayout) findViewById(R.id.popReplyLL);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // The touch layout receives the list here and has it cleared again in onDestroy.
        popReplyLayout.setRecyclerView(recyclerView);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Panel geometry needs the measured content height, so sizing waits for the first layout
        // pass; the listener removes itself so it runs once.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)
                        popReplyLayout.getLayoutParams();
                // With content height 1600 the panel becomes 1200 tall, starts at y 3200
                // (off-screen), then slides to y 400 so its bottom meets the bottom of the
                // content.
                linearLayoutParams.height = contentLayout.getHeight() * 3 / 4;
                popReplyLayout.setLayoutParams(linearLayoutParams);
                popReplyLayout.setY(contentLayout.getHeight() * 2);
                popReplyLayout.setVisibility(View.VISIBLE);

                animatePopTo(contentLayout.getHeight() / 4);

                // Adapter and first page load only start after the panel is sized, so replyAdapter
                // stays null until this point.
                bindReplyAdapter();
            }
        });

        writeReplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same moment, bar style and event code on, so a reply written there is
                // announced with the event code this screen listens for.
                Intent intent = new Intent(MomentReplyPopActivity.this, PopReplyActivity.class);
                Bundle data = new Bundle();
                data.putParcelable("data", momentsEntity);
                intent.putExtra("data", data);
                intent.putExtra("is_light_bar", isLightBar);
                intent.putExtra("event_code", eventCode);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        closeIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePop();
            }
        });

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Rows carry their holder in the view tag; each attach lets the holder refresh its
                // own state.
                if (view.getTag() instanceof ReplyAdapter.ReplyHolder) {
                    ReplyAdapter.ReplyHolder holder = (ReplyAdapter.ReplyHolder) view.getTag();
                    if (holder != null) {
                        holder.onAttachStateChanged();
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only when scrolling stops and the last visible row is the final item does a new
                // page get requested; while a load is in progress further requests are skipped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    // 获取最后一个可见view的位置
                    if (layoutManager.getChildCount() > 0 && lastVisibleItemPosition >=
                            layoutManager.getItemCount() - 1) { // 是否滑动到最后一个item的位置
                        if (!replyAdapter.isLoadingMore()) {
                            if (replyAdapter != null) {
                                replyAdapter.startLoadMore();
                            }
                            loadReplyPage(pageIndex);
                        }
                    }
                }
            }
        });

        popReplyLayout.setOnTouchListener(touchListener);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Masking the action folds pointer-index bits away so multi-touch down and up events
            // compare as plain actions.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = motionEvent.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchStartY == -1) {
                        touchStartY = motionEvent.getY();
                    }
                    // The panel follows the finger by the move distance but is never set above its
                    // rest position of a quarter of the content height.
                    float deltaY = motionEvent.getY() - touchStartY;
                    float dragY = popReplyLayout.getY() + deltaY;
                    if (dragY > contentLayout.getHeight() / 4) {
                        popReplyLayout.setY(dragY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchStartY = -1;
                    // With content height 1600 the rest position is 400; releasing at y 500 (100
                    // below rest, more than 80) slides the panel off to 1600 and closes, while
                    // releasing at 460 snaps back to 400.
                    if (popReplyLayout.getY() - contentLayout.getHeight() / 4 > 80.0f) {
                        animatePopTo(contentLayout.getHeight());
                        return true;
                    }

                    // 回滚到初始位置
                    animatePopTo(contentLayout.getHeight() / 4);
                    break;
            }

            // Returning false in every case except the dismiss leaves touches available to other
            // handlers such as the list.
            return false;
        }
    };

    /**
     * Animates the panel's y from where it is now to targetY over 250 ms; any target at or below
     * the content's bottom edge closes the activity once the slide ends.
     */
    private void animatePopTo(final int targetY) {
        AnimatorSet set = new AnimatorSet();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(popReplyLayout.getY(), targetY);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                popReplyLayout.setY(value);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (targetY >= contentLayout.getHeight()) {
                    closePop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        set.setDuration(250);
        set.playTogether(valueAnimator);
        set.start();
    }

    private void updateCommentCount() {
        if (momentsEntity == null) {
            return;
        }

        // A positive count is appended after the label, so 5 comments show as the comment string,
        // a space, then 5; zero or less shows the label alone.
        if (momentsEntity.commentCount > 0) {
            commentTextView.setText(getResources().getString(R.string.comment) + " " + momentsEntity.commentCount);
        } else {
            commentTextView.setText(getResources().getString(R.string.comment));
        }
    }

    /**
     * Runs once from the first layout pass; after this, tapping the dimmed area outside the panel
     * also closes the screen.
     */
    public void bindReplyAdapter() {
        updateCommentCount();
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePop();
            }
        });

        replyAdapter = new ReplyAdapter(this, replies, momentsEntity, new ReplyAdapter.ReplyListener() {
            @Override
            public void onDismissLoading() {
                hideLoading();
            }

            @Override
            public void onShowLoading() { // 加载数据
                showLoading(getString(R.string.loading));
            }

            @Override
            public void onShowToast(String errorTips) {
                ToastUtils.show(MomentReplyPopActivity.this, errorTips);
            }

            @Override
            public void onReplyClick(MomentsReplyEntity data) { // 评论回复
                // Selection is cleared on every tap, but only replies whose id is not positive go
                // on to open MomentReplyActivity with the moment and the tapped reply.
                replyAdapter.clearSelection();

                if (data.id > 0) {
                    return;
                }
                Intent intent = new Intent(MomentReplyPopActivity.this, MomentReplyActivity.class);
                android.os.Bundle bundle = new android.os.Bundle();
                bundle.putParcelable("data", momentsEntity);
                bundle.putParcelable("reply", data);
                intent.putExtra("data", bundle);
                startActivity(intent);
            }

            @Override
            public void onMoreClick(final ReplyAdapter.ReplyHolder holder) {
                ArrayList<AnchoredPopupMenu.MenuItem> popMenuItems = new ArrayList<>();

                AnchoredPopupMenu.MenuItem reportItem = new AnchoredPopupMenu.MenuItem();
                reportItem.iconRes = R.drawable.ic_pop_report;
                reportItem.title = getString(R.string.inform);
                popMenuItems.add(reportItem);

                AnchoredPopupMenu.MenuItem slienceItem = new AnchoredPopupMenu.MenuItem();
                slienceItem.iconRes = R.drawable.ic_pop_block;
                slienceItem.title = getString(R.string.block_person);
                popMenuItems.add(slienceItem);

                AnchoredPopupMenu.MenuItem deleteItem = new AnchoredPopupMenu.MenuItem();
                deleteItem.iconRes = R.drawable.ic_pop_del;
                deleteItem.title = getString(R.string.delete);
                popMenuItems.add(deleteItem);

                // Menu positions follow the order items were added: 0 report, 1 block, 2 delete.
                AnchoredPopupMenu.getInstance().showWithListener(MomentReplyPopActivity.this, holder.moreView, popMenuItems, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position) {
                        if (position == 0) { // 举报
                            Intent intent = new Intent(MomentReplyPopActivity.this, InfoReportActivity.class);
                            intent.putExtra("info_id", holder.reply.replyId);
                            // The reply's replyId is sent as info_id together with a fixed
                            // module_id string.
                            intent.putExtra("module_id", "18");
                            startActivity(intent);
                        } else if (position == 1) {
                            // 屏蔽此人
                            DialogBuilder.getInstance().show(MomentReplyPopActivity.this, null,
                                    getString(R.string.block_person_alert), getString(R.string.cancel), 0,
                                    getString(R.string.sure), 0, new DialogBuilder.DialogListener() {
                                        @Override
                                        public void onClick(int viewId) {
                                            // Only button id 1 blocks the user; any other button
                                            // just closes the dialog.
                                            if (viewId == 1) {
                                                holder.blockUser();
                                            }
                                        }
                                    });
                        } else if (position == 2) { // 删除
                            confirmDeleteReplyFor(holder);
                        }
                    }
                });
            }

            @Override
            public void close() {
            }
        });

        replyAdapter.setShowAllText(getString(R.string.show_all_content));

        recyclerView.setAdapter(replyAdapter);

        // 默认加载
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadReplyPage(pageIndex);
            }
        }, 300);
        replyAdapter.startLoadMore();
    }

    private void confirmDeleteReplyFor(final ReplyAdapter.ReplyHolder holder) {
        // The holder is kept in a field and read back when the dialog answers, so a second confirm
        // dialog opened first would replace it.
        selectedReplyHolder = holder;
        DialogBuilder.getInstance().show(MomentReplyPopActivity.this, null, getString(R.string.delete_confirm),
                getString(R.string.cancel), 0,
                getString(R.string.delete), 0,
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int viewId) {
                        // Deletion happens only for button id 1; the holder performs it itself.
                        if (viewId == 1) {
                            selectedReplyHolder.deleteReply(true);
                        }
                    }
                });
    }

    /**
     * Requests one page of replies for the moment's infoKey; the activity is passed with the
     * request and read back as the callback tag.
     */
    private void loadReplyPage(int page) {
        MomentsReplyResponse reply = new MomentsReplyResponse(momentsEntity.infoKey, "", page);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, reply).setMaxLength(4), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean isFromCache, String raw) {
                if (tag instanceof MomentReplyPopActivity) {
                    MomentReplyPopActivity context = (MomentReplyPopActivity) tag;
                    // Responses arriving after the activity is destroyed are dropped so no
                    // destroyed views are touched.
                    if (context.isActivityDestroyed()) {
                        return;
                    }

                    MomentsReplyResponse reply = (MomentsReplyResponse) response;
                    if (reply != null && reply.code == ApiResponse.CODE_SUCCESS) {
                        // A non-empty page is appended and pageIndex moves on; an empty page ends
                        // loading more through endLoadMore; a non-success code only stops the
                        // loading state, so the same page is asked for next time.
                        if (reply.replies.size() > 0) {
                            if (context.replyAdapter != null) {
                                context.replyAdapter.addReplies(reply.replies);
                                context.replyAdapter.finishLoadMore();
                            }
                            context.pageIndex++;
                        } else {
                            if (context.replyAdapter != null) {
                                context.replyAdapter.endLoadMore();
                            }
                        }
                    } else {
                        if (context.replyAdapter != null) {
                            context.replyAdapter.finishLoadMore();
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object tag, long totalBytes, long downloadedBytes, String url) {
            }

            // A failed request only stops the loading state; pageIndex stays put, so scrolling to
            // the end again retries the same page.
            @Override
            public void onFailure(Object tag, boolean isFromCache, String message, String url) {
                if (tag instanceof MomentReplyPopActivity) {
                    MomentReplyPopActivity context = (MomentReplyPopActivity) tag;
                    if (context.isActivityDestroyed()) {
                        return;
                    }
                    if (context.replyAdapter != null) {
                        context.replyAdapter.finishLoadMore();
                    }
                }
            }
        });
    }

    /**
     * Delivered on the main thread so adapter changes happen on the UI thread; events after
     * destruction are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void replyEventBus(ReplyEvent event) {
        if (event == null || isActivityDestroyed()) {
            return;
        }
        // Codes are checked in order 9000, 8000, eventCode, 2000, so an eventCode equal to one of
        // the fixed codes is handled by that earlier branch instead.
        if (event.code == 9000) {
            MomentsReplyEntity replyEntity = event.reply;
            if (replyAdapter != null) {
                replyAdapter.updateReply(replyEntity);
            }
        } else if (event.code == 8000) {
            MomentsReplyEntity replyEntity = event.reply;
            if (replyAdapter != null) {
                replyAdapter.addReply(replyEntity);
            }
        } else if (event.code == eventCode) {
            MomentsReplyEntity replyEntity = event.reply;
            if (replyAdapter != null) {
                // Replies for this screen's own event code are inserted at position 0, at the top
                // of the list.
                replyAdapter.addReply(replyEntity, 0);
            }
        } else if (event.code == 2000) { // 删除回复
            MomentsReplyEntity replyEntity = event.reply;
            if (replyEntity == null || replyAdapter == null) {
                return;
            }

            // Scans rows until one has the same replyKey ignoring case, removes it, and stops, so
            // at most one row goes per event.
            for (int i = 0; i < replyAdapter.getItemCount(); i++) {
                MomentsReplyEntity entity = replyAdapter.getReply(i);
                if (entity != null && entity.replyKey.equalsIgnoreCase(replyEntity.replyKey)) {
                    replyAdapter.removeReply(entity);
                    return;
                }
            }
        }
    }
}
