/*
 * Runs the SMS-code step of phone login: it sends a code to the number passed in the launching
 * Intent, then either registers the account or checks a forgot-password code, depending on the
 * code_type extra. onCreate fires a send at once, and a successful send starts a 60-second
 * countdown that keeps the send button disabled. Server code 2006 opens ImageSecurityCodeActivity;
 * its answer comes back as a type-18 StringEvent over EventBus, is stored in captchaCode and
 * triggers another send. Every network callback gets the activity back as its tag and returns
 * early if the activity is already destroyed.
 */
package com.zendatec.sweetalk.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.api.request.SendMobileCodeRequest;
import app.api.request.SendRegisterCodeRequest;
import app.api.request.RegisterRequest;
import app.api.request.VerifyMobilePhoneRequest;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.TabMenuActivity;

import app.callback.RequestCallback;

import androidx.core.graphics.Insets;

import userprofile.StringEvent;

import toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields are shared between the click listeners and the request callbacks; captchaCode stays null
 * until an image captcha is solved.
 */
public class SecurityCodeActivity extends SlideActivity {
    public ASWButton sendButton, completeButton;
    public ASWEditText inviteCodeEditText;
    public ASWTextView phoneTextView;
    public String mobilePhone, countryCode, password, countryId, secondSuffix, captchaCode, codeType;
    /**
     * Counts down 60 seconds in 1-second ticks, and integer division shows whole seconds: 59500 ms
     * left displays "59" plus secondSuffix. When it ends, the button is re-enabled with the resend
     * text.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onFinish() {
            updateSendButton(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // secondSuffix is loaded in onCreate, and the timer only starts after a send response,
            // so the suffix is always set by the first tick.
            sendButton.setText(millisUntilFinished / 1000 + secondSuffix);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_second);
        // Pads the root view by the system bar insets; see applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), SecurityCodeActivity::applyWindowInsets);

        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.captcha);
        sendButton = (ASWButton) findViewById(R.id.sendButtom);
        completeButton = (ASWButton) findViewById(R.id.completeBtn);
        inviteCodeEditText = (ASWEditText) findViewById(R.id.inviteCodeEditText);
        phoneTextView = (ASWTextView) findViewById(R.id.phoneTV);

        // Shows a numeric keyboard, because the code is digits.
        inviteCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Any of these extras may be absent and stay null; only mobilePhone and codeType are
        // checked afterwards.
        if (getIntent() != null) {
            mobilePhone = getIntent().getStringExtra("mobilePhone");
            countryCode = getIntent().getStringExtra("country_code");
            password = getIntent().getStringExtra("password");
            countryId = getIntent().getStringExtra("country_id");
            codeType = getIntent().getStringExtra("code_type");
        }
        if (!TextUtils.isEmpty(mobilePhone)) {
            phoneTextView.setText(mobilePhone);
        }
        // A missing code_type becomes "", so the later equalsIgnoreCase calls never hit null and
        // the screen defaults to the registration path.
        if (TextUtils.isEmpty(codeType)) {
            codeType = "";
        }
        secondSuffix = getResources().getString(R.string.second);
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button and shows loading before the request, so a second tap can't
                // send twice; the callbacks or the timer's onFinish enable it again.
                sendButton.setEnabled(false);
                showLoading(getString(R.string.loading));
                requestRegisterCode();
            }
        });
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = inviteCodeEditText.getText().toString();
                // An empty field does nothing. "forgot_phone_pwd" verifies the code for a password
                // reset; any other type registers with it. verifyForgotCode reads the field itself
                // instead of taking code.
                if (!TextUtils.isEmpty(code)) {
                    if (codeType.equalsIgnoreCase("forgot_phone_pwd")) {
                        verifyForgotCode();
                    } else {
                        registerWithCode(code);
                    }
                }
            }
        });
        inviteCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Asks to enable on every edit, but updateCompleteButton still forces it off once
                // the field is cleared.
                updateCompleteButton(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Sends the first code as soon as the screen opens, through the same click path as a
        // manual tap, and starts with the complete button disabled.
        sendButton.performClick();
        updateCompleteButton(false);
        // Guarded so that registering twice with EventBus can't throw; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so onTick and onFinish can't touch the button after the activity
        // is gone.
        countDownTimer.cancel();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Applies the system bar insets as padding and returns them unconsumed, so child views still
     * receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return windowInsets;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Moves focus to the code field each time the window regains focus, for example on
        // returning from the image captcha screen.
        if (hasFocus && inviteCodeEditText != null) {
            inviteCodeEditText.setFocusable(true);
            inviteCodeEditText.setFocusableInTouchMode(true);
            inviteCodeEditText.requestFocus();
        }
    }

    // Result of the image captcha screen (started with code 18); send the SMS code again with it
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stringEventBus(StringEvent event) {
        // Only type 18, the request code given to the captcha screen, with a non-empty value is
        // handled. Replaying the click reuses the disable-and-loading steps before sending with
        // the new captchaCode.
        if (event != null && !TextUtils.isEmpty(event.value) && event.type == 18) {
            captchaCode = event.value;
            sendButton.performClick();
            updateCompleteButton(false);
        }
    }

    private void hideKeyboard() {
        // Does nothing before the field is bound; the token it uses belongs to the field's window.
        if (inviteCodeEditText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inviteCodeEditText.getWindowToken(), 0);
    }

    /**
     * Disabling keeps the current text, so after a successful send the old label stays until the
     * first tick replaces it.
     */
    public final void updateSendButton(boolean enable) {
        sendButton.setEnabled(enable);
        if (enable) {
            sendButton.setText(R.string.resend_captcha);
        }
    }

