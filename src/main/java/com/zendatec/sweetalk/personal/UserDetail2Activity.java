/*
 * Shows another user's profile page: it reads the target user id and friend-request parameters
 * from the launching Intent, fetches the user's details from the server, then fills the header and
 * builds a three-tab pager (info, pictures, moments). A bottom action button and a top-right popup
 * menu drive the friend actions: accept a request, apply to add, open the chat, block, unblock,
 * delete. Each action posts a request through RequestManager, and its callback checks that the
 * activity is still alive, hides the loading overlay and updates userEntity and the button label.
 * Order matters: parseIntent must set custId before initViews and requestUserInfo run, and the
 * pager, tab and action-button listeners are bound only after a successful detail response has set
 * userEntity. EventBus registration in onCreate pairs with unregistration in onDestroy, which also
 * cancels tagged requests and may post a follow-up event depending on pendingAction.
 */
package com.zendatec.sweetalk.personal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import adapter.TabPagerAdapter;
import app.api.CustomerDetailRequest;
import cache.CacheManager;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import app.chat.ChatMsgFormatter;
import app.chat.DeleteChatRequest;
import app.chat.TranslateRequest;
import app.config.ApiUrls;
import app.db.ChatDao;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import app.moments.MomentsContentFragment;
import app.moments2.AddFriendRequest;
import app.moments2.ApplyFriendRequest;
import app.moments2.BlockCustomerRequest;
import app.moments2.FriendStatusRequest;
import app.moments2.PicFragment;
import app.moments2.UnblockCustomerRequest;
import app.moments2.UserInfoFragment;
import app.callback.RequestCallback;
import app.popup.AnchoredPopupMenu;
import app.popup.DialogBuilder;
import toast.ToastUtils;
import app.util.ScreenUtils;
import app.util.TextUtil;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.ASWViewPager;
import com.alvotor.ui.MaskImageView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.help.InfoReportActivity;
import com.zendatec.sweetalk.protocol.Chat;
import com.zendatec.sweetalk.protocol.ChatMsg;
import com.zendatec.sweetalk.protocol.FriendInfo;
import com.zendatec.sweetalk.talk.ChatGestureListener;
import com.zendatec.sweetalk.talk.ForwardMsgActivity;
import com.zendatec.sweetalk.talk.MessageListActivity;
import com.zendatec.sweetalk.talk.ServiceNoticeActivity;
import com.zendatec.sweetalk.views.ASWNestedScrollView;
import com.zendatec.sweetalk.views.PictureShowActivity;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import userprofile.PacketType;
import userprofile.StringEvent;
import userprofile.TimedText;
import userprofile.TimedValue;

import java.util.ArrayList;

public class UserDetail2Activity extends SlideActivity {
    /**
     * Profile returned by the detail request; it stays null until that request succeeds, which is
     * why the menu and action handlers return early on null.
     */
    public UserEntity userEntity;

    /**
     * Id of the viewed user as a string; an empty value makes parseIntent close the page, so every
     * method after setup can assume it is non-empty.
     */
    public String custId; // 他人用户custId
    /**
     * When non-empty, the action button reads "accept" and a tap sends AddFriendRequest with this
     * value; it is cleared once the accept succeeds.
     */
    public String auth; // 申请添加好友认证码
    /**
     * Sent with ApplyFriendRequest; parseIntent turns null or empty into "" so the request never
     * carries null.
     */
    public String scanAuth; // 扫描二维码认证码
    /**
     * Read from the Intent extra "friend_type_id" with default 0, and sent only by
     * sendAddFriendRequest.
     */
    public int friendTypeId;
    /**
     * Status supplied by the caller; only the value 1 has an effect, skipping the server status
     * lookup and forcing userEntity.friendStatus to 1.
     */
    public int friendStatus = 0; // 好友状态
    public String fromSource; // 来源

    /**
     * Receives the introduction text's touch events through touchListener; its long-press callback
     * opens the translate/copy popup.
     */
    public GestureDetector gestureDetector;
    /**
     * True while the nested scroll view reports ACTION_MOVE and false after UP or CANCEL;
     * onLongPress checks it so that a drag across the introduction does not open the popup.
     */
    public boolean touchActive = false;

    public ASWImageView pageLoadingImage;
    public View pageLoadingView, placeholderView;
    public LinearLayout contentLayout, menuLayout, headerLayout; // 滑动布局和菜单栏
    public ASWViewPager viewPager;
    public ASWNestedScrollView nestedScroll;
    public ASWTextView addFriendText, introduceText, nameText, authText;
    public ASWImageView sexImage, infoView, momentsView, picView, rightImage;
    public MaskImageView countryImage;
    public RoundedImageView avatarView;

    /**
     * Fragment references kept so that requestUserInfo can hand the user to userFragment and
     * onResume can reach momentsFragment; all three are replaced on each initFragments call.
     */
    public UserInfoFragment userFragment;
    public PicFragment picFragment;
    public MomentsContentFragment momentsFragment;
    /**
     * Parallel lists: entry i of fragments pairs with title i, and the order 0 info, 1 pictures, 2
     * moments is the numbering used by setCurrentPage and setTabSelected.
     */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    public ArrayList<String> fragmentTitles = new ArrayList<String>();
    public TabPagerAdapter pagerAdapter;

    /**
     * Read in onDestroy to decide which StringEvent to post: 2 (set after a successful apply)
     * posts code 7, 1 posts code 8, and any other value posts nothing.
     */
    public int pendingAction = 0;
    /**
     * These tags identify requests submitted with submitTarget, so that onDestroy can cancel them
     * by tag and their callbacks do not run against a finished page.
     */
    public Object userInfoTag = new Object();
    public Object addFriendTag = new Object();
    public Object friendStatusTag = new Object();
    public Object deleteTag = new Object();
    public Object blockTag = new Object();

    /**
     * Created on the thread that builds the activity, so the delayed loading task runs on the UI
     * thread.
     */
    public Handler handler = new Handler();

    /**
     * Local chat and friend store, used to open or delete the conversation, read the friend's memo
     * and record an accepted friendship.
     */
    public ChatDao chatStore = new ChatDao();

