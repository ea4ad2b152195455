/*
 * Gives the translation tab one launcher per translation screen, plus a headset device page. The
 * view is built once and then reused. Most entries go through startMode, which refuses during a
 * call, sets APP.inCallScreen and APP.translationMode, and starts the screen with a fade. The
 * listen entry opens a menu instead. The menu's choice comes back on the EventBus and onMenuChoice
 * passes it to startMode with mode 5. EventBus registration happens on the first view creation and
 * lasts until onDestroy.
 */
package moments;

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
import com.zendatec.sweetalk.talk.CameraTranslationActivity;
import com.zendatec.sweetalk.talk.CarTalkActivity;
import com.zendatec.sweetalk.talk.ConversationTalkActivity;
import com.zendatec.sweetalk.talk.EarphoneTalkActivity;
import com.zendatec.sweetalk.talk.MeetingActivity;
import com.zendatec.sweetalk.talk.RadarActivity;
import com.zendatec.sweetalk.talk.RadioTalkActivity;
import com.zendatec.sweetalk.talk.RadioTranslationMenuActivity;
import com.zendatec.sweetalk.talk.TranslationPenActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.config.ApiUrls;
import app.popup.BaseFragment;
import userprofile.PacketType;

/**
 * The home screen's translation tab: one entry per translation mode (face-to-face, listen in real
 * time, car, earphone, pen, camera, meetings, radar) and the headset device page. Every mode entry
 * refuses while a call is in progress, as DiscoveryFragment did.
 */
public class TranslationFragment extends BaseFragment {
    /** RadioTranslationMenuActivity's code: its choice comes back as PacketType(221, mode). */
    public static final int RADIO_MENU_CODE = 221;

    /**
     * Kept across view destruction, so a later onCreateView returns the same tree with its
     * listeners already bound.
     */
    public View rootView;
    /**
     * Set in onAttach and cleared in onDetach; every click path returns early while it is null.
     */
    public Activity hostActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and binds; later calls reuse the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_translation, container, false);
            bindEntries();
            // The guard keeps a second registration from happening, which EventBus would reject
            // with an exception.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
        // A reused view may still sit in the previous container, and adding a view that already
        // has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregistering here rather than in onDestroyView means a menu choice can still arrive
        // while no view exists; startMode's null check covers that case.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void bindEntries() {
        // Each entry passes its own mode number to startMode; the meeting entry passes 0, so
        // APP.translationMode stays as it was.
        rootView.findViewById(R.id.dialogueLL).setOnClickListener(v -> startMode(ConversationTalkActivity.class, 7, null));
        rootView.findViewById(R.id.listenLL).setOnClickListener(v -> {
            if (hostActivity == null) {
                return;
            }
            // This path skips startMode, so no in-call check happens here; the check runs when the
            // menu's choice returns through onMenuChoice.
            Intent intent = new Intent(hostActivity, RadioTranslationMenuActivity.class);
            intent.putExtra("code", RADIO_MENU_CODE);
            hostActivity.startActivity(intent);
            fade();
        });
        rootView.findViewById(R.id.carLL).setOnClickListener(v -> startMode(CarTalkActivity.class, 8, null));
        rootView.findViewById(R.id.headphoneLL).setOnClickListener(v -> startMode(EarphoneTalkActivity.class, 10, null));
        rootView.findViewById(R.id.penLL).setOnClickListener(v -> startMode(TranslationPenActivity.class, 11, null));
        rootView.findViewById(R.id.cameraLL).setOnClickListener(v -> startMode(CameraTranslationActivity.class, 9, null));
        rootView.findViewById(R.id.meetingLL).setOnClickListener(v -> startMode(MeetingActivity.class, 0, null));
        rootView.findViewById(R.id.radarLL).setOnClickListener(v -> startMode(RadarActivity.class, 2, null));
        View device = rootView.findViewById(R.id.deviceLL);
        device.setOnClickListener(v -> {
            if (hostActivity == null) {
                return;
            }
            Intent intent = new Intent(hostActivity, WebViewActivity.class);
            // The device page is not a translation mode, so it needs no in-call check and changes
            // no APP state.
            intent.putExtra("url", ApiUrls.getHeadsetDetailUrl());
            startActivity(intent);
        });
        // A null channel name keeps the entry visible; the comparison ignores case.
        if (APP.channelName != null && APP.channelName.equalsIgnoreCase("YingYongBao")) {
            device.setVisibility(View.GONE);
        }
    }

    /** mode 0 leaves APP.translationMode as it is. */
    private void startMode(Class<? extends Activity> screen, int mode, Intent extras) {
        if (hostActivity == null) {
            return;
        }
        // A refused start shows the tip and changes neither flag.
        if (APP.getInstance().isInCall()) {
            APP.getInstance().showInCallTip();
            return;
        }
        // Camera translation and meetings don't clear the flag when they close: it is set only for the screens that do.
        if (screen != CameraTranslationActivity.class && screen != MeetingActivity.class) {
            APP.inCallScreen = true;
        }
        if (mode > 0) {
            APP.translationMode = mode;
        }
        Intent intent = new Intent(hostActivity, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // An instance of the screen that is already in the task is brought forward instead of a
        // second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        hostActivity.startActivity(intent);
        fade();
    }

    private void fade() {
        // The transition is overridden only below API 34; on newer systems the default animation
        // plays.
        if (hostActivity != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            hostActivity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /** The listen-in-real-time menu's choice: 0 original sound, 1 phone, 2 headset translation. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMenuChoice(PacketType msg) {
        // This drops events that carry another code or a choice outside 0..2. For example,
        // PacketType(major 2, minor 221) starts RadioTalkActivity with is_headset_translation true
        // and is_original_sound_mode false.
        if (msg == null || msg.minor != RADIO_MENU_CODE || msg.major < 0 || msg.major > 2) {
            return;
        }
        Intent extras = new Intent();
        extras.putExtra("is_original_sound_mode", msg.major == 0);
        extras.putExtra("is_headset_translation", msg.major == 2);
        startMode(RadioTalkActivity.class, 5, extras);
    }
}
