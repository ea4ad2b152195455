/*
 * Shows one reply to a moment along with its thread of sub-replies, loading the sub-replies page
 * by page and keeping the list in step with reply events from the event bus. onCreate reads the
 * moment and the root reply from the "data" bundle and seeds the list with the root reply. It then
 * builds the views, listeners and adapter, registers for events and requests the first page.
 * Scrolling to the end requests the page held in page, and the success callback advances that
 * number only when a non-empty page arrives. Writing a reply opens PopReplyActivity with event
 * code 3000, the code the event handler treats as an insertion.
 */
package com.zendatec.sweetalk.moments;

import a6.ReplyAdapter;
import a6.MomentsReplyResponse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.help.InfoReportActivity;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.TextRequestBuilder;
import app.download.RequestManager;

import toast.ToastUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import t5.ReplyEvent;

import app.popup.DialogBuilder;
import app.popup.AnchoredPopupMenu;

public class MomentReplyActivity extends SlideActivity implements View.OnClickListener {
    /**
     * The moment being viewed; it is passed to the adapter and forwarded to PopReplyActivity
     * inside the "data" bundle.
     */
    public MomentsEntity moments;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ReplyAdapter adapter;
    /**
     * Backing list shared with the adapter; index 0 holds the root reply before any page is
     * loaded.
     */
    private ArrayList<MomentsReplyEntity> replies = new ArrayList<>();

    /**
     * Root reply of the thread; its replyKey is the parent key for every page request and for
     * every reply written from this screen.
     */
    private MomentsReplyEntity reply;
    /**
     * Holds the row picked for deletion so the confirmation dialog's later callback can reach it.
     */
    private ReplyAdapter.ReplyHolder holderToDelete;

    private ASWTextView writeReplyView;

    /**
     * Next page to request, starting at 1; it only advances after a successful non-empty page, so
     * a failed or empty load is retried with the same number.
     */
    private int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is closed rather than rebuilt from saved state.
        if (null != savedInstanceState) {
            finish();
            return;
        }
        if (getIntent() != null) {
            Bundle b = getIntent().getBundleExtra("data");
            if (b != null) {
                moments = b.getParcelable("data");
                reply = b.getParcelable("reply");
            }
        }

        // Later code dereferences both the moment and the root reply, so missing either ends the
        // screen before any layout is set.
        if (null == moments || null == reply) {
            finish();
            return;
        }

        // Added before the adapter is built, so the root reply is the first row.
        replies.add(reply);
        setContentView(R.layout.activity_moment_reply);

        // Order matters: initViews creates recyclerView and layoutManager, which bindListeners and
        // setupAdapter use, and loadPage's callbacks expect the adapter to exist.
        initViews();
        bindListeners();
        setupAdapter();

        // EventBus rejects registering the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        loadPage(page);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode delivers events on the UI thread, so the adapter can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void replyEventBus(ReplyEvent ev) {
        if (ev == null)
            return;

        if (isActivityDestroyed()) {
            return;
        }

