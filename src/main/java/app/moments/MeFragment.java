/*
 * Shows the signed-in user's profile screen: it inflates one view tree, keeps it in rootView for
 * reuse, and wires its rows to open other activities. User data comes first from a JSON body
 * cached under "MeInfoCache" plus the customer id. It then comes from a CustomerInfoRequest, and
 * bodies not served from cache are written back under that same key. The user, loading and
 * dataLoaded fields are shared by the request callbacks, onResume and the EventBus handlers. Those
 * handlers patch user fields or badge views as ProfileItem, CodeHolder, PacketType and StringEvent
 * events arrive. Views must be found before init or the click wiring runs, which onCreateView
 * ensures by calling findViews first.
 */
package app.moments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.alvotor.json.JsonBuilder;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.RoundedImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.UserEntity;
import com.zendatec.sweetalk.fragment.FriendsActivity;
import com.zendatec.sweetalk.fragment.FriendsMomentsActivity;
import com.zendatec.sweetalk.personal.MeDetailActivity;
import com.zendatec.sweetalk.wallet.AccountActivity;
import com.zendatec.sweetalk.personal.SetActivity;
import com.zendatec.sweetalk.personal.TwoDimensionalCodeActivity;
import com.zendatec.sweetalk.talk.TranslationRecordActivity;

import app.api.CustomerInfoRequest;
import cache.CacheManager2;
import app.callback.RequestCallback;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.popup.BaseFragment;

