/*
 * Serves as the Discovery tab: it inflates one layout, wires four buttons to start other screens,
 * and listens on the default EventBus for PacketType messages. The host Activity is captured in
 * onAttach(Context) and cleared in onDetach, and every button handler returns early while it is
 * null. The root view is built, the buttons are looked up and bound, and the subscriber is
 * registered only on the first onCreateView; the subscriber is removed in onDestroy. The
 * radio-chat button opens a menu screen with a "code" extra of 221, and the subscriber acts only
 * on packets whose minor field equals that same value, opening RadioTalkActivity in one of three
 * modes.
 */
package app.moments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.fragment.UserListActivity;
import com.zendatec.sweetalk.talk.RadarActivity;
import com.zendatec.sweetalk.talk.RadioTalkActivity;
import com.zendatec.sweetalk.talk.RadioTranslationMenuActivity;

import app.config.ApiUrls;

import userprofile.PacketType;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.popup.BaseFragment;

/**
 * Each View field is filled once by initViews from the cached rootView, so it stays valid as long
 * as rootView is reused.
 */
public class DiscoveryFragment extends BaseFragment {
    public View rootView;
    public View radarButton;
    public View friendListButton;
    public View deviceButton;
    public View deviceLineView;
    public View radioChatButton;
    /**
     * Only non-null between onAttach(Context) and onDetach; click handlers read it through
     * getHostActivity and skip their work when it is null.
     */
    public Activity hostActivity;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the context as the host only when it is an Activity, so hostActivity stays null
        // for any other Context.
        attachActivity(context);
    }

    /**
     * Static accessor used by the anonymous listeners to read the enclosing fragment's host.
     */
    public static Activity getHostActivity(DiscoveryFragment fragment) {
        return fragment.hostActivity;
    }

    public void attachActivity(Context context) {
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so a later onCreateView returns the same views
        // and listeners instead of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_discovery, container, false);
            initViews();
            bindClickListeners();
            // The isRegistered check stops a second registration from throwing if this block runs
            // again for the same instance.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
        // 你的 View 当前Fragment中已存在（即被添加过），由于我们允许切换，需要移除自身
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A View can have only one parent, so adding the cached view to a new container while it
        // is still attached elsewhere would throw IllegalStateException.
        if (parent != null)
            parent.removeView(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreateView; unregistering here keeps the bus from
        // delivering events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    private void bindClickListeners() {
        radarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks can arrive after onDetach has cleared the host; with no Activity there is
                // nothing to start from.
                if (getHostActivity(DiscoveryFragment.this) == null)
                    return;


                // When a call is already active, only the tip is shown and none of the global call
                // state below is changed.
                if (APP.getInstance().isInCall()) {
                    APP.getInstance().showInCallTip();
                    return;
                }
                // Global call state is set before the screen starts so RadarActivity can read it;
                // translationMode is 2 here and callStartTime is reset to 0.
                APP.inCallScreen = true;

                APP.translationMode = 2;

                APP.callStartTime = 0;
                Intent intent = new Intent(getHostActivity(DiscoveryFragment.this),
                        RadarActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing RadarActivity on the back stack
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getHostActivity(DiscoveryFragment.this).startActivity(intent);
                // The fade transition is applied only below API 34, where
                // overridePendingTransition is deprecated.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    getHostActivity(DiscoveryFragment.this).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        });

        friendListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity(DiscoveryFragment.this) == null)
                    return;

                // Unlike the radar handler, this starts the screen through the fragment's own
                // startActivity rather than the host's.
                Intent intent = new Intent(getHostActivity(DiscoveryFragment.this), UserListActivity.class);
                startActivity(intent);
            }
        });

        deviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity(DiscoveryFragment.this) == null)
                    return;

                Intent intent = new Intent(hostActivity, WebViewActivity.class);
                // The web screen receives the headset detail page address under the "url" extra.
                intent.putExtra("url", ApiUrls.getHeadsetDetailUrl());
                startActivity(intent);
            }
        });

        radioChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity(DiscoveryFragment.this) == null)
                    return;

                Intent intent = new Intent();
                intent.setClass(getHostActivity(DiscoveryFragment.this), RadioTranslationMenuActivity.class);
                // The value 221 passed as "code" is the same value intEventBus checks in
                // msg.minor.
                intent.putExtra("code", 221);
                getHostActivity(DiscoveryFragment.this).startActivity(intent);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    getHostActivity(DiscoveryFragment.this).overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        });
    }

    private void initViews() {
        radarButton = rootView.findViewById(R.id.radarLL);
        friendListButton = rootView.findViewById(R.id.searchLL);
        deviceButton = rootView.findViewById(R.id.deviceLL);
        deviceLineView = rootView.findViewById(R.id.deviceLineLL);
        radioChatButton = rootView.findViewById(R.id.radioChatLL);

        // When the channel name matches this value (case ignored), the device entry and its
        // separator line are hidden; a null channel name leaves both visible.
        if (APP.channelName != null && APP.channelName.equalsIgnoreCase("YingYongBao")) {
            deviceLineView.setVisibility(View.GONE);
            deviceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread because it starts activities; packets that are null or have any
     * minor other than 221 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType msg) {
        if (msg == null)
            return;

        if (msg.minor == 221) {
            // major picks the RadioTalkActivity mode: 0 sets original sound on, 1 sets both flags
            // off, 2 sets headset translation on; other values do nothing.
            switch (msg.major) {
                case 0:
                    // Each case checks for an active call first and leaves translationMode and
                    // inCallScreen untouched when one exists.
                    if (APP.getInstance().isInCall()) {
                        APP.getInstance().showInCallTip();
                        return;
                    }
                    APP.inCallScreen = true;
                    // All three cases set translationMode to 5, unlike the radar button, which
                    // sets 2.
                    APP.translationMode = 5;

                    Intent intent = new Intent(hostActivity, RadioTalkActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("is_original_sound_mode", true);
                    intent.putExtra("is_headset_translation", false);
                    hostActivity.startActivity(intent);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        hostActivity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    break;

                case 1:
                    if (APP.getInstance().isInCall()) {
                        APP.getInstance().showInCallTip();
                        return;
                    }
                    APP.inCallScreen = true;
                    APP.translationMode = 5;

                    Intent intent2 = new Intent(hostActivity, RadioTalkActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent2.putExtra("is_original_sound_mode", false);
                    intent2.putExtra("is_headset_translation", false);
                    hostActivity.startActivity(intent2);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        hostActivity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    break;

                case 2:
                    if (APP.getInstance().isInCall()) {
                        APP.getInstance().showInCallTip();
                        return;
                    }
                    APP.inCallScreen = true;
                    APP.translationMode = 5;

                    Intent intent3 = new Intent(hostActivity, RadioTalkActivity.class);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent3.putExtra("is_original_sound_mode", false);
                    intent3.putExtra("is_headset_translation", true);
                    hostActivity.startActivity(intent3);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        hostActivity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    break;
            }
        }
    }
}
