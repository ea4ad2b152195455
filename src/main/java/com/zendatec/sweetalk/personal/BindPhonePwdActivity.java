/*
 * Lets the user set a new password, typed twice, and sends it together with the phone number,
 * country code, country id and code taken from the launching intent, in one BindMobileRequest.
 * onCreate reads the extras, then calls initViews, initListeners and a first updateSubmitEnabled,
 * in that order, because the listeners and the button check use the views that initViews looks up.
 * Text watchers on both fields keep the confirm button enabled only while both fields hold text. A
 * click checks that the two entries match, then submitNewPassword sends the request through
 * RequestManager. On success the activity finishes with RESULT_OK after a two-second pause.
 */
package com.zendatec.sweetalk.personal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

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

import androidx.core.graphics.Insets;

import app.moments2.BindMobileRequest;

public class BindPhonePwdActivity extends SlideActivity {
    public ASWEditText passwordEditText;
    public ASWEditText confirmPasswordEditText;
    public ASWButton confirmButton;

    /**
     * Intent extras read once in onCreate. getStringExtra gives null for a missing key, and the
     * value is passed to BindMobileRequest as it is.
     */
    public String mobilePhone;
    public String countryCode;
    public String countryId;
    public String code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_pwd);
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        if (getIntent() != null) {
            mobilePhone = getIntent().getStringExtra("mobilePhone");
            countryCode = getIntent().getStringExtra("country_code");
            countryId = getIntent().getStringExtra("country_id");
            code = getIntent().getStringExtra("code");
        }
        initViews();
        initListeners();
        // The true here is only an upper bound. updateSubmitEnabled lowers it to false while
        // either field is empty, so a fresh screen starts with the button disabled.
        updateSubmitEnabled(true);
    }

    private void initViews() {
        ASWTextView topTitle = (ASWTextView) findViewById(R.id.middleTextView);
        topTitle.setText(R.string.change_password);

        passwordEditText = (ASWEditText) findViewById(R.id.pswdEt);
        confirmPasswordEditText = (ASWEditText) findViewById(R.id.pswd2Et);
        // The password variation masks the typed characters in both fields.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        confirmButton = (ASWButton) findViewById(R.id.loginButton);
    }

    private void initListeners() {
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password returns with no message. The button is normally disabled in
                // this state anyway.
                String password = passwordEditText.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    return;
                }
                String confirmPassword = confirmPasswordEditText.getText().toString();
                // The comparison is exact and case-sensitive. For example, "abc1" against "abc2"
                // shows the mismatch warning and sends nothing.
                if (!confirmPassword.equals(password)) {
                    ToastUtils.showWarning(BindPhonePwdActivity.this, R.string.two_password_not_same);
                    return;
                }
                submitNewPassword(password);
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluates the button on every edit, so clearing either field disables it at
                // once.
                updateSubmitEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The argument can only be turned off, never on. For example, "abc" in the first field and an
     * empty confirm field give setEnabled(false) even when true was passed.
     */
    private void updateSubmitEnabled(boolean isEnable) {
        if (TextUtils.isEmpty(passwordEditText.getText())
                || TextUtils.isEmpty(confirmPasswordEditText.getText())) {
            isEnable = false;
        }
        confirmButton.setEnabled(isEnable);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the password field's window token, which hides the keyboard for the whole window
        // that holds the field.
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    private void submitNewPassword(String password) {
        hideKeyboard();
        // The loading indicator is hidden in both callbacks, but only when the activity is still
        // alive at that point.
        showLoading(getString(R.string.loading));

        final BindMobileRequest aswReq = new BindMobileRequest(countryCode, mobilePhone, countryId, code, password);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(BindPhonePwdActivity.this, aswReq).setMaxLength(0), new RequestCallback() {
            @Override
            public void onFailure(Object object, boolean fromCache, String msg, String url) {
                // The callback acts only when the object passed back is this activity type and it
                // is not destroyed, so a late reply never touches views of a finished screen.
                if (object instanceof BindPhonePwdActivity) {
                    BindPhonePwdActivity act = (BindPhonePwdActivity) object;
                    if (act.isActivityDestroyed()) return;
                    act.hideLoading();
                    ToastUtils.show(act, msg);
                }
            }

            @Override
            public void onSuccess(Object object, ApiResponse obj, boolean fromCache, String raw) {
                if (object instanceof BindPhonePwdActivity) {
                    final BindPhonePwdActivity act = (BindPhonePwdActivity) object;
                    if (act.isActivityDestroyed()) return;
                    act.hideLoading();
                    // The response is cast to BindMobileRequest. A null response hides the loading
                    // indicator and shows nothing else.
                    BindMobileRequest res = (BindMobileRequest) obj;
                    if (res != null && res.code == ApiResponse.CODE_SUCCESS) {
                        ToastUtils.showSuccess(act, R.string.modify_success);
                        // Waits 2000 ms so the success toast can be seen, then reports RESULT_OK
                        // to a caller that started this screen for a result, and closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                act.setResult(RESULT_OK);
                                act.finish();
                            }
                        }, 2000);
                    } else if (res != null) {
                        // For a non-success code, the message text in the response's dialog field
                        // is shown.
                        ToastUtils.show(act, res.dialog);
                    }
                }
            }

            @Override
            public void onProgress(Object object, long all, long ready, String url) {
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window gains focus, focus moves to the password field. The null check covers a
        // focus event that comes before the field has been looked up.
        if (hasFocus && passwordEditText != null) {
            passwordEditText.setFocusable(true);
            passwordEditText.setFocusableInTouchMode(true);
            passwordEditText.requestFocus();
        }
    }
}