    /**
     * An empty field always wins: the button is disabled whatever is passed in.
     */
    private void updateCompleteButton(boolean enable) {
        if (TextUtils.isEmpty(inviteCodeEditText.getText())) {
            enable = false;
        }
        completeButton.setEnabled(enable);
    }

    /**
     * Sends the password-reset SMS with captchaCode, which is null on the first attempt. Its three
     * outcomes match requestRegisterCode: the countdown starts, the captcha screen opens, or the
     * button is re-enabled with a message.
     */
    public final void requestForgotCode() {
        SendMobileCodeRequest mSendMobileCodeRequest = new SendMobileCodeRequest(countryCode, mobilePhone, captchaCode);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, mSendMobileCodeRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean isFromCache, String rawResult) {
                // The response can arrive after the user has left, so the activity is checked for
                // being destroyed before any view is touched.
                if (tag instanceof SecurityCodeActivity) {
                    SecurityCodeActivity activity = (SecurityCodeActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    // The request class doubles as the parsed response type, carrying code and
                    // dialog.
                    SendMobileCodeRequest bean = (SendMobileCodeRequest) response;
                    if (bean != null && bean.code == ApiResponse.CODE_SUCCESS) {
                        // On success the button stays disabled until the countdown's onFinish
                        // enables it again.
                        activity.countDownTimer.start();
                        activity.updateSendButton(false);
                    } else if (bean != null && 2006 == bean.code) {
                        // An image captcha has to be solved first
                        activity.updateSendButton(true);
                        // Extra "code" is 18, the same value stringEventBus checks on the returned
                        // StringEvent.
                        Intent intent = new Intent(activity, ImageSecurityCodeActivity.class);
                        intent.putExtra("code", 18);
                        intent.putExtra("mobile_phone", mobilePhone);
                        activity.startActivity(intent);
                    } else {
                        // Any other server code re-enables sending and shows the server's dialog
                        // text. Unlike the registration path, a null dialog is passed on
                        // unchecked.
                        activity.updateSendButton(true);
                        if (bean != null) {
                            ToastUtils.show(activity, bean.dialog);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object tag, long totalSize, long downloadedSize, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean isFromCache, String errorMessage, String url) {
                if (tag instanceof SecurityCodeActivity) {
                    SecurityCodeActivity activity = (SecurityCodeActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    // A network failure re-enables sending so the user can retry at once, with no
                    // countdown.
                    activity.updateSendButton(true);
                    ToastUtils.show(activity, errorMessage);
                }
            }
        });
    }

    /**
     * Called by the send button for both flows: the forgot-password type hands over to
     * requestForgotCode, and anything else asks for a code with purpose "reg", passing countryId
     * as well.
     */
    public final void requestRegisterCode() {
        if (codeType.equalsIgnoreCase("forgot_phone_pwd")) {
            requestForgotCode();
            return;
        }
        SendRegisterCodeRequest mSendRegisterCodeRequest = new SendRegisterCodeRequest(countryCode, mobilePhone, captchaCode, countryId, "reg");
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, mSendRegisterCodeRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean isFromCache, String rawResult) {
                if (tag instanceof SecurityCodeActivity) {
                    SecurityCodeActivity activity = (SecurityCodeActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    SendRegisterCodeRequest bean = (SendRegisterCodeRequest) response;
                    if (bean != null && bean.code == ApiResponse.CODE_SUCCESS) {
                        activity.countDownTimer.start();
                        activity.updateSendButton(false);
                    } else if (bean != null && 2006 == bean.code) {
                        // An image captcha has to be solved first
                        activity.updateSendButton(true);
                        Intent intent = new Intent(activity, ImageSecurityCodeActivity.class);
                        intent.putExtra("code", 18);
                        intent.putExtra("mobile_phone", mobilePhone);
                        activity.startActivity(intent);
                    } else {
                        activity.updateSendButton(true);
                        if (bean != null) {
                            // The dialog text is checked for null before it is shown, so a
                            // response without a message shows nothing.
                            String msg = bean.dialog;
                            if (msg != null) {
                                ToastUtils.show(activity, msg);
                            }
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object tag, long totalSize, long downloadedSize, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean isFromCache, String errorMessage, String url) {
                if (tag instanceof SecurityCodeActivity) {
                    SecurityCodeActivity activity = (SecurityCodeActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    activity.updateSendButton(true);
                    ToastUtils.show(activity, errorMessage);
                }
            }
        });
    }

    /**
     * Sends the typed code for the password reset. On success it opens ForgotModifyPwdActivity and
     * leaves this screen on the back stack.
     */
    public final void verifyForgotCode() {
        showLoading(getString(R.string.loading));
        VerifyMobilePhoneRequest mVerifyMobilePhoneRequest = new VerifyMobilePhoneRequest(countryCode, mobilePhone, inviteCodeEditText.getText().toString());
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, mVerifyMobilePhoneRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean isFromCache, String rawResult) {
                if (tag instanceof SecurityCodeActivity) {
                    SecurityCodeActivity activity = (SecurityCodeActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    // Re-enables the complete button on both success and failure so the user can
                    // try again; updateCompleteButton still disables it if the field is empty.
                    activity.updateCompleteButton(true);
                    activity.hideLoading();
                    VerifyMobilePhoneRequest bean = (VerifyMobilePhoneRequest) response;
                    if (bean != null && bean.code == ApiResponse.CODE_SUCCESS) {
                        activity.startActivity(new Intent(activity, ForgotModifyPwdActivity.class));
                    } else if (bean != null) {
                        ToastUtils.show(activity, bean.dialog);
                    }
                }
            }

            @Override
            public void onProgress(Object tag, long totalSize, long downloadedSize, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean isFromCache, String errorMessage, String url) {
                if (tag instanceof SecurityCodeActivity) {
                    SecurityCodeActivity activity = (SecurityCodeActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    activity.updateCompleteButton(true);
                    ToastUtils.show(activity, errorMessage);
                }
            }
        });
    }

    /**
     * Registers, or logs in, with the SMS code. option, lang and invite_code are sent as empty
     * strings, and the account id comes from APP.setCurrentActivity.getCustId().
     */
    public final void registerWithCode(final String code) {
        showLoading(getString(R.string.loading));
        final String option = "";
        final String lang = "";
        final String invite_code = "";
        final String account_id = APP.setCurrentActivity.getCustId();
        RegisterRequest mRegisterRequest = new RegisterRequest(account_id, countryCode, mobilePhone, password,
                code, countryId, invite_code, option, lang);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, mRegisterRequest).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean isFromCache, String rawResult) {
                if (tag instanceof SecurityCodeActivity) {
                    SecurityCodeActivity activity = (SecurityCodeActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    RegisterRequest bean = (RegisterRequest) response;
                    if (bean != null && bean.code == ApiResponse.CODE_SUCCESS) {
                        // No password on the account yet: let the user set one
                        if (TextUtils.isEmpty(bean.user.password)) {
                            // Opens PasswordActivity without clearing the task, so this screen
                            // stays below it.
                            activity.startActivity(new Intent(activity, PasswordActivity.class));
                        } else {
                            // Called on the enclosing instance instead of the tag's activity.
                            hideKeyboard();
                            Intent intent = new Intent(activity, TabMenuActivity.class);
                            // NEW_TASK together with CLEAR_TASK drops the whole back stack, so
                            // Back from the main tabs can't return to the login screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                            // The transition is only turned off below API 34, where
                            // overridePendingTransition is deprecated.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                SecurityCodeActivity.this.overridePendingTransition(0, 0);
                            }
                        }
                    } else if (bean != null) {
                        String msg = bean.dialog;
                        if (msg != null) {
                            ToastUtils.show(activity, msg);
                        }
                    }
                }
            }

            @Override
            public void onProgress(Object tag, long totalSize, long downloadedSize, String url) {

            }

            @Override
            public void onFailure(Object tag, boolean isFromCache, String errorMessage, String url) {
                if (tag instanceof SecurityCodeActivity) {
                    SecurityCodeActivity activity = (SecurityCodeActivity) tag;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    // A failed registration only hides the loading view: no message is shown and
                    // the complete button keeps its state.
                    activity.hideLoading();
                }
            }
        });
    }
}
