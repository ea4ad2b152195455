/*
 * Shows the entry screen that offers login and registration, and on some distribution channels
 * requires agreement consent before either one. bindViews shows the consent row only when
 * APP.channelName is non-null and matches neither of the two named channels. The login and
 * register listeners check that row's visibility and the checkbox state before they open
 * FirstLoginActivity or RegisterFirstActivity. On the first window focus, the same channel test
 * decides whether to clear the privacy-policy flag or open AgreementActivity. From onCreate to
 * onDestroy the activity stays registered on the default EventBus, so a matching PacketType event
 * can close it without animation.
 */
package com.zendatec.sweetalk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.AgreementActivity;
import com.zendatec.sweetalk.activity.WebViewActivity;

import app.config.ApiUrls;
import app.popup.DialogBuilder;

import userprofile.PacketType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录注册页面
 */
public class LoginRegisterActivity extends BaseActivity {

    /**
     * These views are bound in bindViews and read by the click listeners and the static getters
     * below, so they are null until onCreate has called bindViews.
     */
    public ASWButton loginButton;
    public ASWButton registerButton;
    public ASWImageView selectImage;
    public ASWTextView userAgreementText, privacyPolicyText;
    public View selectLayout;

    public boolean agreementPending = false;
    /**
     * Cleared on the first focus gain, so the channel check in onWindowFocusChanged runs once per
     * activity instance rather than on every return to the window.
     */
    public boolean firstFocus = true;

