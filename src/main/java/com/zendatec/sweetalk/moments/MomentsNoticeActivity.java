/*
 * Shows a paged list of replies to the user's moments. The inner adapter draws each reply as a
 * text row or a voice row, with an optional picture and a thumbnail or snippet of the post it
 * comments on. onCreate loads the first page using the unread count from the intent, and the
 * scroll listener asks for later pages; each non-empty page advances page and either replaces or
 * appends the list. A tap on a voice row goes through downloadAndPlay, playDownloadedRecord and
 * playRecord. These share playingReply, playingView and the singleton AudioPlayer with its
 * listener, and each entity's infoLevel field records whether it is playing.
 */
package com.zendatec.sweetalk.moments;

import app.util.ScreenUtils;

import a6.ClearResponse;
import a6.ReplyListResponse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.recyclerview.LoadingMoreFooter;
import com.alvotor.ui.ASWLinearLayoutManager;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.personal.UserDetail2Activity;
import com.zendatec.sweetalk.views.PictureShowActivity;
import com.zendatec.sweetalk.views.PlayRecordView;

import app.audio.PlayerListener;
import app.callback.RequestCallback;

import app.video.AudioPlayer;

import app.download.TextRequestBuilder;
import app.download.ApiResponse;
import app.download.FileRequestBuilder;
import app.download.RequestManager;

import app.chat.TranslateRequest;

import toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import app.config.ApiUrls;

import app.emoji.EmojiSpans;

import userprofile.PacketType;
import t5.ReplyEvent;

import app.popup.DialogBuilder;

import cache.CacheManager;
import androidx.core.content.ContextCompat;

public class MomentsNoticeActivity extends SlideActivity {
    private RecyclerView recyclerView;
    private ASWLinearLayoutManager layoutManager;
    private ReplyAdapter adapter;
    /**
     * The reply whose audio was last started. playRecord, stopPlayback, stopPlayingAndRefresh and
     * the player listener set its infoLevel back to 0 when playback ends or moves to another
     * reply.
     */
    private MomentsReplyEntity playingReply;
    /**
     * Row widget of the voice reply tapped most recently. Its tag holds that row's entity, so
     * playDownloadedRecord can tell whether the user tapped a different row while a download was
     * running.
     */
    private PlayRecordView playingView;
    /**
     * Next page number to request. At 1, loadReplies replaces the list instead of appending, and
     * the number only goes up after a page that contains at least one reply.
     */
    private int page = 1;
    /**
     * Unread count taken from the launching intent, or 0 when it is absent; the first request and
     * every later page request send it.
     */
    private int newCount;
    private int avatarSize;
    private Handler handler = new Handler();
    /**
     * Owner tag for translation requests; onDestroy cancels every request submitted under it.
     */
    private Object cancelTag = new Object();

    /**
     * Holds the reply list plus one trailing footer item. The footer is a single LoadingMoreFooter
     * view built in the constructor and wrapped by every footer holder.
     */
    public class ReplyAdapter extends RecyclerView.Adapter {
        /**
         * These values match the literals returned by getItemViewType and tested in
         * onCreateViewHolder.
         */
        public final int viewTypeItem = 0;
        public final int viewTypeFooter = 1;
        public LoadingMoreFooter footer;
        /**
         * Set true by enableLoadMore and false by showFooterNoMore, together with the footer state
         * change.
         */
        public boolean loadMoreEnabled = true;
        public ArrayList<MomentsReplyEntity> replies = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;

        /**
         * One reply row. The listeners are attached once here and read the reply field, which bind
         * replaces when the holder is recycled, so a click always acts on the entity the row
         * currently shows.
         */
        public class ReplyHolder extends RecyclerView.ViewHolder {
            public RoundedImageView avatarView;
            public ASWTextView nameView;
            public ASWTextView contentView;
            public ASWTextView translateView;
            public MaskImageView infoImageView;
            public ASWTextView infoContentView;
            public MaskImageView picView;
            public ASWTextView dateView;
            public ASWTextView recordTimeView;
            public LinearLayout audioLayout;
            public PlayRecordView playView;
            public MomentsReplyEntity reply;

