/*
 * Shows one moment as a full article page: the moment is either fetched from the server by the key
 * in the launching intent or taken as already set in momentsEntity, and ArticleAdapter renders its
 * blocks in a vertical RecyclerView. A bottom bar shows reply, like and tip counts and offers
 * reply, like, forward and tip actions, while a menu button offers report, block and a promotion
 * page. momentsEntity is the shared state: the EventBus subscribers and the like action change it
 * and then call updateView to redraw the counters. initUI must run before updateUI or updateView,
 * because both use the views it looks up.
 */
package com.zendatec.sweetalk.moments;

import app.config.ApiUrls;
import app.util.ScreenUtils;

import moment.ArticleAdapter;
import moment.ArticleBlock;
import moment.MomentLikeRequest;
import app.valrara.MomentDetailResponse;
import app.valrara.MomentTag;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.moments2.BlockCustomerRequest;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.TabMenuActivity;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.help.InfoReportActivity;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareDialogActivity;
import com.zendatec.sweetalk.views.PictureShowActivity;

import app.callback.RequestCallback;

import notification.NotificationIds;

import app.download.TextRequestBuilder;
import app.download.ApiResponse;
import app.download.RequestManager;

import toast.ToastUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pay.PayTipHelper;

import org.greenrobot.eventbus.ThreadMode;


import userprofile.PacketType;
import userprofile.MomentsRecord;
import event.ShareState;

import app.popup.DialogBuilder;
import app.popup.AnchoredPopupMenu;

public class ArticleDetailActivity extends SlideActivity {
    /**
     * Read from the "info_key" extra; when non-empty the moment is loaded from the server, when
     * empty the screen renders momentsEntity as it already stands.
     */
    private String infoKey;
    /**
     * The moment on screen; replaced wholesale by the fetched one on success, and read at click
     * time by every handler set up in initUI, so handlers always see the latest loaded entity.
     */
    public MomentsEntity momentsEntity;
    /**
     * Built once, on the first updateUI call that has a moment; later calls only hand it the new
     * entity through setMoment.
     */
    private ArticleAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first updateUI builds the adapter, which is why onDestroy checks it;
     * gotoPosition is reached only through the adapter's callback, so by then it is set.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Bottom action bar, made visible only once updateUI has a moment to show.
     */
    private View operView;

    private ASWImageView likeIconView;
    private ASWTextView replyCountView;
    private ASWTextView likeCountView;
    private ASWTextView tipCountView;

    private ASWImageView rightImageView;
    /**
     * Set from the "is_third_start" extra; when true, slide-back is turned off in onCreate and
     * onDestroy starts TabMenuActivity.
     */
    private boolean isThirdStart = false;

    /**
     * Marks the block request so onDestroy can cancel it through RequestManager.cancelTarget.
     */
    private Object blockRequestTag = new Object();
    /** Whether a swipe from the left edge closes this screen (not when another app opened it). */
    private boolean slideBackEnabled = true;
    /**
     * Marks the like request so onDestroy can cancel it the same way as the block request.
     */
    private Object likeRequestTag = new Object();
    /**
     * Holder whose unfollow waits for the user to confirm; the dialog listener reads this field,
     * so a newer onCancelFollow replaces it before an older dialog is answered.
     */
    private ArticleAdapter.MomentHolder pendingHolder;

    @Override
    public boolean isSlideBackEnabled() {
        return slideBackEnabled;
    }

