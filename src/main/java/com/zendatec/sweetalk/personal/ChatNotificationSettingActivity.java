/*
 * Builds a settings screen with one switch for chat sound and one for chat vibration. onCreate
 * calls initViews, initListeners and applySwitchStates in that order. initListeners uses the
 * switch fields that initViews fills, and applySwitchStates then sets each switch to the value
 * stored in APP.getCurrentActivity.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.SwitchView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import androidx.core.graphics.Insets;

import notification.NotificationHelper;

/**
 * Chat sound and vibration switches. Each change is stored in APP.getCurrentActivity and also written to
 * the static flags in NotificationHelper.
 */
public class ChatNotificationSettingActivity extends SlideActivity {

    public SwitchView voiceSwitch;
    public SwitchView shakeSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_notification_setting);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
        initListeners();
        applySwitchStates();
    }

    /**
     * 回显
     */
    public void applySwitchStates() {
        // Both values are read from APP.getCurrentActivity, the same store that the switch
        // listeners write to.
        boolean soundEnabled = APP.getCurrentActivity.isVoice();
        boolean vibrationEnabled = APP.getCurrentActivity.isShake();

        // The null checks skip any switch that was not found in the layout. Each branch pair
        // amounts to setOpened with the stored value.
        if (voiceSwitch != null) {
            if (soundEnabled) {
                voiceSwitch.setOpened(true);
            } else {
                voiceSwitch.setOpened(false);
            }
        }

        if (shakeSwitch != null) {
            if (vibrationEnabled) {
                shakeSwitch.setOpened(true);
            } else {
                shakeSwitch.setOpened(false);
            }
        }
    }

    public void initListeners() {
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // In each callback, toggle receives the new state first. Then that same value is written
        // to both stores, so the stored setting and the static flag stay equal.
        voiceSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onClosed(SwitchView view) {
                view.toggle(false);
                APP.getCurrentActivity.setVoice(false);
                // NotificationHelper's flags are static, so a change applies across the whole
                // process as soon as it is made.
                NotificationHelper.soundEnabled = false;
            }

            @Override
            public void onOpened(SwitchView view) {
                view.toggle(true);
                APP.getCurrentActivity.setVoice(true);
                NotificationHelper.soundEnabled = true;
            }
        });

        // Same pattern as the sound switch, applied to the vibration setting.
        shakeSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void onClosed(SwitchView view) {
                view.toggle(false);
                APP.getCurrentActivity.setShake(false);
                NotificationHelper.vibrationEnabled = false;
            }

            @Override
            public void onOpened(SwitchView view) {
                view.toggle(true);
                APP.getCurrentActivity.setShake(true);
                NotificationHelper.vibrationEnabled = true;
            }
        });
    }

    public void initViews() {
        // These lookups must run before initListeners, which calls methods on both fields.
        voiceSwitch = (SwitchView) findViewById(R.id.voice_btn);
        shakeSwitch = (SwitchView) findViewById(R.id.shake_btn);

        // 标题
        ASWTextView topTitle = (ASWTextView) findViewById(R.id.middleTextView);
        topTitle.setText(R.string.new_message_notifications_in_chat);
    }


}