import userprofile.CodeHolder;
import userprofile.PacketType;
import userprofile.ProfileItem;
import userprofile.StringEvent;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class MeFragment extends BaseFragment {
    /**
     * Host Activity, set by bindActivity from onAttach(Context) and cleared in onDetach; init and
     * most click handlers do nothing while it is null.
     */
    public Activity activity;
    /**
     * Starts true so onResume does not fetch before onCreateView has run. It is cleared only when
     * a response arrives after detach or removal, so the next onResume fetches again.
     */
    public boolean dataLoaded = true;
    /**
     * Guards fetchUserInfo so only one request is outstanding; both callbacks clear it before they
     * drop, apply or retry the response.
     */
    public boolean loading = false;
    public View rootView;
    public ASWImageView settingNewView;
    public ASWTextView authView;
    public RoundedImageView avatarView;
    public ASWTextView nameView;
    public ASWTextView idView;
    public ASWTextView friendsNewView;
    public View payLayout;
    public View friendsLayout;
    public View friendsMomentLayout;
    public View editInfoLayout;
    public View translationLayout;
    public View settingLayout;
    public View qrcodeLayout;
    public ASWTextView noticeCountView;
    public View noticeRedLayout;
    public RoundedImageView noticeAvatarView;
    /**
     * Profile model, null until the cache or the server supplies one; a successful fetch replaces
     * it whole, and the event handlers patch its fields only when it is non-null.
     */
    public UserEntity user;

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Copies id, name and auth state from user into the views, so user must be set and findViews
     * must have run; while no Activity is bound it does nothing and the views keep their earlier
     * text.
     */
    private void init() {
        Activity attachedActivity = this.activity;
        if (attachedActivity != null) {
            this.idView.setText("ID:" + this.user.custId);
            this.nameView.setText(this.user.custName);
            this.refreshAuthVisibility();
        }

    }

    /**
     * Each row opens one screen through the fragment's startActivity; the edit-info row and the
     * avatar both open MeDetailActivity.
     */
    private void setClickListeners() {
        this.payLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips navigation once onDetach has cleared activity, since the Intent is built
                // with it as its context.
                Activity attachedActivity = MeFragment.this.activity;
                if (attachedActivity != null) {
                    Intent intent = new Intent(MeFragment.this.activity, AccountActivity.class);
                    MeFragment.this.startActivity(intent);
                }

            }
        });
        this.friendsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity attachedActivity = MeFragment.this.activity;
                if (attachedActivity != null) {
                    Intent intent = new Intent(MeFragment.this.activity, FriendsActivity.class);
                    MeFragment.this.startActivity(intent);
                }

            }
        });
        this.editInfoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeFragment.this.activity, MeDetailActivity.class);
                MeFragment.this.startActivity(intent);
            }
        });
        this.avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity attachedActivity = MeFragment.this.activity;
                if (attachedActivity != null) {
                    Intent intent = new Intent(MeFragment.this.activity, MeDetailActivity.class);
                    MeFragment.this.startActivity(intent);
                }

            }
        });
        this.translationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity attachedActivity = MeFragment.this.activity;
                if (attachedActivity != null) {
                    Intent intent = new Intent(MeFragment.this.activity, TranslationRecordActivity.class);
                    MeFragment.this.startActivity(intent);
                }

            }
        });
        this.settingLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity attachedActivity = MeFragment.this.activity;
                if (attachedActivity != null) {
                    Intent intent = new Intent(MeFragment.this.activity, SetActivity.class);
                    MeFragment.this.startActivity(intent);
                }

            }
        });
        this.qrcodeLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity attachedActivity = MeFragment.this.activity;
                if (attachedActivity != null) {
                    Intent intent = new Intent(MeFragment.this.activity, TwoDimensionalCodeActivity.class);
                    MeFragment.this.startActivity(intent);
                }

            }
        });
        this.friendsMomentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MeFragment.this.activity != null) {
                    // Opening the moments screen hides the notice badge, and refreshNoticeBadge
                    // shows it again while the unread total is above zero.
                    if (MeFragment.this.noticeRedLayout != null && MeFragment.this.noticeRedLayout.getVisibility() == View.VISIBLE) {
                        MeFragment.this.noticeRedLayout.setVisibility(View.GONE);
                    }

                    Intent intent = new Intent(MeFragment.this.activity, FriendsMomentsActivity.class);
                    MeFragment.this.startActivity(intent);
                }

            }
        });
    }

    /**
     * Looks up every view this class later touches, so it must run before setClickListeners, init
     * and loadCachedUser; it also seeds the friends badge and the settings dot from app state.
     */
    private void findViews() {
        this.noticeCountView = (ASWTextView) this.rootView.findViewById(R.id.noticeCountTV);
        this.noticeRedLayout = this.rootView.findViewById(R.id.noticeRedRL);
        this.noticeAvatarView = (RoundedImageView) this.rootView.findViewById(R.id.noticeRedAvatarIV);
        this.friendsMomentLayout = this.rootView.findViewById(R.id.friendsMomentLL);
        this.friendsNewView = (ASWTextView) this.rootView.findViewById(R.id.friendsNewTV);
        // The friends badge caps its text: a count of 150 shows "99+", 7 shows "7", and 0 or less
        // hides the badge; intEventBus repeats this for minor 9 or 36.
        int friendsNewCount = APP.getCurrentActivity.getFriendsNewCount();
        if (friendsNewCount > 0) {
            if (friendsNewCount > 99) {
                this.friendsNewView.setText("99+");
            } else {
                this.friendsNewView.setText("" + friendsNewCount);
            }

            this.friendsNewView.setVisibility(View.VISIBLE);
        } else {
            this.friendsNewView.setVisibility(View.GONE);
        }

        this.idView = (ASWTextView) this.rootView.findViewById(R.id.idTV);
        this.payLayout = this.rootView.findViewById(R.id.payLL);
        this.friendsLayout = this.rootView.findViewById(R.id.friendsLL);
        this.avatarView = (RoundedImageView) this.rootView.findViewById(R.id.pic1View);
        this.nameView = (ASWTextView) this.rootView.findViewById(R.id.nameTextView);
        this.authView = (ASWTextView) this.rootView.findViewById(R.id.authTV);
        this.settingNewView = (ASWImageView) this.rootView.findViewById(R.id.settingNewIV);
        // This only ever shows the dot; hiding it is left to intEventBus on minor 172.
        if (APP.getInstance().isSettingNew()) {
            this.settingNewView.setVisibility(View.VISIBLE);
        }

        this.editInfoLayout = this.rootView.findViewById(R.id.editInfoLL);
        this.translationLayout = this.rootView.findViewById(R.id.translationLL);
        this.settingLayout = this.rootView.findViewById(R.id.settingLL);
        this.qrcodeLayout = this.rootView.findViewById(R.id.qrcodeLL);
    }

    /**
     * Starts one customer-info request unless one is already running, passing this fragment as the
     * target that the callbacks later cast back. A good response is stored and shown. A bad
     * response or a failure re-posts the fetch every three seconds for as long as the fragment
     * stays added. A response that reaches a detached fragment clears dataLoaded instead.
     */
    private void fetchUserInfo() {
        if (!this.loading) {
            this.loading = true;
            final CustomerInfoRequest request = new CustomerInfoRequest("");
            RequestManager.getInstance().submitUrl((new TextRequestBuilder(this, request)).setMaxLength(0), new RequestCallback() {
                @Override
                public void onSuccess(Object target, ApiResponse response, boolean fromCache, String raw) {
                    if (target instanceof MeFragment) {
                        final MeFragment fragment = (MeFragment) target;
                        // Cleared first so that the delayed retry or a later onResume can pass the
                        // loading guard again.
                        fragment.loading = false;
                        // A response that arrives after detach or removal is dropped, and
                        // dataLoaded is cleared so onResume fetches again.
                        if (fragment.isDetached() || !fragment.isAdded()) {
                            fragment.dataLoaded = false;
                        } else {
                            CustomerInfoRequest result = (CustomerInfoRequest) response;
                            // A response counts as good only with the success code and a user
                            // object; anything else goes to the retry branch.
                            if (result != null && result.code == ApiResponse.CODE_SUCCESS && result.user != null) {
                                // Only network bodies are cached, under the key loadCachedUser
                                // reads, so a body served from cache is not written back.
                                if (!fromCache) {
                                    CacheManager2.getInstance().putString("MeInfoCache" + APP.setCurrentActivity.getCustId(), result.body);
                                }

                                fragment.user = result.user;
                                APP.getCurrentActivity.setUserName(fragment.user.custName);
                                APP.getCurrentActivity.setSexId(fragment.user.sexId + "");
                                // dataLoaded returns to true here, so onResume stops refetching.
                                fragment.dataLoaded = true;
                                fragment.init();
                            } else {
                                // Retry after three seconds
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.fetchUserInfo();
                                    }
                                }, 3000L);
                            }

                        }
                    }
                }

                @Override
                public void onProgress(Object target, long total, long current, String url) {
                }

                @Override
                public void onFailure(Object target, boolean fromCache, String msg, String url) {
                    if (target instanceof MeFragment) {
                        final MeFragment fragment = (MeFragment) target;
                        // Failures follow the same rules as a bad response: dropped when detached,
                        // otherwise retried after three seconds.
                        fragment.loading = false;
                        if (fragment.isDetached() || !fragment.isAdded()) {
                            fragment.dataLoaded = false;
                        } else {
                            // Retry after three seconds
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.fetchUserInfo();
                                }
                            }, 3000L);
                        }

                    }
                }
            });
        }

    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void dictionaryEventBus(ProfileItem event) {
        if (event != null && !TextUtils.isEmpty(event.name) && this.user != null) {
            if (event.type == 1000) {
                this.user.filmId = event.name;
            } else if (event.type == 2000) {
                this.user.playId = event.name;
            } else if (event.type == 3000) {
                this.user.musicId = event.name;
            } else if (event.type == 4000) {
                this.user.sayLanguage = event.name;
            } else if (event.type == 6000) {
                this.user.wantGoId = event.name;
            }

        }
    }

    /**
     * Reads the unread total from app state, shows or hides the notice badge and its avatar, then
     * broadcasts the total. For a total of 5 with notice customer id 0 the badge shows without an
     * avatar; for -1 the badge hides and 0 is posted.
     */
    public final void refreshNoticeBadge() {
        int unreadTotal = APP.getCurrentActivity.getNewNoticeFlag(2);
        // The numeric count view is always hidden; only the badge and its avatar signal unread
        // notices.
        if (this.noticeCountView != null) {
            this.noticeCountView.setVisibility(View.GONE);
        }

        if (this.noticeRedLayout != null) {
            if (unreadTotal > 0) {
                if (this.noticeAvatarView != null) {
                    int avatarUserId = APP.getCurrentActivity.getNoticeCustId(2);
                    // The avatar loads only for a positive customer id; otherwise the badge is
                    // shown without it.
                    if (avatarUserId > 0) {
                        this.noticeAvatarView.loadUrl(ApiUrls.getAvatarUrl("" + avatarUserId), true);
                        this.noticeAvatarView.setVisibility(View.VISIBLE);
                    } else {
                        this.noticeAvatarView.setVisibility(View.GONE);
                    }
                }

                this.noticeRedLayout.setVisibility(View.VISIBLE);
            } else {
                this.noticeRedLayout.setVisibility(View.GONE);
            }
        }

        // Negative totals are clamped so subscribers never receive a value below zero.
        if (unreadTotal < 0) {
            unreadTotal = 0;
        }

        EventBus eventBus = EventBus.getDefault();
        // Every registered PacketType subscriber receives this, including intEventBus here, whose
        // action depends on the event's minor value.
        eventBus.post(new PacketType(21, unreadTotal));
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void imAuthStatusEventBus(CodeHolder event) {
        if (event != null) {
            if (this.user != null) {
                this.user.isAuth = event.value;
                this.refreshAuthVisibility();
            }
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void intEventBus(PacketType event) {
        if (event != null) {
            if (event.minor == 12) {
                this.refreshNoticeBadge();
            } else if (event.minor != 9 && event.minor != 36) {
                if (event.minor == 172) {
                    if (APP.getInstance().isSettingNew()) {
                        if (this.settingNewView != null) {
                            this.settingNewView.setVisibility(View.VISIBLE);
                        }
                    } else if (this.settingNewView != null) {
                        this.settingNewView.setVisibility(View.GONE);
                    }
                } else if (this.user != null) {
                    if (event.minor == 1) {
                        this.user.countryId = event.major;
                    } else if (event.minor == 2) {
                        this.user.sexId = event.major;
                    } else if (event.minor == 4) {
                        this.user.degreeId = event.major;
                    } else if (event.minor == 3) {
                        this.user.industryId = event.major;
                    } else if (event.minor == 10 && this.avatarView != null) {
                        this.avatarView.clearBitmapRef();
                        this.avatarView.loadUrlSized(ApiUrls.getAvatarUrlBySize(APP.getInstance().getCustomerId(), "300x300"), 300, 300);
                    }

                }
            } else if (this.friendsNewView != null) {
                int friendsNewCount = APP.getCurrentActivity.getFriendsNewCount();
                if (friendsNewCount > 0) {
                    if (friendsNewCount > 99) {
                        this.friendsNewView.setText("99+");
                    } else {
                        this.friendsNewView.setText("" + friendsNewCount);
                    }

                    this.friendsNewView.setVisibility(View.VISIBLE);
                } else {
                    this.friendsNewView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The view tree is built once and kept in rootView, and later calls reuse it. Setup runs in
     * order: findViews, click wiring, placeholder id and name from app state, the cached user, the
     * network fetch, EventBus registration and the notice badge.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.activity_me, container, false);
            this.findViews();
            this.setClickListeners();
            this.avatarView.loadUrlSized(ApiUrls.getAvatarUrlBySize(APP.getInstance().getCustomerId(), "300x300"), 300, 300);
            if (!TextUtils.isEmpty(APP.getInstance().getCustomerId())) {
                this.idView.setText("ID:" + APP.getInstance().getCustomerId());
            }

            this.nameView.setText(APP.getCurrentActivity.getUserName());
            this.loadCachedUser();
            this.fetchUserInfo();
            // EventBus throws if a subscriber registers twice, so registration is checked first;
            // it then stays until onDestroy.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            this.refreshNoticeBadge();
        }

        // A reused rootView may still sit in its old parent, and a View with a parent cannot be
        // added again, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) this.rootView.getParent();
        if (parent != null) {
            parent.removeView(this.rootView);
        }

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the single registration in onCreateView and ends event delivery for the rest
        // of the fragment's life.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With activity null, init and the guarded click handlers become no-ops.
        this.activity = null;
    }

    @Override
    public void onResume() {
        // dataLoaded is false only after a response was dropped while detached, so this refetches
        // when the fragment resumes.
        if (!this.dataLoaded) {
            this.fetchUserInfo();
        }

        super.onResume();
    }

    /**
     * Shows the last cached profile before the network answers. The cached body must parse as JSON
     * with the success code and a "data" object. An empty cache, bad JSON, another code or a
     * missing object leaves user unchanged and skips init.
     */
    public final void loadCachedUser() {
        String cached = CacheManager2.getInstance().getString("MeInfoCache" + APP.setCurrentActivity.getCustId(), 0L);
        if (!TextUtils.isEmpty(cached)) {
            JsonBuilder json;
            int code;
            try {
                json = new JsonBuilder(cached);
                code = json.getInt("code");
                if (code != ApiResponse.CODE_SUCCESS) {
                    return;
                }
            } catch (JSONException e) {
                return;
            }

            json = json.getObject("data");
            if (json != null) {
                this.user = UserEntity.fromJson(json);
                this.init();
            }
        }

    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void stringEventBus(StringEvent event) {
        if (event != null) {
            if (!TextUtils.isEmpty(event.value)) {
                if (event.type == 1) {
                    if (this.nameView != null) {
                        this.nameView.setText(event.value);
                    }

                    if (this.user != null) {
                        this.user.custName = event.value;
                    }
                } else if (this.user != null) {
                    if (event.type == 2) {
                        this.user.mobilePhone = event.value;
                    } else if (event.type == 6) {
                        this.user.industryText = event.value;
                    } else if (event.type == 5) {
                        this.user.company = event.value;
                    } else if (event.type == 4) {
                        this.user.age = event.value;
                    } else if (event.type == 3) {
                        this.user.school = event.value;
                    }

                }
            }
        }
    }

    /**
     * Non-Activity contexts are ignored and leave any earlier activity in place.
     */
    public void bindActivity(Context context) {
        if (context != null && context instanceof Activity) {
            this.activity = (Activity) context;
        }

    }

    /**
     * Shows the auth label when user.isAuth is positive; callers must have set user first, as init
     * and imAuthStatusEventBus do.
     */
    public final void refreshAuthVisibility() {
        if (this.authView != null) {
            if (this.user.isAuth > 0) {
                this.authView.setVisibility(View.VISIBLE);
            } else {
                this.authView.setVisibility(View.GONE);
            }

        }
    }
}