    /**
     * Reacts only to events with major 1 and minor 134, bumping the tip count locally without
     * refetching; for example tipCount 4 becomes 5 and tipCountView then shows "5". Events
     * arriving after destruction are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType intEvent) {
        if (null == intEvent) {
            return;
        }
        if (this.isActivityDestroyed()) {
            return;
        }
        if (intEvent.minor == 134 && intEvent.major == 1) {
            momentsEntity.tipCount++;
            updateView();
        }
    }

    /**
     * Copies only commentCount, and only from KIND_UPDATED records about the same moment; other
     * kinds, other moments and records without a moment are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void momentEventBus(MomentsRecord momentEvent) {
        if (null == momentEvent) {
            return;
        }
        if (momentEvent.kind == MomentsRecord.KIND_UPDATED && null != momentsEntity && null != momentEvent.moments
                && TextUtils.equals(momentsEntity.infoId, momentEvent.moments.infoId)) {
            momentsEntity.commentCount = momentEvent.moments.commentCount;
            updateView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != savedInstanceState) {
            //被系统回收后恢复时不再重新进入详情页，直接结束
            this.finish();
            return;
        }
        // Both extras are read only when an intent exists; without one, infoKey stays null and
        // isThirdStart stays false.
        Intent intent = getIntent();
        if (null != intent) {
            infoKey = intent.getStringExtra("info_key");
            isThirdStart = getIntent().getBooleanExtra("is_third_start", false);
        }
        // With neither a key to fetch nor an entity to show there is nothing to display, so the
        // screen finishes before any layout is set or events are registered.
        if (TextUtils.isEmpty(infoKey) && null == momentsEntity) {
            this.finish();
            return;
        }
        if (isThirdStart) {
            slideBackEnabled = false;
        }
        setContentView(R.layout.activity_article_detail);
        // Clears the moment notification, identified by NotificationIds.momentNotificationId, once
        // this page opens.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationIds.momentNotificationId);
        this.initUI();
        // No key means the entity is already present and is drawn at once; with a key, loading is
        // shown here and again inside getMomentDetail, and updateUI runs only when the response
        // arrives.
        if (TextUtils.isEmpty(infoKey)) {
            updateUI();
        } else {
            showLoading(getString(R.string.loading));
            getMomentDetail();
        }
        // Registration comes after initUI, so subscriber callbacks that call updateView find their
        // views already bound.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any like or block request still tied to these tags, so no more work is started
        // for them after the screen is gone.
        RequestManager.getInstance().cancelTarget(likeRequestTag);
        RequestManager.getInstance().cancelTarget(blockRequestTag);
        EventBus.getDefault().unregister(this);
        if (null != layoutManager) {
            //释放掉mask控件中的内存
            int counts = layoutManager.getChildCount();
            for (int i = 0; i < counts; i++) {
                View child = layoutManager.getChildAt(i);
                if (null == child) {
                    continue;
                }
                if (child.getTag() instanceof ArticleAdapter.MomentViewHolder) {
                    ArticleAdapter.MomentViewHolder holder = (ArticleAdapter.MomentViewHolder) child.getTag();
                    if (null != holder.maskImageView) {
                        holder.maskImageView.release();
                    }
                }
            }
        }
        if (isThirdStart) {
            // When another app opened this screen, closing it starts TabMenuActivity.
            Intent it = new Intent(this, TabMenuActivity.class);
            startActivity(it);
        }
    }

    public void getMomentDetail() {
        // Submits a MomentDetailResponse request for infoKey with setMaxLength(4) under
        // requestTag; the callbacks get the activity back as tag and check it is still alive
        // before touching the UI.
        showLoading(getString(R.string.loading));
        MomentDetailResponse request = new MomentDetailResponse(infoKey);
        TextRequestBuilder apiRequest = new TextRequestBuilder(this, request);
        RequestManager.getInstance().submitTarget(requestTag, apiRequest.setMaxLength(4), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean isCachedData, String raw) {
                if (tag instanceof ArticleDetailActivity) {
                    ArticleDetailActivity activity = (ArticleDetailActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    MomentDetailResponse res = (MomentDetailResponse) response;
                    // Only a success code with a non-null moment replaces the entity and redraws;
                    // a success with no moment just hides loading, and any other code shows the
                    // server's message.
                    if (null != res && res.code == ApiResponse.CODE_SUCCESS) {
                        MomentsEntity item = res.moment;
                        if (null != item) {
                            activity.momentsEntity = item;
                            activity.updateUI();
                        }
                    } else if (null != res) {
                        ToastUtils.show(activity, res.msg);
                    }
                }
            }

            @Override
            public void onProgress(Object tag, long total_bytes, long downloaded_bytes, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean isCachedData, String errMsg, String url) {
                if (tag instanceof ArticleDetailActivity) {
                    BaseActivity activity = (ArticleDetailActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    // A failure of cached data stays silent; only a failed live request shows
                    // errMsg to the user.
                    if (!isCachedData) {
                        ToastUtils.show(activity, errMsg);
                    }
                }
            }
        });
    }

    /**
     * 点赞
     */
    private void approveMoment() {
        // The like is applied locally and drawn before the request is sent; for example likeCount
        // 0 becomes 1, likeCountView appears with "1" and the icon switches to the liked image.
        // The request callbacks below are empty, so the server's answer does not change what is
        // shown.
        momentsEntity.isLike = 1;
        momentsEntity.likeCount++;
        updateView();

        // The icon grows from its current scale to 1.5 while fading from fully visible to
        // invisible over 500 ms, speeding up as it goes; onAnimationEnd restores alpha and scale
        // to 1 so the liked icon reappears at normal size.
        AnimatorSet likeAnimatorSet = new AnimatorSet();
        //渐变消失
        ObjectAnimator alphoAnimator = ObjectAnimator.ofFloat(likeIconView, "alpha", 1.0F, 0.0F);
        //放大效果的动画
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(likeIconView, "scaleX", likeIconView.getScaleX(), 1.5f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(likeIconView, "scaleY", likeIconView.getScaleY(), 1.5f);
        likeAnimatorSet.setDuration(500);
        likeAnimatorSet.setInterpolator(new AccelerateInterpolator());
        likeAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                likeIconView.setAlpha(1.0F);
                likeIconView.setScaleX(1.0F);
                likeIconView.setScaleY(1.0F);
                likeIconView.requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        likeAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphoAnimator);
        likeAnimatorSet.start();


        // Sends the moment's infoId and its author's custId under likeRequestTag so onDestroy can
        // cancel it.
        MomentLikeRequest request = new MomentLikeRequest(momentsEntity.infoId, momentsEntity.custId);
        TextRequestBuilder apiRequest = new TextRequestBuilder(this, request);
        RequestManager.getInstance().submitTarget(likeRequestTag, apiRequest.setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean isCachedData, String raw) {
            }

            @Override
            public void onProgress(Object tag, long total_bytes, long downloaded_bytes, String url) {
            }

            @Override
            public void onFailure(Object tag, boolean isCachedData, String errMsg, String url) {
            }
        });
    }

    private void forwardTo(MomentsEntity entity) {
        // The share image is the first file's label, or an empty string when the moment has no
        // files.
        String iconUrl = "";
        if (entity.files.size() > 0) {
            MomentTag iconItem = entity.files.get(0);
            iconUrl = iconItem.label;
        }
        // Static share source value set before the share screen opens.
        ShareState.shareFrom = 9;
        ShareDataEntity sdata = new ShareDataEntity();
        //标题
        String title = entity.urlTitle;
        if (TextUtils.isEmpty(title)) {
            sdata.title = getResources().getString(R.string.share_title);
            sdata.description = getResources().getString(R.string.share_desc);
        } else {
            // Long titles are cut for the share title only; a 45-character title becomes its first
            // 30 characters plus "...", 33 in all, while description keeps the full text.
            if (title.length() > 30) {
                sdata.title = title.substring(0, 30) + "...";
            } else {
                sdata.title = title;
            }
            sdata.description = title;
        }
        sdata.userName = entity.custName;
        sdata.userLabel = entity.custId;
        sdata.userAvatar = ApiUrls.getAvatarUrl(entity.custId);
        sdata.infoId = entity.infoId;
        sdata.url = ApiUrls.getMomentShareUrl(APP.getInstance().getCustDisplayId(), entity.infoKey);
        sdata.imageUrl = iconUrl;
        Intent it = new Intent();
        it.setClass(this, ShareDialogActivity.class);
        // The ShareDataEntity is wrapped in a Bundle under "data", and that Bundle is put under
        // the "data" extra, so the receiver must unwrap both levels.
        Bundle bd = new Bundle();
        bd.putParcelable("data", sdata);
        it.putExtra("data", bd);
        it.putExtra("is_sweetalk", true);
        startActivity(it);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in); //淡出淡入动画效果
    }

    /**
     * 滑动到指定条目
     */
    private void gotoPosition(int gotoPosition) {
        // Three cases: a target at or above the first visible row, or below the last one, is
        // brought into view with scrollToPosition; a target already on screen is scrolled by its
        // child's top so it lines up with the top edge. With first visible 3 and target 5, child
        // index 2 is used and, if its top is 400, the list scrolls by 400 pixels.
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        if (gotoPosition <= firstPosition) {
            recyclerView.scrollToPosition(gotoPosition);
        } else if (gotoPosition <= lastPosition) {
            int top = recyclerView.getChildAt(gotoPosition - firstPosition).getTop();
            recyclerView.scrollBy(0, top);
        } else {
            recyclerView.scrollToPosition(gotoPosition);
        }
    }

    private void updateView() {
        //更新数据
        if (null == momentsEntity) {
            return;
        }
        // Each count is shown only when above zero; zero or a negative value hides its view
        // instead of showing "0".
        if (momentsEntity.commentCount > 0) {
            replyCountView.setText(momentsEntity.commentCount + "");
            replyCountView.setVisibility(View.VISIBLE);
        } else {
            replyCountView.setVisibility(View.GONE);
        }
        if (momentsEntity.likeCount > 0) {
            likeCountView.setText(momentsEntity.likeCount + "");
            likeCountView.setVisibility(View.VISIBLE);
        } else {
            likeCountView.setVisibility(View.GONE);
        }
        if (momentsEntity.tipCount > 0) {
            tipCountView.setText(momentsEntity.tipCount + "");
            tipCountView.setVisibility(View.VISIBLE);
        } else {
            tipCountView.setVisibility(View.GONE);
        }
        // isLike 1 shows the liked icon; any other value shows the unliked one.
        if (momentsEntity.isLike == 1) {
            likeIconView.setImageResource(R.drawable.ic_moment_like);
        } else {
            likeIconView.setImageResource(R.drawable.ic_moments_unlike);
        }
    }

    private void viewBigImg(ArticleBlock entity) {
        //大图显示
        if (momentsEntity.files.size() == 0) {
            return;
        }
        // index starts at 0, so a picture block whose content matches no file opens the viewer on
        // the first image; with several case-insensitive matches, the last one found sets index.
        int index = 0;
        ArrayList<MomentTag> images = momentsEntity.files;
        ArrayList<String> imageStrs = new ArrayList<String>();
        ArrayList<String> smallImages = new ArrayList<String>();
        for (MomentTag item : images) {
            if (item.value.equalsIgnoreCase(entity.content)) {
                index = images.indexOf(item);
            }
            // Both lists receive the same file values, so the viewer gets identical full and small
            // image lists.
            imageStrs.add(item.value);
            smallImages.add(item.value);
        }


        Intent it = new Intent(this, PictureShowActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing PictureShowActivity on the back stack instead
        // of stacking a new one above it.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("index", index);
        it.putStringArrayListExtra("imgList", imageStrs);
        it.putStringArrayListExtra("imgListSmall", smallImages);
        startActivity(it);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
    }

    private void operateMoment(View v, final int offsetSub) {
        //事件菜单显示
        ArrayList<AnchoredPopupMenu.MenuItem> menus = new ArrayList<AnchoredPopupMenu.MenuItem>();
        AnchoredPopupMenu.MenuItem reportItem = new AnchoredPopupMenu.MenuItem();
        reportItem.iconRes = R.drawable.ic_pop_report;
        reportItem.title = getString(R.string.report_dynamic);
        menus.add(reportItem);

        AnchoredPopupMenu.MenuItem blockItem = new AnchoredPopupMenu.MenuItem();
        blockItem.iconRes = R.drawable.ic_pop_block;
        blockItem.title = getString(R.string.block_person);
        menus.add(blockItem);

        AnchoredPopupMenu.MenuItem adItem = new AnchoredPopupMenu.MenuItem();
        adItem.iconRes = R.drawable.ic_pop_ad;
        adItem.title = getString(R.string.increase_visits);
        menus.add(adItem);
        AnchoredPopupMenu.getInstance().showWithListener(this, v, menus, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                if (position == 0) {
                    Intent it = new Intent(ArticleDetailActivity.this, InfoReportActivity.class);
                    // The report screen gets the moment's infoId with module id "1".
                    it.putExtra("info_id", momentsEntity.infoId);
                    it.putExtra("module_id", "1");
                    ArticleDetailActivity.this.startActivity(it);
                } else if (position == 1) {
                    //屏蔽
                    DialogBuilder.getInstance().show(ArticleDetailActivity.this, null, ArticleDetailActivity.this.getString(R.string.block_person_alert), ArticleDetailActivity.this.getString(R.string.cancel), 0, ArticleDetailActivity.this.getString(R.string.sure), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int position) {
                            // Only dialog position 1 runs the block; any other position closes the
                            // dialog with no request.
                            if (position == 1) {
                                //屏蔽用户
                                blockMoment(momentsEntity);
                            }
                        }
                    });
                } else if (position == 2) {
                    //相应站点
                    Intent it = new Intent(ArticleDetailActivity.this, WebViewActivity.class);
                    // Opens the promotion page built from this moment's infoId in the in-app web
                    // view.
                    String gotoUrl = ApiUrls.getPromoteUrl(momentsEntity.infoId);
                    it.putExtra("url", gotoUrl);
                    ArticleDetailActivity.this.startActivity(it);
                }
            }
        });
    }

    public void blockMoment(final MomentsEntity momentsEntity) {
        // The parameter shadows the field: the request blocks the parameter's author, while the
        // success path posts and finishes using the activity's own momentsEntity.
        showLoading(getString(R.string.loading));
        BlockCustomerRequest request = new BlockCustomerRequest(momentsEntity.custId);
        TextRequestBuilder apiRequest = new TextRequestBuilder(this, request);
        RequestManager.getInstance().submitTarget(blockRequestTag, apiRequest.setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean isCachedData, String raw) {
                if (tag instanceof ArticleDetailActivity) {
                    ArticleDetailActivity activity = (ArticleDetailActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    BlockCustomerRequest res = (BlockCustomerRequest) response;
                    // A null response hides loading and leaves the page open with no message.
                    if (null == res) {
                        return;
                    }
                    // On success, other subscribers get a MomentsRecord KIND_DELETED with this moment, and
                    // then the page closes because its author is now blocked.
                    if (res.code == ApiResponse.CODE_SUCCESS) {
                        if (null != activity.momentsEntity) {
                            EventBus.getDefault().post(new MomentsRecord(MomentsRecord.KIND_DELETED, activity.momentsEntity));
                        }
                        activity.finish();
                    } else {
                        ToastUtils.show(activity, res.msg);
                    }
                }
            }

            @Override
            public void onProgress(Object tag, long total_bytes, long downloaded_bytes, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean isCachedData, String errMsg, String url) {
                if (tag instanceof ArticleDetailActivity) {
                    BaseActivity activity = (ArticleDetailActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    // Unlike the detail fetch, every failure here shows errMsg, cached or not.
                    ToastUtils.show(activity, errMsg);
                }
            }
        });
    }

    public void initUI() {
        // Views are looked up once here; updateUI and updateView depend on these fields being set.
        likeIconView = (ASWImageView) findViewById(R.id.likeIV);
        replyCountView = (ASWTextView) findViewById(R.id.replyCountTV);
        likeCountView = (ASWTextView) findViewById(R.id.likeCountTV);
        tipCountView = (ASWTextView) findViewById(R.id.tipCountTV);

        operView = findViewById(R.id.operLL);
        // Opens the reply list popup with the moment wrapped in a Bundle under "data", and with no
        // transition animation.
        findViewById(R.id.replyLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ArticleDetailActivity.this, MomentReplyPopActivity.class);
                Bundle bd = new Bundle();
                bd.putParcelable("data", momentsEntity);
                it.putExtra("data", bd);
                it.putExtra("is_light_bar", true);
                startActivity(it);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.writeReplyTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reply composer with the moment and event code 4000, again with no
                // transition animation.
                Intent intent = new Intent(ArticleDetailActivity.this, PopReplyActivity.class);
                Bundle bd = new Bundle();
                bd.putParcelable("data", momentsEntity);
                intent.putExtra("data", bd);
                intent.putExtra("is_light_bar", true);
                intent.putExtra("event_code", 4000);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        findViewById(R.id.likeLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A moment with a positive momentId but no infoId is skipped by like, forward and
                // tip alike.
                if (momentsEntity.momentId > 0 && TextUtils.isEmpty(momentsEntity.infoId)) {
                    return;
                }
                // Only an unliked moment (isLike 0) can be liked; there is no unlike path on this
                // button.
                if (momentsEntity.isLike == 0) {
                    approveMoment();
                }
            }
        });
        findViewById(R.id.forwardLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (momentsEntity.momentId > 0 && TextUtils.isEmpty(momentsEntity.infoId)) {
                    return;
                }
                forwardTo(momentsEntity);
            }
        });
        findViewById(R.id.payTipLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == momentsEntity) {
                    return;
                }
                if (momentsEntity.momentId > 0 && TextUtils.isEmpty(momentsEntity.infoId)) {
                    return;
                }
                // Opens the tip dialog for the author and infoKey with 134, the same value
                // intEventBus listens for as its minor code.
                PayTipHelper.showPayTip(ArticleDetailActivity.this, 134, momentsEntity.custId, momentsEntity.infoKey, 0);
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        rightImageView = (ASWImageView) findViewById(R.id.rightImageView);
        rightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //操作
                if (null == momentsEntity) {
                    return;
                }
                // Sixteen dp are converted to pixels and handed to the menu as its offset.
                int offsetSub = ScreenUtils.dpToPx(16.0F);
                operateMoment(v, offsetSub);
            }
        });
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleDetailActivity.this.finish();
            }
        });
    }

    /**
     * 更新UI
     */
    public void updateUI() {
        // Does nothing until a moment exists, so the empty-key start and the fetch callback can
        // both call it.
        if (null == momentsEntity) {
            return;
        }
        // The menu button is hidden when the moment's author matches the current user's id,
        // compared ignoring case, since report and block target the author.
        if (momentsEntity.custId.equalsIgnoreCase(APP.getCurrentActivity.getCustId())) {
            rightImageView.setVisibility(View.GONE);
        } else {
            rightImageView.setVisibility(View.VISIBLE);
        }
        operView.setVisibility(View.VISIBLE);
        updateView();
        // Layout manager and adapter are created only on the first call; repeat calls such as
        // after a refetch reuse them and just pass the entity to setMoment below.
        if (null == adapter) {
            layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ArticleAdapter(this, false, momentsEntity, new ArticleAdapter.MomentAdapterListener() {
                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadFinished() {
                    // The adapter signals when its content has loaded, which hides the loading
                    // shown in onCreate and getMomentDetail.
                    ArticleDetailActivity.this.hideLoading();
                }

                @Override
                public void onScrollTo(int postion) {
                    // Negative positions from the adapter are ignored, so gotoPosition only sees
                    // valid indexes.
                    if (postion < 0) {
                        return;
                    }
                    gotoPosition(postion);
                }

                @Override
                public void onBlockLongClick(ArticleBlock entity) {

                }

                @Override
                public void onBlockClick(ArticleBlock entity) {
                    // Only picture blocks open the image viewer; other block clicks do nothing
                    // here.
                    if (entity.isPic) {
                        //图片显示
                        viewBigImg(entity);
                    }
                }

                @Override
                public void onSendContent(String content) {
                    // Sending content only shows loading here; nothing in this listener hides it
                    // again.
                    ArticleDetailActivity.this.showLoading(ArticleDetailActivity.this.getString(R.string.loading));
                }

                @Override
                public void onCancelFollow(ArticleAdapter.MomentHolder viewHolder) {
                    //取消关注
                    //提示取消关注
                    pendingHolder = viewHolder;
                    DialogBuilder.getInstance().show(ArticleDetailActivity.this, null, ArticleDetailActivity.this.getString(R.string.confirm_cancel_follow), ArticleDetailActivity.this.getString(R.string.cancel), 0, ArticleDetailActivity.this.getString(R.string.ok), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int position) {
                            if (position == 1) {
                                pendingHolder.cancelFollow();
                            }
                        }
                    });
                }
            });
            recyclerView.setAdapter(adapter);
        }
        // Runs on every call, including the first, so the adapter always holds the latest loaded
        // moment.
        adapter.setMoment(momentsEntity);
    }
}