    /**
     * Must run after setContentView, because every findViewById here searches the inflated layout.
     */
    private void bindViews() {
        loginButton = findViewById(R.id.login_btn);
        registerButton = findViewById(R.id.register_btn);
        selectLayout = findViewById(R.id.selectLL);
        selectImage = findViewById(R.id.selectIV);
        userAgreementText = findViewById(R.id.userAgreementTV);
        privacyPolicyText = findViewById(R.id.privacyPolicyTV);

        String channel = APP.channelName;
        // A null channel, or one equal to either name ignoring case, leaves the row as the layout
        // set it. Any other channel makes it visible, and that visibility is what later makes both
        // buttons require the checkbox.
        if (channel != null && !channel.equalsIgnoreCase("Sweetalk") &&
                !channel.equalsIgnoreCase("GooglePlay")) {
            selectLayout.setVisibility(View.VISIBLE);
        }

        // Both agreement links open the same WebViewActivity and differ only in the URL passed
        // under the "url" extra.
        userAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginRegisterActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUrls.getServiceTermsUrl());
                startActivity(intent);
            }
        });

        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginRegisterActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUrls.getAgreementUrl());
                startActivity(intent);
            }
        });

        selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the checkbox; its selected state is what the login and register buttons
                // test for consent.
                getSelectImage(LoginRegisterActivity.this).setSelected(!getSelectImage(LoginRegisterActivity.this).isSelected());
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is required only while the row is visible; when it is hidden, login goes
                // straight to the intent below.
                if (getSelectLayout(LoginRegisterActivity.this).getVisibility() == View.VISIBLE
                        && !getSelectImage(LoginRegisterActivity.this).isSelected()) {
                    DialogBuilder.getInstance().show(LoginRegisterActivity.this,
                            null,
                            getString(R.string.read_agreed_user_agreement_privacy_policy),
                            getString(R.string.cancel),
                            0,
                            getString(R.string.agree),
                            0,
                            new DialogBuilder.DialogListener() {
                                @Override
                                public void onClick(int btnIndex) {
                                    // Index 1 is taken as the agree choice. Agreeing ticks the box
                                    // and clicks login again, which now passes the check; any
                                    // other index leaves the state unchanged.
                                    if (btnIndex == 1) {
                                        getSelectImage(LoginRegisterActivity.this).setSelected(true);
                                        getLoginButton(LoginRegisterActivity.this).performClick();
                                    }
                                }
                            });
                    // Returning here keeps navigation from starting while the consent dialog is
                    // open.
                    return;
                }

                Intent intent = new Intent(LoginRegisterActivity.this, FirstLoginActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a FirstLoginActivity already in the task
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same consent gate as login, but agreeing clicks the register button again, so
                // the flow resumes at RegisterFirstActivity.
                if (getSelectLayout(LoginRegisterActivity.this).getVisibility() == View.VISIBLE
                        && !getSelectImage(LoginRegisterActivity.this).isSelected()) {
                    DialogBuilder.getInstance().show(LoginRegisterActivity.this,
                            null,
                            getString(R.string.read_agreed_user_agreement_privacy_policy),
                            getString(R.string.cancel),
                            0,
                            getString(R.string.agree),
                            0,
                            new DialogBuilder.DialogListener() {
                                @Override
                                public void onClick(int btnIndex) {
                                    if (btnIndex == 1) {
                                        getSelectImage(LoginRegisterActivity.this).setSelected(true);
                                        getRegisterButton(LoginRegisterActivity.this).performClick();
                                    }
                                }
                            });
                    return;
                }
                Intent intent = new Intent(LoginRegisterActivity.this, RegisterFirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackAction() {
        // Back moves the whole task to the background instead of finishing, so this screen is not
        // destroyed by the back key.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // getWindow can return null before the activity is attached, so the background is set
            // only when a window exists.
            window.setBackgroundDrawableResource(R.drawable.bg_screen_splash);
        }

        setContentView(R.layout.activity_loginregister_layout);
        // Pads mainView by the system bar insets so its content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyWindowInsets(v, insets));
        bindViews();

        // Runs only after bindViews, so any task queued on APP.setCurrentActivity finds this
        // screen's views already bound.
        if (APP.setCurrentActivity.hasPendingTask()) {
            APP.setCurrentActivity.runPendingTask();
        }

        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // it is already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the default bus would keep a
        // reference to the destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            firstFocus = false;

            String channel = APP.channelName;
            if (channel != null) {
                // The named channels skip the agreement by clearing the view flag. Other channels
                // call openAgreement, which checks that flag itself. A null channel does neither.
                if (channel.equalsIgnoreCase("Sweetalk") || channel.equalsIgnoreCase("GooglePlay")) {
                    APP.setCurrentActivity.setViewPrivacyPolicy(false);
                } else {
                    openAgreement();
                }
            }
        }
    }

    /**
     * Does nothing unless isViewPrivacyPolicy is true, so clearing the flag in
     * onWindowFocusChanged suppresses the agreement screen.
     */
    public final void openAgreement() {
        if (!APP.setCurrentActivity.isViewPrivacyPolicy()) {
            return;
        }
        // The intent and the transition are issued from the activity APP reports as top, not from
        // this one.
        Activity context = APP.getInstance().getTopActivity(LoginRegisterActivity.this);
        Intent intent = new Intent(context, AgreementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        // Below API 34 the fade pair is applied through overridePendingTransition; on 34 and later
        // no transition is set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    // 收到事件182且状态不为1时，无动画关闭当前页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType type) {
        // Null events and events that arrive after destruction are dropped; only minor 182 with a
        // major other than 1 closes the screen.
        if (type != null && !isActivityDestroyed()) {
            if (type.minor == 182 && type.major != 1) {
                finish();
                // API 34 and later use overrideActivityTransition instead of
                // overridePendingTransition; both paths pass 0 for each animation, so the close is
                // not animated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
                } else {
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    /**
     * These static accessors let the anonymous listeners reach fields through an explicit activity
     * reference. Each returns the field set in bindViews, or null before it runs.
     */
    public static ASWImageView getSelectImage(LoginRegisterActivity activity){
        return activity.selectImage;
    }

    public static View getSelectLayout(LoginRegisterActivity activity){
        return activity.selectLayout;
    }

    public static ASWButton getLoginButton(LoginRegisterActivity activity){
        return activity.loginButton;
    }

    public static ASWButton getRegisterButton(LoginRegisterActivity activity){
        return activity.registerButton;
    }

    /**
     * Returns the insets unchanged rather than consumed, so they still reach the child views.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

        return insets;
    }

}