        int code = ev.eventCode;
        // Code 9000 updates a reply already shown, 8000 removes one, and 3000 inserts a new reply
        // at adapter position 1, right after the root; any other code is ignored.
        if (code == 9000) {
            MomentsReplyEntity reply = ev.reply;
            if (adapter != null) {
                adapter.updateReply(reply);
            }
        } else if (code == 8000) {
            MomentsReplyEntity reply = ev.reply;
            if (adapter != null) {
                adapter.removeReply(reply);
            }
        } else if (code == 3000) {
            MomentsReplyEntity reply = ev.reply;
            if (adapter != null) {
                adapter.addReply(reply, 1);
            }
        }
    }

    public void setupAdapter() {
        // Routes row actions from the adapter back to the activity: the row menu, loading
        // indicator, toasts, closing the screen and replying.
        ReplyAdapter.ReplyListener rl = new ReplyAdapter.ReplyListener() {
            @Override
            public void onMoreClick(final ReplyAdapter.ReplyHolder holder) {
                // The order items are added fixes the positions tested in onItemSelected: 0
                // report, 1 block, 2 delete.
                final ArrayList<AnchoredPopupMenu.MenuItem> items = new ArrayList<>();

                AnchoredPopupMenu.MenuItem item = new AnchoredPopupMenu.MenuItem();
                item.iconRes = R.drawable.ic_pop_report;
                item.title = getString(R.string.inform);
                items.add(item);

                item = new AnchoredPopupMenu.MenuItem();
                item.iconRes = R.drawable.ic_pop_block;
                item.title = getString(R.string.block_person);
                items.add(item);

                item = new AnchoredPopupMenu.MenuItem();
                item.iconRes = R.drawable.ic_pop_del;
                item.title = getString(R.string.delete);
                items.add(item);

                AnchoredPopupMenu.getInstance().showWithListener(MomentReplyActivity.this,
                        holder.moreView, items, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position == 0) {
                                    // Opens the report screen for the reply's author, tagged with
                                    // module id "18".
                                    Intent intent = new Intent(MomentReplyActivity.this, InfoReportActivity.class);
                                    intent.putExtra("info_id", holder.reply.custId);
                                    intent.putExtra("module_id", "18");
                                    startActivity(intent);
                                } else if (position == 1) {
                                    // Blocking needs confirmation; dialog position 1 is the "sure"
                                    // button and position 0 is cancel.
                                    DialogBuilder.getInstance().show(MomentReplyActivity.this, null,
                                            getString(R.string.block_person_alert),
                                            getString(R.string.cancel), 0,
                                            getString(R.string.sure), 0,
                                            new DialogBuilder.DialogListener() {
                                                @Override
                                                public void onClick(int position) {
                                                    if (position == 1) {
                                                        holder.blockUser();
                                                    }
                                                }
                                            });
                                } else if (position == 2) {
                                    showDeleteConfirm(holder);
                                }
                            }
                        });
            }

            @Override
            public void onShowLoading() {
                showLoading(getString(R.string.loading));
            }

            @Override
            public void onShowToast(String msg) {
                ToastUtils.show(MomentReplyActivity.this, msg);
            }

            @Override
            public void close() {
                finish();
            }

            @Override
            public void onDismissLoading() {
                MomentReplyActivity.this.hideLoading();
            }

            @Override
            public void onReplyClick(MomentsReplyEntity moreRep) {
                String dCustId = "";
                String replyKey = "";
                String upperRep = "";
                String hint = "";
                // The key comparison ignores case. Tapping the root targets its author with no
                // source key and no hint. Tapping a sub-reply targets that sub-reply's author,
                // keeps the root as parent and uses the sub-reply's key as source. For example,
                // root key "A" and a sub-reply "B" by Ann give parent_key "A", source_key "B" and
                // a hint of the reply string plus " Ann".
                if (moreRep.replyKey.equalsIgnoreCase(reply.replyKey)) {
                    dCustId = reply.custId;
                    replyKey = reply.replyKey;
                    upperRep = "";
                    hint = "";
                } else {
                    dCustId = moreRep.custId;
                    replyKey = reply.replyKey;
                    upperRep = moreRep.replyKey;
                    hint = getString(R.string.reply) + " " + moreRep.custName;
                }

                Intent intent = new Intent(MomentReplyActivity.this, PopReplyActivity.class);
                Bundle b = new Bundle();
                b.putParcelable("data", moments);
                intent.putExtra("data", b);
                intent.putExtra("source_cust_id", dCustId);
                intent.putExtra("parent_key", replyKey);
                intent.putExtra("source_key", upperRep);
                intent.putExtra("hint", hint);
                // Matches the 3000 branch of replyEventBus, which inserts a reply into this list.
                intent.putExtra("event_code", 3000);
                startActivity(intent);
                // Zero resources suppress the activity transition animation.
                MomentReplyActivity.this.overridePendingTransition(0, 0);
            }
        };

        adapter = new ReplyAdapter(this, replies, moments, rl);
        adapter.setShowAllText(getString(R.string.show_all_content));
        recyclerView.setAdapter(adapter);

        // Puts the adapter into its load-more state before onCreate issues the first request. The
        // scroll listener only starts a load while isLoadingMore() is false.
        adapter.startLoadMore();
    }

    private void showDeleteConfirm(ReplyAdapter.ReplyHolder holder) {
        // Kept in a field for the dialog callback; opening a second confirmation replaces the
        // stored row.
        holderToDelete = holder;
        DialogBuilder.getInstance().show(this, null,
                getString(R.string.delete_confirm),
                getString(R.string.cancel), 0,
                getString(R.string.delete), 0,
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int position) {
                        if (position == 1) {
                            // Position 1 is the delete button; cancel does nothing.
                            holderToDelete.deleteReply(true);
                        }
                    }
                });
    }

    public void bindListeners() {
        findViewById(R.id.backImageView).setOnClickListener(this);
        // Releases a row's media once it leaves the window, finding the holder through the view's
        // tag.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {

            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                Object o = view.getTag();
                if (o instanceof ReplyAdapter.ReplyHolder) {
                    ReplyAdapter.ReplyHolder h = (ReplyAdapter.ReplyHolder) o;
                    if (h != null) {
                        h.releaseMedia();
                    }
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only checks when scrolling settles, so one fling triggers at most one check.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    int lastVisibleItemPosition = layoutManager
                            .findLastVisibleItemPosition();

                    // Load the next page once the last item is reached
                    if (layoutManager.getChildCount() > 0
                            && lastVisibleItemPosition >= layoutManager
                            .getItemCount() - 1) {

                        // The loading flag stops duplicate requests. For example, with 21 rows and
                        // last visible index 20, the check 20 >= 21 - 1 passes and page is
                        // requested once.
                        if (!adapter.isLoadingMore()) {
                            if (adapter != null) {
                                adapter.startLoadMore();
                            }
                            loadPage(page);
                        }
                    }
                }
            }
        });
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        writeReplyView = (ASWTextView) findViewById(R.id.writeReplyTV);
        // The write box always replies to the root reply itself: its author is the target, source
        // key is empty and no hint is passed.
        writeReplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dCustId = reply.custId;
                String replyKey = reply.replyKey;
                String upperRep = "";

                Intent intent = new Intent(MomentReplyActivity.this, PopReplyActivity.class);
                Bundle b = new Bundle();
                b.putParcelable("data", moments);
                intent.putExtra("data", b);
                intent.putExtra("source_cust_id", dCustId);
                intent.putExtra("parent_key", replyKey);
                intent.putExtra("source_key", upperRep);
                intent.putExtra("event_code", 3000);
                startActivity(intent);
                MomentReplyActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    private void loadPage(final int p) {
        // Each request asks for page p of the sub-replies under the root reply's key.
        MomentsReplyResponse r = new MomentsReplyResponse("", reply.replyKey, p);

        RequestManager.getInstance()
                .submitTarget(r, new TextRequestBuilder(this, r).setMaxLength(4),
                        new RequestCallback() {
                            @Override
                            public void onProgress(Object object, long maxProcess,
                                                   long progress, String url) {

                            }

                            @Override
                            public void onSuccess(Object object, ApiResponse response,
                                                  boolean isCache, String raw) {
                                // The callback works through the object it is handed, accepting it
                                // only as a MomentReplyActivity that is not yet destroyed, so late
                                // responses after the screen closes are dropped.
                                if (!(object instanceof MomentReplyActivity)) {
                                    return;
                                }

                                MomentReplyActivity ac = (MomentReplyActivity) object;
                                if (ac.isActivityDestroyed()) {
                                    return;
                                }

                                MomentsReplyResponse res = (MomentsReplyResponse) response;
                                if (res != null && res.code == ApiResponse.CODE_SUCCESS) {
                                    // A non-empty page is appended and page advances. An empty
                                    // page calls endLoadMore, and page stays put. For example,
                                    // page 1 with 20 replies moves page to 2, and an empty page 2
                                    // ends loading while page stays 2. A non-success code only
                                    // finishes the loading state.
                                    if (res.replies.size() > 0) {
                                        ac.adapter.addReplies(res.replies);
                                        if (ac.adapter != null) {
                                            ac.adapter.finishLoadMore();
                                        }
                                        ac.page++;
                                    } else {
                                        if (ac.adapter != null) {
                                            ac.adapter.endLoadMore();
                                        }
                                    }
                                } else {
                                    if (ac.adapter != null) {
                                        ac.adapter.finishLoadMore();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Object object, boolean isCache, String err,
                                                  String url) {
                                if (!(object instanceof MomentReplyActivity)) {
                                    return;
                                }

                                MomentReplyActivity ac = (MomentReplyActivity) object;
                                if (ac.isActivityDestroyed()) {
                                    return;
                                }

                                // A failure clears the loading state without changing page, so the
                                // next scroll to the end retries the same page.
                                if (ac.adapter != null) {
                                    ac.adapter.finishLoadMore();
                                }
                            }
                        });
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow is routed to this listener.
        int id = view.getId();
        if (id == R.id.backImageView) {
            finish();
        }
    }
}