            public ReplyHolder(View view) {
                super(view);
                this.avatarView = (RoundedImageView) view.findViewById(R.id.avatarIV);
                this.nameView = (ASWTextView) view.findViewById(R.id.nameTV);
                this.contentView = (ASWTextView) view.findViewById(R.id.contentTV);
                this.contentView.setLongClickable(false);
                this.translateView = (ASWTextView) view.findViewById(R.id.transTV);
                this.infoImageView = (MaskImageView) view.findViewById(R.id.infoContentIV);
                this.infoContentView = (ASWTextView) view.findViewById(R.id.infoContentTV);
                this.picView = (MaskImageView) view.findViewById(R.id.picIV);
                this.dateView = (ASWTextView) view.findViewById(R.id.dateTV);
                this.recordTimeView = (ASWTextView) view.findViewById(R.id.recordTimeTV);
                this.audioLayout = (LinearLayout) view.findViewById(R.id.replyAudioLL);
                this.playView = (PlayRecordView) view.findViewById(R.id.replyAudioPlayView);
                this.translateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes 1 as httpType for the first attempt; translateReply itself
                        // retries with 0 when a cached answer turns out unusable.
                        ReplyAdapter.this.translateReply(reply, 1);
                    }
                });
                this.infoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MomentsNoticeActivity.this.openDetail(reply);
                    }
                });
                this.picView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The viewer gets one-item lists that hold the same URL for the full and
                        // the small image, plus the picture's on-screen rectangle, and opens at
                        // index 0.
                        ArrayList<String> imageList = new ArrayList<>();
                        ArrayList<String> smallImageList = new ArrayList<>();
                        imageList.add(reply.replyImg);
                        smallImageList.add(reply.replyImg);
                        Intent intent = new Intent(ReplyAdapter.this.context, PictureShowActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("view_position", computePicRects());
                        intent.putExtra("data", bundle);
                        intent.putExtra("index", 0);
                        intent.putStringArrayListExtra("imgList", imageList);
                        intent.putStringArrayListExtra("imgListSmall", smallImageList);
                        ReplyAdapter.this.context.startActivity(intent);
                        ((Activity) ReplyAdapter.this.context).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    }
                });
                this.infoContentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MomentsNoticeActivity.this.openDetail(reply);
                    }
                });
                this.audioLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Puts the previously tapped row back on its idle icon before this row
                        // becomes playingView. The later identity check in playDownloadedRecord
                        // relies on playingView pointing at this row.
                        if (MomentsNoticeActivity.this.playingView != null) {
                            MomentsNoticeActivity.this.playingView.setStaticImage(R.drawable.ic_left_audio_play3);
                        }
                        MomentsNoticeActivity.this.playingView = playView;
                        MomentsNoticeActivity.this.downloadAndPlay(reply);
                    }
                });
                this.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent profileIntent = new Intent(MomentsNoticeActivity.this, UserDetail2Activity.class).putExtra("cust_id", reply.custId);
                        MomentsNoticeActivity.this.startActivity(profileIntent);
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A reply without a replyKey only opens the commented post; any other
                        // reply opens the reply composer addressed to its author.
                        if (TextUtils.isEmpty(reply.replyKey)) {
                            MomentsNoticeActivity.this.openDetail(reply);
                            return;
                        }
                        String sourceCustId = reply.custId;
                        String parentKey = reply.parentKey;
                        String sourceKey = "";
                        // sourceKey stays empty when the reply's key equals parentKey, ignoring
                        // case, so the composer answers the thread itself; otherwise the new reply
                        // targets this nested reply.
                        if (!reply.replyKey.equalsIgnoreCase(parentKey)) {
                            sourceKey = reply.replyKey;
                        }
                        String hint = MomentsNoticeActivity.this.getResources().getString(R.string.reply) + reply.custName;
                        Intent intent = new Intent(MomentsNoticeActivity.this, PopReplyActivity.class);
                        intent.putExtra("source_cust_id", sourceCustId);
                        intent.putExtra("parent_key", parentKey);
                        intent.putExtra("info_key", reply.infoKey);
                        intent.putExtra("source_key", sourceKey);
                        intent.putExtra("hint", hint);
                        // 7000 is the code replyEventBus checks before it shows the success toast.
                        intent.putExtra("event_code", 7000);
                        MomentsNoticeActivity.this.startActivity(intent);
                        // Passing 0 for both animations opens the composer with no transition.
                        MomentsNoticeActivity.this.overridePendingTransition(0, 0);
                    }
                });
            }

            /**
             * Returns the picture's window rectangle. For example, a 200x150 view at (40, 600)
             * gives left 40, top 600, right 240, bottom 750. The list is empty when picView is
             * null.
             */
            private ArrayList<Rect> computePicRects() {
                ArrayList<Rect> rects = new ArrayList<>();
                if (this.picView != null) {
                    int[] location = new int[2];
                    this.picView.getLocationInWindow(location);
                    Rect rect = new Rect();
                    rect.left = location[0];
                    rect.top = location[1];
                    rect.right = rect.left + this.picView.getWidth();
                    rect.bottom = rect.top + this.picView.getHeight();
                    rects.add(rect);
                }
                return rects;
            }

            /**
             * Every optional view is set to VISIBLE or GONE on each call because holders are
             * recycled; a view left untouched would keep showing the previous reply's content.
             */
            public void bind(MomentsReplyEntity momentsReplyEntity) {
                this.reply = momentsReplyEntity;
                this.playView.setTag(momentsReplyEntity);
                this.nameView.setText(momentsReplyEntity.custName);
                this.dateView.setText(momentsReplyEntity.showDate);
                this.avatarView.loadUrlSizedFlag(ApiUrls.getAvatarUrl(momentsReplyEntity.custId), MomentsNoticeActivity.this.avatarSize, MomentsNoticeActivity.this.avatarSize, true);
                // The post preview prefers the picture. The text snippet appears only when there
                // is no picture, and neither appears when both fields are empty.
                if (!TextUtils.isEmpty(momentsReplyEntity.infoPic)) {
                    this.infoContentView.setVisibility(View.GONE);
                    this.infoImageView.setVisibility(View.VISIBLE);
                    this.infoImageView.loadUrlSized(momentsReplyEntity.infoPic, ScreenUtils.dpToPx(80.0f), ScreenUtils.dpToPx(80.0f));
                } else if (!TextUtils.isEmpty(momentsReplyEntity.infoContent)) {
                    this.infoImageView.setVisibility(View.GONE);
                    this.infoContentView.setVisibility(View.VISIBLE);
                    this.infoContentView.setText(momentsReplyEntity.infoContent);
                } else {
                    this.infoImageView.setVisibility(View.GONE);
                    this.infoContentView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(momentsReplyEntity.replyImg)) {
                    // Sets the view's width and height from the computed size before loading, so
                    // the row takes its final height at once and the image loads at that same
                    // size.
                    int[] size = ScreenUtils.getImageSize(momentsReplyEntity.replyImg);
                    ViewGroup.LayoutParams layoutParams = this.picView.getLayoutParams();
                    layoutParams.width = size[0];
                    layoutParams.height = size[1];
                    this.picView.setLayoutParams(layoutParams);
                    this.picView.loadUrlSized(momentsReplyEntity.replyImg, size[0], size[1]);
                    this.picView.setVisibility(View.VISIBLE);
                } else {
                    this.picView.setVisibility(View.GONE);
                }
                // Type 1 is a text reply, anything else is a voice reply
                if (momentsReplyEntity.typeId == 1) {
                    // An empty replyExtra means no translation is stored, so the original text
                    // shows with the link-colored translate label. A stored translation shows
                    // instead with the original-text label, and tapping that label clears it.
                    if (TextUtils.isEmpty(momentsReplyEntity.replyExtra)) {
                        this.contentView.setText(EmojiSpans.buildEmojiText(ReplyAdapter.this.context, momentsReplyEntity.replyContent));
                        if (TextUtils.isEmpty(momentsReplyEntity.replyContent)) {
                            this.contentView.setVisibility(View.GONE);
                            this.translateView.setVisibility(View.GONE);
                        } else {
                            this.contentView.setVisibility(View.VISIBLE);
                            this.translateView.setVisibility(View.VISIBLE);
                        }
                        this.translateView.setText(R.string.view_translation);
                        this.translateView.setTextColor(ContextCompat.getColor(ReplyAdapter.this.context, R.color.LinkColor));
                    } else {
                        this.contentView.setText(EmojiSpans.buildEmojiText(ReplyAdapter.this.context, momentsReplyEntity.replyExtra));
                        if (TextUtils.isEmpty(momentsReplyEntity.replyExtra)) {
                            this.contentView.setVisibility(View.GONE);
                            this.translateView.setVisibility(View.GONE);
                        } else {
                            this.contentView.setVisibility(View.VISIBLE);
                            this.translateView.setVisibility(View.VISIBLE);
                        }
                        this.translateView.setText(R.string.original_text);
                        this.translateView.setTextColor(ContextCompat.getColor(ReplyAdapter.this.context, R.color.TextColor));
                    }
                    // Text rows return here so the voice section below runs only for other types.
                    this.audioLayout.setVisibility(View.GONE);
                    return;
                }
                this.contentView.setVisibility(View.GONE);
                this.translateView.setVisibility(View.GONE);
                this.audioLayout.setVisibility(View.VISIBLE);
                // Appends two apostrophes as a seconds mark; a recordTime of 12 shows as 12''.
                this.recordTimeView.setText(momentsReplyEntity.recordTime + "''");
                // infoLevel holds the playback state: 0 idle, 1 playing
                if (momentsReplyEntity.infoLevel == 0) {
                    this.playView.setStaticImage(R.drawable.ic_left_audio_play3);
                } else if (momentsReplyEntity.infoLevel == 1) {
                    // A playing entity always gets its animation started here, so a row redrawn by
                    // notifyDataSetChanged or scrolled back into view keeps animating. infoLevel
                    // values other than 0 and 1 leave the icon as it was.
                    if (this.playView != null) {
                        this.playView.setStaticImage(R.drawable.ic_left_audio_play3);
                    }
                    this.playView.startPlayAnimation(R.drawable.ic_receive_record_animation);
                }
            }
        }

        /**
         * Wraps the shared footer view. It needs no binding because the footer is driven through
         * setState.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {
            public FooterHolder(View view) {
                super(view);
            }
        }

        public ReplyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.footer = new LoadingMoreFooter(this.context);
        }

        /**
         * Notifies only the inserted range. With 10 replies and 5 new ones this calls
         * notifyItemRangeInserted(10, 5), and the footer moves from position 10 to 15.
         */
        public void appendReplies(ArrayList<MomentsReplyEntity> list) {
            int size = this.replies.size();
            this.replies.addAll(list);
            notifyItemRangeInserted(size, list.size());
        }

        public void clearReplies() {
            this.replies.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns null at or past the end of the list, which is the footer's position.
         */
        public MomentsReplyEntity getItem(int position) {
            if (position >= this.replies.size()) {
                return null;
            }
            return this.replies.get(position);
        }

        @Override
        public int getItemCount() {
            // With no replies the count is 1, so the footer still shows; otherwise it is the
            // replies plus the footer, so 20 replies give 21.
            if (this.replies == null || this.replies.size() == 0) {
                return 1;
            }
            return this.replies.size() + 1;
        }

        // The position after the last reply is the load-more footer
        @Override
        public int getItemViewType(int position) {
            return this.replies.size() == position ? 1 : 0;
        }

        /**
         * The scroll listener checks this and skips a new page request while the footer reports it
         * is loading.
         */
        public boolean isLoadingMore() {
            return this.footer.isLoading();
        }

        /**
         * The scroll listener calls this before every page request, putting the footer back in
         * state 0.
         */
        public void enableLoadMore() {
            this.loadMoreEnabled = true;
            this.footer.setState(0);
        }

        public void showFooterLoading() {
            this.footer.setState(1);
        }

        /**
         * Also clears loadMoreEnabled; used after an empty page and after the list is cleared.
         */
        public void showFooterNoMore() {
            this.loadMoreEnabled = false;
            this.footer.setState(2);
        }

        /**
         * Adopts the response list object itself instead of copying it, then redraws everything;
         * used only for page 1.
         */
        public void replaceReplies(ArrayList<MomentsReplyEntity> list) {
            this.replies = list;
            notifyDataSetChanged();
        }

        public void setNoMoreHint(String hint) {
            this.footer.setNoMoreHint(hint);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Footer holders are skipped here; every other holder is bound to its reply.
            if (!(viewHolder instanceof FooterHolder)) {
                ((ReplyHolder) viewHolder).bind(getItem(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Type 1 reuses the single footer view instead of inflating a layout.
            if (viewType == 1) {
                return new FooterHolder(this.footer);
            }
            View inflate = this.inflater.inflate(R.layout.item_moments_notice_msg, viewGroup, false);
            ReplyHolder replyHolder = new ReplyHolder(inflate);
            inflate.setTag(replyHolder);
            return replyHolder;
        }

        /**
         * Releases the shared player and, when a reply was started, marks it idle and redraws so
         * its row stops animating.
         */
        public void stopPlayingAndRefresh() {
            AudioPlayer.getInstance().release();
            if (MomentsNoticeActivity.this.playingReply != null) {
                MomentsNoticeActivity.this.playingReply.infoLevel = 0;
                notifyDataSetChanged();
            }
        }

        /**
         * Switches a text reply between original and translation. Empty content does nothing, and
         * a stored translation is cleared and the original shown again. Otherwise the translation
         * is requested, stored in replyExtra and drawn by bind.
         */
        public void translateReply(final MomentsReplyEntity momentsReplyEntity, int httpType) {
            if (TextUtils.isEmpty(momentsReplyEntity.replyContent)) {
                return;
            }
            // A second tap switches back to the original text
            if (!TextUtils.isEmpty(momentsReplyEntity.replyExtra)) {
                momentsReplyEntity.replyExtra = "";
                notifyDataSetChanged();
                return;
            }
            MomentsNoticeActivity.this.showLoading(MomentsNoticeActivity.this.getString(R.string.loading));
            String content = momentsReplyEntity.replyContent;
            // Asks for the reply text in the app's current language.
            TranslateRequest translateResponse = new TranslateRequest("", APP.getInstance().getLanguage(), content, "reply");
            // The adapter is passed as the request owner and comes back as object in the
            // callbacks, so they check its type before using it.
            TextRequestBuilder request = new TextRequestBuilder(this, translateResponse).setMaxLength(httpType);
            // Submitted under cancelTag so onDestroy can cancel it.
            RequestManager.getInstance().submitTarget(MomentsNoticeActivity.this.cancelTag, request, new RequestCallback() {
                @Override
                public void onSuccess(Object object, ApiResponse item, boolean isCache, String raw) {
                    if (object instanceof ReplyAdapter) {
                        ReplyAdapter replyAdapter = (ReplyAdapter) object;
                        if (replyAdapter.context == null) {
                            return;
                        }
                        TranslateRequest response = (TranslateRequest) item;
                        // A failed or empty answer that came from the cache starts a second
                        // request with httpType 0, and the loading indicator stays up for it. A
                        // failed live answer only hides the indicator.
                        if (response == null || response.code != ApiResponse.CODE_SUCCESS || TextUtils.isEmpty(response.content)) {
                            if (isCache) {
                                replyAdapter.translateReply(momentsReplyEntity, 0);
                            } else {
                                MomentsNoticeActivity.this.hideLoading();
                            }
                        } else {
                            MomentsNoticeActivity.this.hideLoading();
                            momentsReplyEntity.replyExtra = response.content;
                            replyAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFailure(Object object, boolean isCache, String reason, String url) {
                    if (object instanceof ReplyAdapter) {
                        ReplyAdapter replyAdapter = (ReplyAdapter) object;
                        if (replyAdapter.context != null && !MomentsNoticeActivity.this.isActivityDestroyed()) {
                            MomentsNoticeActivity.this.hideLoading();
                            // Cached failures stay silent; a live failure shows its reason as a
                            // toast.
                            if (!isCache) {
                                ToastUtils.show(replyAdapter.context, reason);
                            }
                        }
                    }
                }

                @Override
                public void onProgress(Object object, long totalBytes, long downloadedBytes, String url) {
                }
            });
        }
    }

    /**
     * Asks for confirmation. Only index 1 from the dialog sends the clear request, and a failed
     * request leaves the list as it is.
     */
    private void showClearDialog() {
        DialogBuilder.getInstance().show(this, null, getString(R.string.clear_confirm), getString(R.string.cancel), 0, getString(R.string.clear), 0, new DialogBuilder.DialogListener() {
            @Override
            public void onClick(int index) {
                if (index == 1) {
                    TextRequestBuilder request = new TextRequestBuilder(this, new ClearResponse()).setMaxLength(0);
                    RequestManager.getInstance().submitTarget(MomentsNoticeActivity.this.requestTag, request, new RequestCallback() {
                        @Override
                        public void onSuccess(Object object, ApiResponse item, boolean isCache, String raw) {
                            if (!MomentsNoticeActivity.this.isActivityDestroyed()) {
                                // Playback is released first, because the row of any playing reply
                                // is about to disappear.
                                AudioPlayer.getInstance().release();
                                ClearResponse clearResponse = (ClearResponse) item;
                                if (clearResponse != null && clearResponse.code == ApiResponse.CODE_SUCCESS && MomentsNoticeActivity.this.adapter != null) {
                                    MomentsNoticeActivity.this.adapter.clearReplies();
                                    // Once the list is emptied, the footer moves to its no-more
                                    // state.
                                    MomentsNoticeActivity.this.adapter.showFooterNoMore();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Object object, boolean isCache, String reason, String url) {
                        }

                        @Override
                        public void onProgress(Object object, long totalBytes, long downloadedBytes, String url) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the title and the clear button text, then attaches a vertical layout manager and the
     * adapter. enableLoadMore runs last, so the footer starts in state 0.
     */
    private void initViews() {
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(getResources().getString(R.string.message));
        ((ASWTextView) findViewById(R.id.rightTextView)).setText(getResources().getString(R.string.clear));
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.layoutManager = new ASWLinearLayoutManager(this);
        this.layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new ReplyAdapter(this);
        this.adapter.setNoMoreHint(getString(R.string.show_all_content));
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.enableLoadMore();
    }

    private void playDownloadedRecord(MomentsReplyEntity momentsReplyEntity, boolean downloaded, String filePath) {
        // Only play if the user has not tapped another voice reply meanwhile
        if (downloaded && this.playingView != null) {
            if (((MomentsReplyEntity) this.playingView.getTag()) == momentsReplyEntity) {
                momentsReplyEntity.infoLevel = 1;
                playRecord(momentsReplyEntity, filePath);
            }
        }
    }

    private void setupListeners() {
        findViewById(R.id.rightTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MomentsNoticeActivity.this.showClearDialog();
            }
        });
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MomentsNoticeActivity.this.finish();
            }
        });
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once scrolling stops at the last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisible = MomentsNoticeActivity.this.layoutManager.findLastVisibleItemPosition();
                    // Fires when the last visible position reaches the last adapter position,
                    // which is the footer. With 20 replies that is position 20 of 21 items.
                    // newCount is sent again with every later page.
                    if (MomentsNoticeActivity.this.layoutManager.getChildCount() > 0 && lastVisible >= MomentsNoticeActivity.this.layoutManager.getItemCount() - 1 && !MomentsNoticeActivity.this.adapter.isLoadingMore()) {
                        if (MomentsNoticeActivity.this.adapter != null) {
                            MomentsNoticeActivity.this.adapter.enableLoadMore();
                        }
                        MomentsNoticeActivity.this.loadReplies(MomentsNoticeActivity.this.newCount);
                    }
                }
            }
        });
    }

    /**
     * Requests the current page, sending count as a string. A non-success answer or a failure puts
     * the footer back in state 1, so a later scroll to the end tries the same page again. An empty
     * page marks the end of the list.
     */
    private void loadReplies(int count) {
        TextRequestBuilder request = new TextRequestBuilder(this, new ReplyListResponse(this.page, count + "")).setMaxLength(0);
        RequestManager.getInstance().submitTarget(this.requestTag, request, new RequestCallback() {
            @Override
            public void onSuccess(Object object, ApiResponse item, boolean isCache, String raw) {
                if (object instanceof MomentsNoticeActivity) {
                    MomentsNoticeActivity activity = (MomentsNoticeActivity) object;
                    if (!activity.isActivityDestroyed()) {
                        ReplyListResponse response = (ReplyListResponse) item;
                        if (response == null || response.code != ApiResponse.CODE_SUCCESS) {
                            if (activity.adapter != null) {
                                activity.adapter.showFooterLoading();
                            }
                        } else if (response.replies == null || response.replies.size() <= 0) {
                            if (activity.adapter != null) {
                                activity.adapter.showFooterNoMore();
                            }
                        } else {
                            // Page 1 replaces the list, so a first load never duplicates rows;
                            // later pages append after the existing ones.
                            if (activity.page == 1) {
                                if (activity.adapter != null) {
                                    activity.adapter.replaceReplies(response.replies);
                                }
                            } else {
                                activity.adapter.appendReplies(response.replies);
                            }
                            // page only advances here, after a non-empty success, so a failed or
                            // empty page is asked for again with the same number.
                            activity.page++;
                            if (activity.adapter != null) {
                                activity.adapter.showFooterLoading();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Object object, boolean isCache, String reason, String url) {
                if (object instanceof MomentsNoticeActivity) {
                    MomentsNoticeActivity activity = (MomentsNoticeActivity) object;
                    if (!activity.isActivityDestroyed() && activity.adapter != null) {
                        activity.adapter.showFooterLoading();
                    }
                }
            }

            @Override
            public void onProgress(Object object, long totalBytes, long downloadedBytes, String url) {
            }
        });
    }

    private void openDetail(MomentsReplyEntity momentsReplyEntity) {
        Intent intent;
        // Category 12 opens the article screen and every other category opens the moment screen;
        // both receive only the infoKey.
        if (momentsReplyEntity.infoCategoryId == 12) {
            intent = new Intent(this, ArticleDetailActivity.class);
        } else {
            intent = new Intent(this, MomentDetailActivity.class);
        }
        intent.putExtra("info_key", momentsReplyEntity.infoKey);
        startActivity(intent);
    }

    private void playRecord(MomentsReplyEntity momentsReplyEntity, String filePath) {
        // Tapping the reply that is already playing only stops it
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().release();
            if (this.playingReply != null && this.playingReply == momentsReplyEntity) {
                this.playingReply.infoLevel = 0;
                return;
            }
        }
        // When the player was busy with another reply, that reply is marked idle and playback
        // moves to the new entity. A null entity only stops playback.
        if (this.playingReply != null) {
            this.playingReply.infoLevel = 0;
        }
        if (momentsReplyEntity == null) {
            return;
        }
        this.playingReply = momentsReplyEntity;
        this.playingReply.infoLevel = 1;
        // Only reached through playDownloadedRecord, which has already checked that playingView is
        // set. If play throws, infoLevel goes back to 0 so the row stops showing as playing.
        try {
            AudioPlayer.getInstance().play(getApplicationContext(), filePath);
            this.playingView.startPlayAnimation(R.drawable.ic_receive_record_animation);
        } catch (IllegalStateException e) {
            this.playingReply.infoLevel = 0;
        } catch (Exception e) {
            this.playingReply.infoLevel = 0;
        }
    }

    private void stopPlaybackUi() {
        if (this.adapter != null) {
            this.adapter.stopPlayingAndRefresh();
        }
    }

    /**
     * replyContent holds either a URL starting with http in any case, which maps to a cache path
     * with .amr appended, or a local path used as is. A non-empty existing file plays at once, and
     * only URL content is downloaded. Content shorter than 4 characters, or a local path with no
     * file, does nothing.
     */
    public void downloadAndPlay(final MomentsReplyEntity momentsReplyEntity) {
        String content = momentsReplyEntity.replyContent;
        if (content.length() >= 4) {
            String filePath = (!content.substring(0, 4).equalsIgnoreCase("http") ? content : CacheManager.getInstance().getCachePath(content) + ".amr");
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                playDownloadedRecord(momentsReplyEntity, true, filePath);
            } else if (content.substring(0, 4).equalsIgnoreCase("http")) {
                // Downloads once with no retries and saves to filePath; on success the response
                // string is passed on as the path to play.
                RequestManager.getInstance().submitUrl(new FileRequestBuilder(this, content).setRetryCount(0).setSavePath(filePath), new RequestCallback() {
                    @Override
                    public void onSuccess(Object object, ApiResponse item, boolean isCache, String response) {
                        if (object instanceof MomentsNoticeActivity) {
                            MomentsNoticeActivity activity = (MomentsNoticeActivity) object;
                            if (!activity.isActivityDestroyed()) {
                                activity.playDownloadedRecord(momentsReplyEntity, true, response);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Object object, boolean isCache, String reason, String url) {
                        if (object instanceof MomentsNoticeActivity) {
                            MomentsNoticeActivity activity = (MomentsNoticeActivity) object;
                            if (!activity.isActivityDestroyed()) {
                                // Passes false so nothing plays; the reason is shown as a toast
                                // only when the failure did not come from the cache.
                                activity.playDownloadedRecord(momentsReplyEntity, false, "");
                                if (!isCache) {
                                    ToastUtils.show(activity, reason);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object object, long totalBytes, long downloadedBytes, String url) {
                    }
                });
            }
        }
    }

    /**
     * Releases the player, marks the started reply idle and puts the last tapped row back on its
     * idle icon.
     */
    public void stopPlayback() {
        AudioPlayer.getInstance().release();
        if (this.playingReply != null) {
            this.playingReply.infoLevel = 0;
        }
        if (this.playingView != null) {
            this.playingView.setStaticImage(R.drawable.ic_left_audio_play3);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null saved state means the system is recreating the activity, and it finishes
        // instead of rebuilding the screen.
        if (bundle != null) {
            finish();
            return;
        }
        // The layout must be set before initViews looks up its views, and setupListeners needs the
        // recyclerView that initViews assigns.
        setContentView(R.layout.activity_moments_notice);
        this.newCount = getIntent().getIntExtra("new_count", 0);
        this.avatarSize = ApiUrls.getIconSize();
        initViews();
        setupListeners();
        // Sets the moments unread value to 0 and posts an event before the first page is
        // requested.
        APP.getCurrentActivity.setMomentsUnread(53, 0);
        EventBus.getDefault().post(new PacketType(12, 0));
        loadReplies(this.newCount);
        // The singleton player calls this listener on completion or error; both mark the playing
        // reply idle and redraw the list. onDestroy removes the listener again.
        AudioPlayer.getInstance().setListener(new PlayerListener() {
            @Override
            public void onProgress(int currentMills, int totalMills) {
            }

            @Override
            public void onComplete() {
                if (playingReply != null) {
                    playingReply.infoLevel = 0;
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String reason) {
                if (playingReply != null) {
                    playingReply.infoLevel = 0;
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The check avoids registering this activity with EventBus a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels the translation requests, then releases the player and removes the listener,
        // because the anonymous listener refers back to this activity.
        RequestManager.getInstance().cancelTarget(this.cancelTag);
        AudioPlayer.getInstance().release();
        AudioPlayer.getInstance().setListener(null);
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        // Stops playback whenever the screen leaves the foreground; the list and the last tapped
        // row are both reset to idle.
        super.onPause();
        stopPlaybackUi();
        stopPlayback();
    }

    /**
     * Runs on the main thread. Only events with code 7000, the code given to the composer intent,
     * show the toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void replyEventBus(ReplyEvent replyEvent) {
        if (replyEvent != null && !isActivityDestroyed() && replyEvent.eventCode == 7000) {
            ToastUtils.show(this, R.string.reply_success);
        }
    }
}