    /**
     * Runs one second after showPageLoading. It makes the full-page loading view visible and
     * starts its frame animation, so a response that arrives within that second never shows the
     * indicator, because hidePageLoading removes the pending task.
     */
    public Runnable hideLoadingTask = new Runnable() {
        @Override
        public void run() {
            if (null != pageLoadingView) {
                pageLoadingView.setVisibility(View.VISIBLE);
            }

            if (null != pageLoadingImage) {
                AnimationDrawable animationDrawable = (AnimationDrawable) pageLoadingImage.getBackground();
                if (null != animationDrawable) {
                    animationDrawable.start();
                }
            }
        }
    };

    /**
     * Rebuilds the three tabs from scratch each time a detail response succeeds. Both lists are
     * cleared first so that a reload (for example after onNewIntent with another id) does not
     * append a second set. Every fragment receives custId as "cust_id" in its arguments.
     */
    private void initFragments() {
        this.fragments.clear();
        this.fragmentTitles.clear();

        // 个人信息
        this.userFragment = new UserInfoFragment();
        Bundle userBundle = new Bundle();
        userBundle.putString("cust_id", custId);
        this.userFragment.setArguments(userBundle);
        this.fragments.add(this.userFragment);
        this.fragmentTitles.add("user");

        // 图片
        this.picFragment = new PicFragment();
        Bundle picBundle = new Bundle();
        picBundle.putString("cust_id", custId);
        this.picFragment.setArguments(picBundle);
        this.fragments.add(this.picFragment);
        this.fragmentTitles.add("pic");

        // 动态
        this.momentsFragment = new MomentsContentFragment();
        Bundle momentsBundle = new Bundle();
        // Only the moments fragment also gets "fragment_index" 3 in its arguments.
        momentsBundle.putInt("fragment_index", 3);
        momentsBundle.putString("cust_id", custId);
        this.momentsFragment.setArguments(momentsBundle);
        this.fragments.add(this.momentsFragment);
        this.fragmentTitles.add("moment");

        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.fragments, this.fragmentTitles);
        // One page on each side is kept alive; with three tabs, the middle page holds both
        // neighbours in memory.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(this.pagerAdapter);
        // Resetting currentPage to -1 lets the setCurrentPage(1) that follows in requestUserInfo
        // pass its same-page check even if page 1 was the previous value.
        this.currentPage = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        // Pads the root view by the system bar insets so the header and the bottom button are not
        // drawn beneath the status or navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 解析参数
        if (!parseIntent()) {
            // parseIntent has already finished the activity when no id is found; returning here
            // skips initViews, which reads custId, and skips EventBus registration.
            return;
        }
        // 初始化View
        initViews();

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });
        // The menu needs userEntity to choose its block/unblock and delete entries, so a tap
        // before the detail response arrives is ignored.
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == userEntity) {
                    return;
                }
                showMoreMenu(v);
            }
        });

        // EventBus throws if the same subscriber is registered twice, so the registration is
        // guarded.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }

        requestUserInfo();
    }

    /**
     * Builds the popup items in a fixed order so that the selected position maps to an action: 0
     * shares the card, 1 reports, 2 blocks or unblocks, and 3 deletes. Item 3 exists only when
     * userEntity.friendStatus is 1. The caller must ensure userEntity is non-null. For example, a
     * blocked non-friend gets three items (share, report, unblock), and position 2 calls
     * requestUnblock.
     */
    public final void showMoreMenu(View view) {
        ArrayList<AnchoredPopupMenu.MenuItem> items = new ArrayList<AnchoredPopupMenu.MenuItem>();
        AnchoredPopupMenu.MenuItem shareItem = new AnchoredPopupMenu.MenuItem();
        shareItem.iconRes = R.drawable.ic_pop_card;
        shareItem.title = getString(R.string.share_card);
        items.add(shareItem);
        AnchoredPopupMenu.MenuItem informItem = new AnchoredPopupMenu.MenuItem();
        informItem.iconRes = R.drawable.ic_pop_report;
        informItem.title = getString(R.string.inform);
        items.add(informItem);
        // isBlack 2 is the value that a successful block sets and a successful unblock clears, so
        // the third item always offers the opposite of the current state.
        if (userEntity.isBlack == 2) {
            AnchoredPopupMenu.MenuItem unblockItem = new AnchoredPopupMenu.MenuItem();
            unblockItem.iconRes = R.drawable.ic_pop_unblock;
            unblockItem.title = getString(R.string.unblock);
            items.add(unblockItem);
        } else {
            AnchoredPopupMenu.MenuItem blockItem = new AnchoredPopupMenu.MenuItem();
            blockItem.iconRes = R.drawable.ic_pop_block;
            blockItem.title = getString(R.string.block);
            items.add(blockItem);
        }
        if (userEntity.friendStatus == 1) {
            AnchoredPopupMenu.MenuItem delItem = new AnchoredPopupMenu.MenuItem();
            delItem.iconRes = R.drawable.ic_pop_del;
            delItem.title = getString(R.string.delete_yuban);
            items.add(delItem);
        }
        AnchoredPopupMenu.getInstance().create().showWithListener(UserDetail2Activity.this, view, items, new AnchoredPopupMenu.OnMenuItemSelectedListener() {
            @Override
            public void onItemSelected(int which) {
                // 分享名片
                if (which == 0) {
                    // Builds a type-53 card message that carries this user's name and id, the
                    // current user's name and a freshly generated message key. The type is written
                    // both on the ChatMsg and inside the JSON, content holds the JSON text and
                    // contentJson the builder itself, and ForwardMsgActivity receives it in a
                    // Bundle under "data".
                    ChatMsg newMsg = new ChatMsg();
                    newMsg.type = 53;
                    newMsg.msgIdText = ChatMsgFormatter.generateUniqueKey();
                    JsonBuilder jsonBuilder = new JsonBuilder();
                    try {
                        jsonBuilder.putInt("type", 53);
                        jsonBuilder.putString("content", userEntity.custName);
                        jsonBuilder.putLong("cust_id", userEntity.custId);
                        jsonBuilder.putString("from_cust_name", APP.getCurrentActivity.getUserName());
                        jsonBuilder.putString("msg_id", newMsg.msgIdText);
                        jsonBuilder.putInt("type_id", 0);
                    } catch (JSONException e) {
                        // If any field fails to serialize, the share is dropped without any
                        // message to the user.
                        return;
                    }
                    newMsg.content = jsonBuilder.toString();
                    newMsg.contentJson = jsonBuilder;
                    Intent intent = new Intent(UserDetail2Activity.this, ForwardMsgActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", newMsg);
                    intent.putExtra("data", bundle);
                    UserDetail2Activity.this.startActivity(intent);
                } else if (which == 1) {// 举报
                    if (null == userEntity) {
                        return;
                    }
                    Intent intent = new Intent(UserDetail2Activity.this, InfoReportActivity.class);
                    // The report screen receives the viewed user's id and the fixed module id
                    // "18".
                    intent.putExtra("info_id", custId);
                    intent.putExtra("module_id", "18");
                    UserDetail2Activity.this.startActivity(intent);
                } else if (which == 2) {// 拉黑
                    if (null == userEntity) {
                        return;
                    }
                    // Repeats the isBlack test used when the item was built, so the action always
                    // matches the label the user tapped.
                    if (userEntity.isBlack == 2) {
                        requestUnblock();
                    } else {
                        showBlockDialog();
                    }
                } else if (which == 3) {// 删除
                    if (null == userEntity) {
                        return;
                    }
                    // Position 3 can only be chosen when the delete item was added, that is when
                    // userEntity.friendStatus was 1 at build time.
                    showDeleteDialog();
                }
            }
        });
    }

    /**
     * Asks for confirmation, and only the confirm button (value 1) sends the block request. On
     * success it sets isBlack to 2 locally and refreshes the button label, so the next menu offers
     * unblock and the action button reads "unblock". On failure it only hides the loading overlay.
     * Each callback receives the owner given to TextRequestBuilder and returns early if that
     * activity is already destroyed.
     */
    public final void showBlockDialog() {
        DialogBuilder.getInstance().show(UserDetail2Activity.this,
                null,
                getString(R.string.add_blacklist_alert),
                getString(R.string.cancel),
                0,
                getString(R.string.block),
                ContextCompat.getColor(this, R.color.RedColor),
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int value) {
                        if (value == 1) { // 拉黑
                            showLoading(getString(R.string.loading));

                            BlockCustomerRequest request = new BlockCustomerRequest(custId);
                            RequestManager.getInstance().submitUrl(
                                    new TextRequestBuilder(UserDetail2Activity.this, request).setMaxLength(0),
                                    new RequestCallback() {
                                        @Override
                                        public void onSuccess(Object owner, ApiResponse response, boolean isCache, String rawResponse) {
                                            if (owner instanceof UserDetail2Activity) {
                                                UserDetail2Activity activity = (UserDetail2Activity) owner;
                                                if (activity.isActivityDestroyed()) {
                                                    return;
                                                }
                                                activity.hideLoading();
                                                // The response object is the request instance
                                                // itself, cast back to read its result code.
                                                BlockCustomerRequest blockRequest = (BlockCustomerRequest) response;
                                                if (null != blockRequest && blockRequest.code == ApiResponse.CODE_SUCCESS) {// 拉黑成功
                                                    activity.userEntity.isBlack = 2;
                                                    activity.updateActionButtonText();
                                                    ToastUtils.show(UserDetail2Activity.this, R.string.blocked_successfully);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onProgress(Object owner, long total, long current, String url) {

                                        }

                                        @Override
                                        public void onFailure(Object owner, boolean fromCache, String msg, String url) {
                                            if (owner instanceof UserDetail2Activity) {
                                                BaseActivity activity = (UserDetail2Activity) owner;
                                                if (activity.isActivityDestroyed()) {
                                                    return;
                                                }
                                                activity.hideLoading();
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Confirm (value 1) sends DeleteChatRequest for this user. On success it removes the local
     * conversation and friend row, posts a TimedValue event with code 1000 and the friend's id,
     * and closes the page; on failure it only hides the loading overlay.
     */
    public final void showDeleteDialog() {
        DialogBuilder.getInstance().show(UserDetail2Activity.this,
                null,
                getString(R.string.delete_friend_confirm),
                getString(R.string.cancel),
                0,
                getString(R.string.delete),
                ContextCompat.getColor(this, R.color.RedColor),
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int value) {
                        if (value == 1) { // 删除
                            showLoading(getString(R.string.loading));

                            DeleteChatRequest request = new DeleteChatRequest(custId);
                            RequestManager.getInstance().submitUrl(
                                    new TextRequestBuilder(UserDetail2Activity.this, request).setMaxLength(0),
                                    new RequestCallback() {
                                        @Override
                                        public void onSuccess(Object owner, ApiResponse response, boolean isCache, String rawResponse) {
                                            if (owner instanceof UserDetail2Activity) {
                                                UserDetail2Activity activity = (UserDetail2Activity) owner;
                                                if (activity.isActivityDestroyed()) {
                                                    return;
                                                }
                                                activity.hideLoading();
                                                DeleteChatRequest delRequest = (DeleteChatRequest) response;
                                                if (null != delRequest && delRequest.code == ApiResponse.CODE_SUCCESS) { // 删除好友成功
                                                    // The key has the same shape the chat button uses
                                                    // with chatStore.getChat(0, friend, self):
                                                    // fromCustId 0, toCustId the signed-in user and
                                                    // ownerId the removed friend.
                                                    Chat chat = new Chat();
                                                    chat.fromCustId = 0;
                                                    chat.toCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
                                                    chat.ownerId = TextUtil.toLongOrZero(custId);
                                                    activity.chatStore.deleteChat(chat); // 从消息历史删除
                                                    // The friend row is looked up by the numeric id
                                                    // turned back into a string, so an id that failed to
                                                    // parse deletes by "0".
                                                    activity.chatStore.deleteFriendByCustId("" + chat.ownerId);
                                                    org.greenrobot.eventbus.EventBus.getDefault().post(new TimedValue(1000, chat.ownerId));
                                                    activity.onBackAction();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onProgress(Object owner, long total, long current, String url) {

                                        }

                                        @Override
                                        public void onFailure(Object owner, boolean fromCache, String msg, String url) {
                                            if (owner instanceof UserDetail2Activity) {
                                                BaseActivity activity = (UserDetail2Activity) owner;
                                                if (activity.isActivityDestroyed()) {
                                                    return;
                                                }
                                                activity.hideLoading();
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // If the Intent asks to reorder to front and this activity is not the root of its task,
        // the whole task is brought to the foreground.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0 && !this.isTaskRoot()) {
            ActivityManager mAm = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            mAm.moveTaskToFront(this.getTaskId(), 2);
        }
        // Replaces the stored Intent so that parseIntent reads the new extras rather than those of
        // the first launch.
        setIntent(intent);
        String temp_cust_id = getIntent().getStringExtra("cust_id");
        if (TextUtils.isEmpty(temp_cust_id)) {
            // Falls back to a long extra; a missing value yields 0, which is mapped to "". For
            // example, a long 12345 becomes "12345".
            temp_cust_id = getIntent().getLongExtra("cust_id", 0) + "";
            if (temp_cust_id.equalsIgnoreCase("0")) {
                temp_cust_id = "";
            }
        }
        if (TextUtils.isEmpty(temp_cust_id)) {
            temp_cust_id = "";
        }
        // A new id of "" still differs from a non-empty custId, so parseIntent runs, finds no id
        // and closes the page.
        if (!temp_cust_id.equalsIgnoreCase(this.custId)) {
            // 解析参数
            if (!parseIntent()) {
                return;
            }
            requestUserInfo();
        }
    }

    @Override
    public void onResume() {
        // Calls the moments fragment's onResume directly whenever this activity resumes, once the
        // tabs have been created.
        super.onResume();
        if (null != this.momentsFragment) {
            this.momentsFragment.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from EventBus, removes the delayed loading task and cancels every tagged
        // request so that no callback touches this page afterwards. It then posts a StringEvent
        // for the pending outcome: code 7 when pendingAction is 2, code 8 when it is 1.
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        hidePageLoading();

        RequestManager.getInstance().cancelTarget(userInfoTag);
        RequestManager.getInstance().cancelTarget(addFriendTag);
        RequestManager.getInstance().cancelTarget(friendStatusTag);
        RequestManager.getInstance().cancelTarget(deleteTag);
        RequestManager.getInstance().cancelTarget(blockTag);
        if (pendingAction == 2) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringEvent(7, custId));
        } else if (pendingAction == 1) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringEvent(8, custId));
        }
    }

    /**
     * Fills custId and the friend-request fields from the current Intent. cust_id is taken as a
     * string first, then as a long where 0 means absent, so a missing extra gives "" and the
     * method returns false after calling onBackAction. fromSource and scanAuth are normalised to
     * "", but auth may stay null. Callers must stop their setup when the result is false.
     */
    public final boolean parseIntent() {
        if (null != getIntent()) {
            custId = getIntent().getStringExtra("cust_id");
            if (TextUtils.isEmpty(custId)) {
                custId = getIntent().getLongExtra("cust_id", 0) + "";
                if (custId.equalsIgnoreCase("0")) {
                    custId = "";
                }
            }
            auth = getIntent().getStringExtra("auth");
            friendTypeId = getIntent().getIntExtra("friend_type_id", 0);
            scanAuth = getIntent().getStringExtra("scan_auth");
            // The default is 0, so callers that omit the extra always trigger requestFriendStatus
            // in refreshUserInfo.
            friendStatus = getIntent().getIntExtra("friend_status", 0);
            fromSource = getIntent().getStringExtra("from");
        }
        if (null == fromSource)
            fromSource = "";
        if (TextUtils.isEmpty(scanAuth))
            scanAuth = "";

        if (TextUtils.isEmpty(custId)) {
            onBackAction();
            return false;
        }
        return true;
    }

    @Override
    public void onBackAction() {
        APP.getInstance().getVideoPlayer().pause();
        APP.getInstance().getVideoPlayer().setListener(null);
        APP.getInstance().getVideoPlayer().release();
        finish();
    }

    // 绑定监听器
    public void bindListeners() {
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                setTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        this.viewPager.setSwipeEnabled(true);
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-size URL is the 300x300 avatar URL with "_300x300" removed, while the
                // small list keeps the sized URL; both lists hold exactly one entry, and "index" 0
                // opens it.
                ArrayList<String> mImgList = new ArrayList<String>();
                ArrayList<String> mImgListSmall = new ArrayList<String>();
                ArrayList<Rect> posList = new ArrayList<Rect>();
                String avatarUrl = ApiUrls.getAvatarUrlBySize(custId, "300x300");
                mImgList.add(avatarUrl.replace("_300x300", ""));
                mImgListSmall.add(avatarUrl);

                // getLocationInWindow gives the top-left corner, and width and height give the
                // rest. For example, a 120x120 avatar at (40, 200) yields the rect (40, 200, 160,
                // 320), which is passed as the start position of the viewer.
                int[] location = new int[2];
                UserDetail2Activity.this.avatarView.getLocationInWindow(location);
                Rect rect = new Rect();
                rect.left = location[0];
                rect.top = location[1];
                rect.right = rect.left + UserDetail2Activity.this.avatarView.getWidth();
                rect.bottom = rect.top + UserDetail2Activity.this.avatarView.getHeight();
                posList.add(rect);

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("view_position", posList);
                bundle.putStringArrayList("imgList", mImgList);
                bundle.putStringArrayList("imgListSmall", mImgListSmall);

                Intent it = new Intent(UserDetail2Activity.this, PictureShowActivity.class);
                it.putExtra("data", bundle);
                it.putExtra("index", 0);
                UserDetail2Activity.this.startActivity(it);
                // The fade pair is applied only below API 34, where overridePendingTransition is
                // still the supported way to set it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    UserDetail2Activity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }
        });
        this.momentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(2);
            }
        });
        this.infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(0);
            }
        });
        this.picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPage(1);
            }
        });
        // The bottom button checks friendship first: a friend (status 1) opens the chat. Otherwise
        // a non-empty auth accepts an incoming request, a blocked user (isBlack 2) is unblocked,
        // and anyone else gets an apply request. The label set by updateActionButtonText tests
        // auth before friendship.
        this.addFriendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == userEntity) {
                    return;
                }
                if (userEntity.friendStatus == 1) {
                    // 已是好友，开始聊天
                    Chat chat = chatStore.getChat(0, TextUtil.toLongOrZero(custId), TextUtil.toLongOrZero(APP.getInstance().getCustId()));
                    chat.name = userEntity.custName;
                    if (chat.chatId == 0) {
                        // 初始化为空的 chat
                        chat.fromCustId = 0;
                        chat.avatarUrl = "";
                        chat.createTime = ScreenUtils.getCurrentTimeSeconds();
                        chat.lastMsgTime = "";
                        chat.ownerId = TextUtil.toLongOrZero(custId);
                        chat.toCustId = TextUtil.toLongOrZero(APP.getInstance().getCustId());
                        chat.type = 0;
                        try {
                            FriendInfo friendInfo = chatStore.getFriend(custId);
                            if (null != friendInfo && friendInfo.langFlag > 0) {
                                // Languages come from the stored friend only when its langFlag is
                                // positive, and an empty value falls back to "zh-CN"; with no
                                // friend record both default to "zh-CN".
                                chat.extraJson.putString("from_lang", TextUtils.isEmpty(friendInfo.fromLang) ? "zh-CN" : friendInfo.fromLang);
                                chat.extraJson.putString("to_lang", TextUtils.isEmpty(friendInfo.toLang) ? "zh-CN" : friendInfo.toLang);
                            } else {
                                chat.extraJson.putString("from_lang", "zh-CN");
                                chat.extraJson.putString("to_lang", "zh-CN");
                            }
                            // A non-empty memo from the friend record is carried into the extra
                            // JSON.
                            if (null != friendInfo && !TextUtils.isEmpty(friendInfo.getMemo())) {
                                chat.extraJson.putString("memo", friendInfo.getMemo());
                            }
                            // The extra JSON text is also stored as lastContent; if serialization
                            // fails, the chat opens without it.
                            chat.lastContent = chat.extraJson.toString();
                        } catch (JSONException e1) {
                        }
                    }
                    Intent intent;
                    // The id 100005 opens ServiceNoticeActivity instead of the regular message
                    // list.
                    if (chat.ownerId == 100005) {
                        intent = new Intent(UserDetail2Activity.this, ServiceNoticeActivity.class);
                    } else {
                        // 聊天界面
                        intent = new Intent(UserDetail2Activity.this, MessageListActivity.class);
                    }
                    // REORDER_TO_FRONT brings an existing instance of the target screen forward
                    // instead of stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Bundle bundle_b = new Bundle();
                    bundle_b.putParcelable("data", chat);
                    intent.putExtra("data", bundle_b);
                    UserDetail2Activity.this.startActivity(intent);
                } else {
                    if (!TextUtils.isEmpty(auth)) {
                        sendAddFriendRequest();
                    } else {
                        if (userEntity.isBlack == 2) { // 拉黑
                            requestUnblock();
                        } else {
                            requestAddFriendWithAuth();
                        }
                    }
                }
            }
        });
    }

    // 初始化各个View、变量
    public void initViews() {
        this.pageLoadingImage = (ASWImageView) findViewById(R.id.pageLoadingIV);
        this.pageLoadingView = findViewById(R.id.pageLoadingLL);
        this.menuLayout = (LinearLayout) findViewById(R.id.menuLL);
        this.contentLayout = (LinearLayout) findViewById(R.id.contentLL);
        this.viewPager = (ASWViewPager) findViewById(R.id.viewPager);
        this.nestedScroll = (ASWNestedScrollView) findViewById(R.id.nestedScrollView);
        this.addFriendText = (ASWTextView) findViewById(R.id.addFriendTV);
        this.headerLayout = (LinearLayout) findViewById(R.id.headerView);
        this.introduceText = (ASWTextView) findViewById(R.id.introduceTV); // 描述
        // GestureDetector turns the introduction's touch stream into tap and long-press callbacks;
        // only the long press does anything here.
        this.gestureDetector = new GestureDetector(UserDetail2Activity.this, new ChatGestureListener(new ChatGestureListener.GestureCallback() {
            @Override
            public void onSingleTap(MotionEvent e) {

            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press that follows a drag in the scroll view is ignored, and so is one
                // when there is no introduction text to act on.
                if (touchActive) {
                    return;
                }
                if (null == introduceText) {
                    return;
                }
                if (null == userEntity || TextUtils.isEmpty(userEntity.introduce)) {
                    return;
                }
                ArrayList<AnchoredPopupMenu.MenuItem> menuItems = new ArrayList<AnchoredPopupMenu.MenuItem>();
                AnchoredPopupMenu.MenuItem item = new AnchoredPopupMenu.MenuItem();
                item.title = UserDetail2Activity.this.getString(R.string.translation);
                item.iconRes = R.drawable.ic_pop_menu_translation;
                menuItems.add(item);
                AnchoredPopupMenu.MenuItem copyItem = new AnchoredPopupMenu.MenuItem();
                copyItem.title = UserDetail2Activity.this.getString(R.string.copy);
                copyItem.iconRes = R.drawable.ic_pop_menu_copy;
                menuItems.add(copyItem);
                AnchoredPopupMenu popup = new AnchoredPopupMenu();
                popup.setPosition(AnchoredPopupMenu.POSITION_ABOVE).setAlignment(AnchoredPopupMenu.ALIGN_CENTER);
                popup.setListener(new AnchoredPopupMenu.OnMenuItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position) {
                        switch (position) {
                            case 0: {
                                // Position 0 translates: requestMemo replaces the displayed
                                // introduction and userEntity.introduce with the returned text.
                                requestMemo(userEntity.introduce);
                                break;
                            }
                            case 1: {
                                // Position 1 copies the current introduction, which may already be
                                // the translated text.
                                TextUtil.copyToClipboard(UserDetail2Activity.this, userEntity.introduce);
                                ToastUtils.show(UserDetail2Activity.this, R.string.copy_success);
                                break;
                            }
                        }
                    }
                });
                popup.showMenu(UserDetail2Activity.this, introduceText, menuItems);
            }
        }));
        // Without this forwarding, the detector never sees touches on the introduction and the
        // long-press popup cannot appear.
        this.introduceText.setOnTouchListener(this.touchListener);

        this.sexImage = (ASWImageView) findViewById(R.id.sexIV);
        this.countryImage = (MaskImageView) findViewById(R.id.countryIV);
        this.momentsView = (ASWImageView) findViewById(R.id.momentsTV);
        this.infoView = (ASWImageView) findViewById(R.id.infoTV);
        this.picView = (ASWImageView) findViewById(R.id.picTV);//默认选中
        // The pictures tab starts highlighted to match the setCurrentPage(1) that requestUserInfo
        // issues after loading.
        this.picView.setSelected(true);
        this.avatarView = (RoundedImageView) findViewById(R.id.pic1View);//头像
        this.rightImage = (ASWImageView) findViewById(R.id.rightImageView);//右上角更多按钮
        // The more button appears only when custId differs from the signed-in user's id and its
        // integer value is above 1000000.
        if (!custId.equalsIgnoreCase(APP.getInstance().getCustId()) && TextUtil.toIntOrZero(custId) > 1000000) {
            this.rightImage.setVisibility(View.VISIBLE);
        }
        this.nameText = (ASWTextView) findViewById(R.id.nameTextView);//名字
        this.authText = (ASWTextView) findViewById(R.id.authTV);//认证

        // 会在下一帧的绘制流程之前执行
        this.contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                UserDetail2Activity.this.contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) UserDetail2Activity.this.viewPager.getLayoutParams();
                // The pager gets the content height minus 96dp. For example, at density 3 a 1800px
                // content area gives 1800 - 288 = 1512px.
                layoutParams.height = UserDetail2Activity.this.contentLayout.getHeight() - ScreenUtils.dpToPx(96.0F);
                UserDetail2Activity.this.viewPager.setLayoutParams(layoutParams);
                // Returning false leaves every event to the scroll view; the listener only records
                // whether a drag is in progress for onLongPress.
                UserDetail2Activity.this.nestedScroll.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            touchActive = false;
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            touchActive = true;
                        }
                        return false;
                    }
                });
            }
        });

        // A user cannot act on their own profile, so the action button is removed from layout.
        if (this.custId.equalsIgnoreCase(APP.getInstance().getCustId())) {
            this.addFriendText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading overlay and sends a TranslateRequest built from an empty string, the app's
     * current language, the given text and "user". A successful response with non-empty content
     * replaces both userEntity.introduce and the shown introduction; an empty result or a failure
     * only hides the overlay.
     */
    public final void requestMemo(String content) {
        showLoading(getString(R.string.loading));
        TranslateRequest request = new TranslateRequest("", APP.getInstance().getLanguage(), content, "user");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object owner, ApiResponse response, boolean isCache, String rawResponse) {
                if (owner instanceof UserDetail2Activity) {
                    UserDetail2Activity activity = (UserDetail2Activity) owner;
                    if (activity == null || activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    TranslateRequest request = (TranslateRequest) response;
                    if (null != request && request.code == ApiResponse.CODE_SUCCESS) {
                        if (!TextUtils.isEmpty(request.content)) {
                            if (null != userEntity) {
                                userEntity.introduce = request.content;
                            }
                            activity.introduceText.setText(request.content);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object owner, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object owner, boolean fromCache, String msg, String url) {
                if (owner instanceof UserDetail2Activity) {
                    BaseActivity activity = (UserDetail2Activity) owner;
                    if (activity == null || activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                }
            }
        });
    }

    /**
     * Shows the delayed page indicator and requests the user's details under requestTag. On
     * success it stores the user, keeps a caller-supplied friendStatus of 1, builds the tabs,
     * selects the pictures tab, fills the header and loads the avatar. CODE_ERROR_MESSAGE and
     * CODE_DIALOG responses show nothing here, and any other code toasts the server's dialog text.
     */
    private void requestUserInfo() {
        showPageLoading();

        CustomerDetailRequest request = new CustomerDetailRequest(custId);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request)
                .setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse response, boolean isCache, String rawResponse) {
                if (target instanceof UserDetail2Activity) {
                    UserDetail2Activity activity = (UserDetail2Activity) target;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hidePageLoading();
                    CustomerDetailRequest detailRequest = (CustomerDetailRequest) response;
                    if (null != detailRequest && detailRequest.code == ApiResponse.CODE_SUCCESS) {
                        if (null == detailRequest.user) {
                            return;
                        }
                        activity.userEntity = detailRequest.user;
                        activity.userEntity.isBlack = detailRequest.user.isBlack;
                        long userCustId = detailRequest.user.custId; // 对方的id
                        // A friendship passed in by the caller overrides the server's value, since
                        // refreshUserInfo will not ask the server again in that case.
                        if (activity.friendStatus == 1) {
                            activity.userEntity.friendStatus = activity.friendStatus;
                        }
                        // When the server reports isBlack 1 together with a zero id, only the
                        // requested id is stored and the page stays without tabs or header,
                        // because refreshUserInfo never runs.
                        if (activity.userEntity.isBlack == 1 && userCustId == 0) {
                            activity.userEntity.custId = TextUtil.toLongOrZero(activity.custId);
                            return;
                        }
                        activity.initFragments();
                        userFragment.setUser(activity.userEntity);

                        // Page 1 is the pictures tab; currentPage was reset to -1 in
                        // initFragments, so this call always switches.
                        activity.setCurrentPage(1);
                        activity.refreshUserInfo();

                        final String avatarPath = ApiUrls.getAvatarUrl(activity.custId);
                        final String path = ApiUrls.getAvatarUrlBySize(activity.custId, "300x300");

                        // The cache receives the base avatar URL with "_150x150" removed, while
                        // the view loads the 300x300 variant.
                        CacheManager.getInstance().addToCache(avatarPath.replace("_150x150", ""));//添加到缓存
                        // The second argument is true only when the profile is not the signed-in
                        // user's.
                        activity.avatarView.loadUrl(path, !activity.custId.equalsIgnoreCase(APP.getInstance().getCustId()));
                    } else if (null != detailRequest && (detailRequest.code == ApiResponse.CODE_ERROR_MESSAGE || detailRequest.code == ApiResponse.CODE_DIALOG)) {
                    } else {
                        if (null != detailRequest) {
                            ToastUtils.show(activity, detailRequest.dialog);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object target, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String url) {
                if (target instanceof UserDetail2Activity) {
                    UserDetail2Activity activity = (UserDetail2Activity) target;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    // A failure reported from cache leaves the indicator in place; only a network
                    // failure hides it.
                    if (!fromCache) {
                        activity.hidePageLoading();
                    }
                }
            }
        });
    }

    /**
     * Requires userEntity to be non-null. It binds the listeners and either asks the server for
     * the friend status or, for a caller-declared friend, marks the friendship and posts
     * PacketType 156 with the id. It then sets the button label and fills the header: the
     * introduction is hidden when empty, and a local memo takes priority over the server name.
     */
    public void refreshUserInfo() {
        bindListeners();
        if (friendStatus != 1) { // 不是好友，需要重新请求
            requestFriendStatus();
        } else if (null != userEntity) {
            userEntity.friendStatus = friendStatus;
            org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(156, TextUtil.toIntOrZero(custId)));
        }
        updateActionButtonText();
        // 设置个人介绍
        if (!TextUtils.isEmpty(userEntity.introduce)) {
            this.introduceText.setText(userEntity.introduce);
            this.introduceText.setVisibility(View.VISIBLE);
        } else {
            this.introduceText.setVisibility(View.GONE);
        }
        // The friend record is looked up by the server-returned id, not by the requested custId
        // string.
        FriendInfo friendInfo = chatStore.getFriend("" + userEntity.custId);
        if (friendInfo != null && !TextUtils.isEmpty(friendInfo.getMemo())) {
            nameText.setText(friendInfo.getMemo());
        } else if (!TextUtils.isEmpty(userEntity.custName)) {
            nameText.setText(userEntity.custName);
        }
        // 性别
        if (userEntity.sexId == 1) {
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageResource(R.drawable.ic_sex_male);
        } else if (userEntity.sexId == 2) {
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageResource(R.drawable.ic_sex_female);
        } else {
            sexImage.setVisibility(View.GONE);
        }
        // 国籍国旗
        if (userEntity.countryId > 0) {
            countryImage.loadUrlSimple(ApiUrls.getFlagUrl("" + userEntity.countryId));
            countryImage.setVisibility(View.VISIBLE);
        } else {
            countryImage.setVisibility(View.GONE);
        }
        // The verified badge is only ever made visible here; a later load of an unverified user
        // leaves an earlier badge showing.
        if (userEntity.isAuth > 0) {
            authText.setVisibility(View.VISIBLE);
        }
        // 显示
        headerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server whether this user is a friend. A success updates userEntity.friendStatus and
     * the button label, and a status of 1 posts the same PacketType 156 event as the
     * caller-declared path. Failures are ignored, so the label keeps its earlier text.
     */
    public final void requestFriendStatus() {
        final FriendStatusRequest request = new FriendStatusRequest(custId);
        RequestManager.getInstance().submitTarget(friendStatusTag, new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object target, ApiResponse response, boolean isCache, String rawResponse) {
                        if (target instanceof UserDetail2Activity) {
                            UserDetail2Activity activity = (UserDetail2Activity) target;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            FriendStatusRequest statusRequest = (FriendStatusRequest) response;
                            if (null != statusRequest && statusRequest.code == ApiResponse.CODE_SUCCESS) {
                                activity.userEntity.friendStatus = statusRequest.friendStatus;
                                activity.updateActionButtonText();
                                if (statusRequest.friendStatus == 1) {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new PacketType(156, TextUtil.toIntOrZero(custId)));
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object target, long total, long current, String url) {

                    }

                    @Override
                    public void onFailure(Object target, boolean fromCache, String msg, String url) {
                    }
                });
    }

    /**
     * Sends the unblock request; on success it sets isBlack to 0, so both the menu and the action
     * button switch back to their blocking and greeting forms, and a toast confirms. A failure
     * only hides the overlay.
     */
    public final void requestUnblock() {
        this.showLoading(getString(R.string.loading));
        UnblockCustomerRequest request = new UnblockCustomerRequest(custId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(UserDetail2Activity.this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object owner, ApiResponse response, boolean isCache, String rawResponse) {
                if (owner instanceof UserDetail2Activity) {
                    UserDetail2Activity activity = (UserDetail2Activity) owner;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    UnblockCustomerRequest unblockRequest = (UnblockCustomerRequest) response;
                    if (null != unblockRequest && unblockRequest.code == ApiResponse.CODE_SUCCESS) {// 解除拉黑成功
                        activity.userEntity.isBlack = 0;
                        activity.updateActionButtonText();
                        ToastUtils.show(UserDetail2Activity.this, R.string.unblocked_successfully);
                    }
                }
            }

            @Override
            public void onProgress(Object owner, long total, long current, String url) {

            }

            @Override
            public void onFailure(Object owner, boolean fromCache, String msg, String url) {
                if (owner instanceof UserDetail2Activity) {
                    BaseActivity activity = (UserDetail2Activity) owner;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                }
            }
        });
    }

    /**
     * Chooses the label by priority: a non-empty auth gives "accept", then friendStatus 1 gives
     * "talk", then isBlack 2 gives "unblock", and otherwise "say hi". userEntity must be non-null
     * unless auth is set. For example, after a successful apply (friendStatus 2, isBlack 0, no
     * auth) the label is still "say hi".
     */
    public final void updateActionButtonText() {
        if (!TextUtils.isEmpty(this.auth)) { // 接受好友请求
            this.addFriendText.setText(R.string.accept);
        } else if (this.userEntity.friendStatus == 1) { // 已经是好友
            this.addFriendText.setText(R.string.talk);
        } else if (this.userEntity.isBlack == 2) { // 已经是拉黑状态
            this.addFriendText.setText(R.string.unblock);
        } else {
            this.addFriendText.setText(R.string.say_hi);
        }
    }

    /**
     * Sends an apply-for-friend request with scanAuth and fromSource, submitted under userInfoTag
     * so that onDestroy cancels it. Only code 2000 is handled: isAuth 0 shows the cannot-add
     * dialog, isVip 0 shows the upgrade dialog, and otherwise the apply counts as sent.
     */
    public final void requestAddFriendWithAuth() {
        this.showLoading(getString(R.string.loading));
        ApplyFriendRequest addFriendRequest = new ApplyFriendRequest(custId, scanAuth, fromSource);
        RequestManager.getInstance().submitTarget(userInfoTag, new TextRequestBuilder(this, addFriendRequest).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object owner, ApiResponse response, boolean isCache, String rawResponse) {
                        if (owner instanceof UserDetail2Activity) {
                            UserDetail2Activity activity = (UserDetail2Activity) owner;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.hideLoading();
                            ApplyFriendRequest addRequest = (ApplyFriendRequest) response;
                            if (null != addRequest && addRequest.code == 2000) {
                                if (addRequest.isAuth == 0) {
                                    activity.showCannotAddDialog(addRequest.dialog);
                                } else if (addRequest.isVip == 0) {
                                    activity.showUpgradeDialog(addRequest.dialog);
                                } else {
                                    // pendingAction 2 makes onDestroy post StringEvent code 7;
                                    // friendStatus 2 is stored, but the button label is not
                                    // refreshed here.
                                    activity.pendingAction = 2;
                                    activity.userEntity.friendStatus = 2;
                                    ToastUtils.showSuccess(activity, addRequest.dialog);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object owner, long total, long current, String url) {

                    }

                    @Override
                    public void onFailure(Object owner, boolean fromCache, String msg, String url) {
                        if (owner instanceof UserDetail2Activity) {
                            BaseActivity activity = (UserDetail2Activity) owner;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.hideLoading();
                            // Network failures toast the message that the request layer supplies.
                            ToastUtils.show(activity, msg);
                        }
                    }
                });
    }

    /**
     * Shows the server's text, or a built-in message when that text is empty; both buttons only
     * close the dialog.
     */
    public final void showCannotAddDialog(String dialog) {
        if (TextUtils.isEmpty(dialog)) {
            dialog = getString(R.string.cannot_add_verified_person);
        }
        DialogBuilder.getInstance().show(UserDetail2Activity.this, null,
                dialog,
                getString(R.string.cancel),
                0,
                getString(R.string.ok),
                0,
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int value) {

                    }
                });
    }

    /**
     * Shows the server's text, or a built-in message when it is empty. Only the upgrade button
     * (value 1) opens the VIP page in WebViewActivity, passing is_buy_vip and the event code 184.
     */
    public final void showUpgradeDialog(String dialog) {
        if (TextUtils.isEmpty(dialog)) {
            dialog = getString(R.string.other_receive_vip_friend_request);
        }
        DialogBuilder.getInstance().show(UserDetail2Activity.this, null,
                dialog,
                getString(R.string.cancel), 0, getString(R.string.upgrade), 0,
                new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int value) {
                        if (value == 1) {
                            Intent it = new Intent(UserDetail2Activity.this, WebViewActivity.class);
                            it.putExtra("url", ApiUrls.getVipUrl());
                            it.putExtra("is_buy_vip", true);
                            it.putExtra("vip_event_code", 184);
                            UserDetail2Activity.this.startActivity(it);
                        }
                    }
                });
    }

    /**
     * Accepts an incoming request using auth and friendTypeId. On success it records the
     * friendship in the local store for (friend, self), marks userEntity as a friend and clears
     * auth. It then refreshes the label and posts TimedValue code 4000 with the friend's id.
     * CODE_ERROR_MESSAGE and CODE_DIALOG are silent, and other codes toast the server text.
     */
    public final void sendAddFriendRequest() {
        this.showLoading(getString(R.string.loading));
        final AddFriendRequest addRequest = new AddFriendRequest(custId, this.auth, this.friendTypeId);
        RequestManager.getInstance().submitTarget(addFriendTag, new TextRequestBuilder(this, addRequest).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object owner, ApiResponse response, boolean isCache, String rawResponse) {
                        if (owner instanceof UserDetail2Activity) {
                            UserDetail2Activity activity = (UserDetail2Activity) owner;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.hideLoading();
                            AddFriendRequest reply = (AddFriendRequest) response;
                            if (null != reply) {
                                if (reply.code == ApiResponse.CODE_SUCCESS) {
                                    activity.chatStore.updateFriendStatus(1, TextUtil.toLongOrZero(activity.custId), TextUtil.toLongOrZero(APP.getInstance().getCustId()));
                                    activity.userEntity.friendStatus = 1;
                                    // updateActionButtonText checks auth before friendship, so
                                    // auth must be cleared or the label would keep reading
                                    // "accept".
                                    activity.auth = "";
                                    activity.updateActionButtonText();
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new TimedValue(4000, TextUtil.toLongOrZero(activity.custId)));
                                } else if (reply.code == ApiResponse.CODE_ERROR_MESSAGE || reply.code == ApiResponse.CODE_DIALOG) {
                                } else {
                                    ToastUtils.show(activity, reply.dialog);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object owner, long total, long current, String url) {

                    }

                    @Override
                    public void onFailure(Object owner, boolean fromCache, String msg, String url) {
                        if (owner instanceof UserDetail2Activity) {
                            BaseActivity activity = (UserDetail2Activity) owner;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.hideLoading();
                            ToastUtils.show(activity, msg);
                        }
                    }
                });
    }

    /**
     * Removing before posting keeps at most one pending show task, so repeated calls restart the
     * one-second delay instead of stacking tasks.
     */
    private void showPageLoading() {
        handler.removeCallbacks(this.hideLoadingTask);

        this.handler.postDelayed(this.hideLoadingTask, 1000);
    }

    /**
     * Cancels the pending show task, hides the loading view, stops the animation and rewinds it to
     * frame 0 so that the next start plays from the beginning.
     */
    private void hidePageLoading() {
        handler.removeCallbacks(this.hideLoadingTask);

        if (null != this.pageLoadingView) {
            this.pageLoadingView.setVisibility(View.GONE);
        }

        if (null != this.pageLoadingImage
                && this.pageLoadingImage.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) this.pageLoadingImage
                    .getBackground();
            animationDrawable.stop();
            animationDrawable.selectDrawable(0);
        }
    }

    /**
     * Ignores a request for the current page, then jumps without animation. currentPage only
     * changes here; swipes reported through onPageSelected do not update it.
     */
    public final void setCurrentPage(int page) {
        if (page == currentPage) {
            return;
        }
        currentPage = page;
        viewPager.setCurrentItem(currentPage, false);
    }

    /**
     * Clears all three tab icons and then selects the one for the given page; a value outside 0 to
     * 2 leaves none selected.
     */
    public final void setTabSelected(int flags) {
        momentsView.setSelected(false);
        picView.setSelected(false);
        infoView.setSelected(false);
        if (flags == 2) {
            momentsView.setSelected(true);
        } else if (flags == 0) {
            infoView.setSelected(true);
        } else if (flags == 1) {
            picView.setSelected(true);
        }
    }

    /**
     * Forwards every touch on the introduction to gestureDetector and reports whatever the
     * detector returns as the consumed flag.
     */
    public android.view.View.OnTouchListener touchListener = new android.view.View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };
    /**
     * -1 means no page has been chosen yet, so the first setCurrentPage call always goes through.
     */
    public int currentPage = -1;

    /**
     * Applies only when event.custId equals userEntity.custId. A non-empty text is shown as the
     * name; empty text falls back to custName.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void friendMemoEventBus(TimedText event) {
        // Delivered on the main thread by the subscription, so nameText can be updated directly;
        // an event that arrives before the detail response has set userEntity is dropped.
        if (null == event) {
            return;
        }
        if (null != userEntity) {
            if (userEntity.custId == event.custId) {
                if (null != nameText) {
                    if (!TextUtils.isEmpty(event.text)) {
                        nameText.setText(event.text);
                    } else {
                        String custName = userEntity.custName;
                        if (null != custName) {
                            nameText.setText(custName);
                        }
                    }
                }
            }
        }
    }
}
