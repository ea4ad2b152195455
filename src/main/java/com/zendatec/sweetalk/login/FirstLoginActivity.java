/*
 * Logs in with an account and a password. The button is enabled only while both fields hold text,
 * login() sends a LoginRequest through RequestManager, and the reply either routes on through
 * routeAfterLogin or shows a message. Replies are handled on the activity taken from the request
 * tag and are dropped once that activity is destroyed.
 */
package com.zendatec.sweetalk.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.TabMenuActivity;

import app.api.request.LoginRequest;
import app.callback.RequestCallback;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import toast.ToastUtils;

import userprofile.PacketType;

import org.greenrobot.eventbus.EventBus;

/**
 * Log in with a phone number or ID and a password (login.login). On success it routes the way
 * MainActivity.routeAfterSplash does: no nickname yet goes to RegisterMeInfo1Activity, otherwise
 * to the tab menu. Any other reply shows the server's message.
 */
public class FirstLoginActivity extends SlideActivity {

    public ASWEditText accountEditText;
    public ASWEditText passwordEditText;
    public ASWButton loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login);
        // Pads the root view by the system-bar insets so the content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), FirstLoginActivity::applyWindowInsets);
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.login);

        accountEditText = findViewById(R.id.accountEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        // The password field is set to masked text input here, whatever the layout declares.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginButton = findViewById(R.id.loginButton);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.forgotTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstLoginActivity.this, ForgotPhonePwdActivity.class));
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // One watcher serves both fields, and the button state is recomputed on each change.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        accountEditText.addTextChangedListener(watcher);
        passwordEditText.addTextChangedListener(watcher);
        // Run once now so the button starts disabled while the fields are empty.
        updateLoginButtonState();
    }

    private void updateLoginButtonState() {
        loginButton.setEnabled(!TextUtils.isEmpty(accountEditText.getText())
                && !TextUtils.isEmpty(passwordEditText.getText()));
    }

    public final void login() {
        // The account is trimmed but the password is sent as typed, so spaces in the password
        // count.
        String account = accountEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        // A blank account after trimming, or an empty password, sends nothing; an account of only
        // spaces gets here with the button enabled and silently stops.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return;
        }
        hideKeyboard();
        showLoading(getString(R.string.loading));
        LoginRequest request = new LoginRequest(APP.setCurrentActivity.getCustId(), account, password);
        // The reply is delivered with requestTag. The callbacks act only when that tag is a
        // FirstLoginActivity that isn't destroyed, and they hide the loader before anything else.
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object tag, ApiResponse response, boolean fromCache, String raw) {
                if (!(tag instanceof FirstLoginActivity)) {
                    return;
                }
                FirstLoginActivity activity = (FirstLoginActivity) tag;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.hideLoading();
                LoginRequest bean = (LoginRequest) response;
                // Any code other than CODE_SUCCESS shows the server's dialog text when there is
                // one; a null response only hides the loader.
                if (bean != null && bean.code == ApiResponse.CODE_SUCCESS) {
                    activity.routeAfterLogin();
                } else if (bean != null && bean.dialog != null) {
                    ToastUtils.show(activity, bean.dialog);
                }
            }

            @Override
            public void onProgress(Object tag, long total, long current, String s) {
            }

            @Override
            public void onFailure(Object tag, boolean fromCache, String message, String url) {
                if (!(tag instanceof FirstLoginActivity)) {
                    return;
                }
                FirstLoginActivity activity = (FirstLoginActivity) tag;
                if (activity.isActivityDestroyed()) {
                    return;
                }
                activity.hideLoading();
                // A transport failure shows the message it came with.
                ToastUtils.show(activity, message);
            }
        });
    }

    /**
     * Closes the entry page (LoginRegisterActivity finishes on PacketType 182), then opens the
     * profile setup when the account has no nickname yet, else the tab menu as the only screen.
     */
    public final void routeAfterLogin() {
        // Posted first, so the entry page closes whichever screen comes next.
        EventBus.getDefault().post(new PacketType(182, 0));
        // An empty user name means the profile isn't set up yet.
        if (TextUtils.isEmpty(APP.getCurrentActivity.getUserName())) {
            Intent intent = new Intent(this, RegisterMeInfo1Activity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running RegisterMeInfo1Activity and drops the
            // screens above it; this page then finishes itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;
        }
        Intent intent = new Intent(this, TabMenuActivity.class);
        // NEW_TASK with CLEAR_TASK empties the whole task before the tab menu starts, this page
        // included, so no finish() is needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The password field only supplies this window's token; the keyboard is hidden whichever
        // field has focus.
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }
}
