/*
 * Collects a password on one screen, submits it as a ForgotModifyPasswordRequest, and moves to
 * RegisterMeInfo1Activity on success. onCreate binds the views, attaches the listeners and
 * disables the next button. The text watcher enables the button whenever the field is non-empty,
 * the keyboard done action presses it, and its click sends the request. The callback receives the
 * activity as who, so a result is handled only when who is a PasswordActivity that is not
 * destroyed; it then hides the loading indicator and either navigates or shows the error as a
 * toast.
 */
package com.zendatec.sweetalk.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import toast.ToastUtils;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import app.api.request.ForgotModifyPasswordRequest;

public class PasswordActivity extends SlideActivity {

    /**
     * Set in initViews and read by the listeners and the static helpers, so nothing may touch them
     * before onCreate has run initViews.
     */
    public ASWEditText passwordEdit;
    public ASWButton nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyWindowInsets(v, insets));
        initViews();
        bindListeners();
        // Starts disabled; the field is empty at this point, so updateNextButtonState would force
        // false anyway.
        updateNextButtonState(false);
    }

    public void initViews() {
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.password);
        passwordEdit = findViewById(R.id.pwdEditText);
        // The password variation masks the typed characters.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        nextButton = findViewById(R.id.next_step_button);
    }

    public void bindListeners() {
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissKeyboard(PasswordActivity.this);
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = getPasswordEdit(PasswordActivity.this).getText().toString();
                // An empty field sends nothing, even when the button is clicked programmatically.
                if (TextUtils.isEmpty(password))
                    return;

                doSubmitPassword(PasswordActivity.this, password);
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done presses the next button only when it is enabled; returning false otherwise
                // leaves the action to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getNextButton(PasswordActivity.this).isEnabled()) {
                        getNextButton(PasswordActivity.this).performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks on every edit with true as the upper bound. Typing one character
                // enables the button, and deleting it disables the button again.
                refreshNextButton(PasswordActivity.this, true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The argument is only an upper bound: an empty field forces false, and otherwise the argument
     * is applied as given.
     */
    private void updateNextButtonState(boolean clickable) {
        if (TextUtils.isEmpty(passwordEdit.getText())) {
            clickable = false;
        }
        nextButton.setEnabled(clickable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The null check covers a focus change that arrives before initViews. The field takes
        // focus on every focus gain, not only the first.
        if (hasFocus && passwordEdit != null) {
            passwordEdit.setFocusable(true);
            passwordEdit.setFocusableInTouchMode(true);
            passwordEdit.requestFocus();
        }
    }

    /**
     * Hides the soft keyboard tied to the password field's window token.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
    }

    private void submitPassword(String password) {
        // The keyboard is hidden and the loading indicator shown before the request is sent. Both
        // result paths hide the indicator again unless the activity has been destroyed.
        hideKeyboard();
        showLoading(getString(R.string.loading));
        ForgotModifyPasswordRequest requestData = new ForgotModifyPasswordRequest(password);
        // The builder is given this activity, and the callback reads it back through who instead
        // of using the outer instance directly.
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(PasswordActivity.this, requestData).setMaxLength(0)
                , new RequestCallback() {
                    @Override
                    public void onSuccess(Object who, ApiResponse request, boolean fromCache, String raw) {
                        if (who instanceof PasswordActivity) {
                            PasswordActivity activity = (PasswordActivity) who;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.hideLoading();
                            ForgotModifyPasswordRequest dataRequest = (ForgotModifyPasswordRequest) request;
                            // Any other code leaves the user on this screen with the indicator
                            // hidden and no message.
                            if (dataRequest != null && dataRequest.code == ApiResponse.CODE_SUCCESS) {
                                Intent intent = new Intent(activity, RegisterMeInfo1Activity.class);
                                // needAvatar from the response is passed on under the
                                // is_need_avatar extra.
                                intent.putExtra("is_need_avatar", dataRequest.needAvatar);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                activity.startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object who, long total, long current, String url) {
                    }

                    @Override
                    public void onFailure(Object who, boolean fromCache, String errorString, String url) {
                        if (who instanceof PasswordActivity) {
                            PasswordActivity activity = (PasswordActivity) who;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.hideLoading();
                            // The failure text from the request layer is shown as is.
                            ToastUtils.show(activity, errorString);
                        }
                    }
                });
    }

    /**
     * These static helpers wrap instance members so the anonymous listeners can call them through
     * an explicit activity reference.
     */
    public static void dismissKeyboard(PasswordActivity activity) {
        activity.hideKeyboard();
    }

    public static ASWEditText getPasswordEdit(PasswordActivity activity) {
        return activity.passwordEdit;
    }

    public static void doSubmitPassword(PasswordActivity activity, String password) {
        activity.submitPassword(password);
    }

    public static ASWButton getNextButton(PasswordActivity activity) {
        return activity.nextButton;
    }

    public static void refreshNextButton(PasswordActivity activity, boolean clickable) {
        activity.updateNextButtonState(clickable);
    }

    /**
     * Pads mainView by the system bar insets and returns them unconsumed so the child views still
     * receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

        return insets;
    }

}
