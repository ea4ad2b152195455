/*
 * Collects a new password and submits it to the server as a ForgotModifyPasswordRequest through
 * RequestManager. On a success code it shows a toast and, after two seconds, returns to
 * LoginRegisterActivity. The confirm button is enabled only while the password field is non-empty,
 * and this is re-checked on every edit. Both request callbacks receive a context object, check
 * that it is this activity and that it is not destroyed, and only then touch the UI.
 */
package com.zendatec.sweetalk.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import app.api.request.ForgotModifyPasswordRequest;

import toast.ToastUtils;

import app.callback.RequestCallback;

public class ForgotModifyPwdActivity extends SlideActivity {

    /**
     * These fields are assigned in initViews. onCreate calls initViews before bindListeners and
     * updateConfirmState because both of those dereference the fields.
     */
    public ASWEditText passwordEditText;
    public ASWButton confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zendatec.sweetalk.R.layout.activity_forgot_modify_pwd);
        // Pads the root view by the system bar insets so the content is laid out clear of the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(com.zendatec.sweetalk.R.id.mainView), ForgotModifyPwdActivity::applyWindowInsets);
        initViews();
        bindListeners();
        // Passing true still leaves the button disabled while the field is empty, so only restored
        // text can enable it here.
        updateConfirmState(true);
    }

    private void bindListeners() {
        findViewById(com.zendatec.sweetalk.R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordEditText.getText().toString();
                // An empty password is ignored even if the button is somehow clicked, so no
                // request is sent without a value.
                if (!TextUtils.isEmpty(password)) {
                    resetPassword(password);
                }
            }
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke recomputes the state. With true as the base value, only emptiness
                // of the field decides.
                updateConfirmState(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initViews() {
        ((ASWTextView) findViewById(com.zendatec.sweetalk.R.id.middleTextView)).setText(com.zendatec.sweetalk.R.string.new_password);
        passwordEditText = (ASWEditText) findViewById(com.zendatec.sweetalk.R.id.pswdEt);
        // Combines the text class with the password variation so the typed characters are masked.
        passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmButton = (ASWButton) findViewById(com.zendatec.sweetalk.R.id.loginButton);
        // This first call runs before any listener exists. It disables the button because it
        // passes false.
        updateConfirmState(false);
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        // Returns the insets unconsumed so child views can still receive them.
        return insets;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, input focus goes back to the password field.
        if (hasFocus && passwordEditText != null) {
            passwordEditText.setFocusable(true);
            passwordEditText.setFocusableInTouchMode(true);
            passwordEditText.requestFocus();
        }
    }

    /**
     * The result is baseEnabled AND a non-empty field. For example, true with "" gives disabled,
     * true with "a" gives enabled, and false always gives disabled.
     */
    private void updateConfirmState(boolean baseEnabled) {
        boolean enabled = baseEnabled;
        if (TextUtils.isEmpty(passwordEditText.getText())) {
            enabled = false;
        }
        confirmButton.setEnabled(enabled);
    }

    public final void resetPassword(String password) {
        // The loading indicator is hidden in both callbacks, but only when the activity is still
        // alive.
        showLoading(getString(com.zendatec.sweetalk.R.string.loading));
        ForgotModifyPasswordRequest request = new ForgotModifyPasswordRequest(password);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(final Object context, ApiResponse apiResponse, boolean cacheHit, String raw) {
                // The callback gets the context back as a plain Object, so it is type-checked
                // before the cast.
                if (!(context instanceof ForgotModifyPwdActivity)) {
                    return;
                }

                ForgotModifyPwdActivity activity = (ForgotModifyPwdActivity) context;
                // Skips all UI work if the activity was destroyed while the request was in flight.
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.hideLoading();
                ForgotModifyPasswordRequest response = (ForgotModifyPasswordRequest) apiResponse;
                // Success requires a non-null response whose code equals CODE_SUCCESS. Any other
                // code only hides the loading indicator, with no message.
                if (response != null && response.code == ApiResponse.CODE_SUCCESS) {
                    ToastUtils.show(activity, com.zendatec.sweetalk.R.string.modify_success);
                    // Navigation waits 2000 ms, and the success toast stays visible during that
                    // time.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, LoginRegisterActivity.class);
                            // CLEAR_TOP with SINGLE_TOP removes the activities above an existing
                            // LoginRegisterActivity and reuses that instance instead of creating a
                            // new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }, 2000L);
                }
            }

            @Override
            public void onProgress(Object context, long total, long current, String url) {
            }

            @Override
            public void onFailure(Object context, boolean cacheHit, String message, String url) {
                if (!(context instanceof ForgotModifyPwdActivity)) {
                    return;
                }

                ForgotModifyPwdActivity activity = (ForgotModifyPwdActivity) context;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.hideLoading();
                // Shows the failure message exactly as the request layer supplied it.
                ToastUtils.show(activity, message);
            }
        });
    }
}
