/*
 * Lets the user change the password by entering the old password, the new one and a confirmation.
 * All setup happens in onCreate. A click on the confirm button validates the input, disables the
 * button, shows loading and sends a ModifyPasswordRequest through RequestManager. Both callbacks
 * re-enable the button and hide loading. On a success code the screen closes; otherwise a message
 * is shown.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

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

import app.api.request.ModifyPasswordRequest;

public class ChangePasswordActivity extends SlideActivity {
    public ASWEditText oldPasswordEditText;
    public ASWEditText newPasswordEditText;
    public ASWEditText confirmPasswordEditText;
    public ASWButton confirmButton;

    /**
     * Snapshots of the three fields, overwritten on every click of the confirm button.
     */
    public String oldPassword, newPassword, confirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_my_password);
        // Pads the root view by the system bar insets and returns them unconsumed so child views
        // still see them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        ASWTextView viewTitle = (ASWTextView) findViewById(R.id.middleTextView);
        viewTitle.setText(R.string.change_password);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        oldPasswordEditText = (ASWEditText) findViewById(R.id.old_password);
        // Each of the three fields masks its input with the text password variation.
        oldPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordEditText = (ASWEditText) findViewById(R.id.new_password);
        newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordEditText = (ASWEditText) findViewById(R.id.confirm_password);
        confirmPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        confirmButton = (ASWButton) findViewById(R.id.confirm_modify);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPassword = oldPasswordEditText.getText().toString();
                newPassword = newPasswordEditText.getText().toString();
                confirmPassword = confirmPasswordEditText.getText().toString();

                // Any empty field returns silently. Unlike the button on the bind screen, this
                // button is not disabled while fields are empty, so the click itself is the only
                // check.
                if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                    return;
                }

                // Only the new password and its confirmation are compared. The old password is not
                // checked against the new one.
                if (!newPassword.equals(confirmPassword)) {
                    ToastUtils.showWarning(ChangePasswordActivity.this, R.string.two_password_not_same);
                    return;
                }

                // Disabling the button blocks a second submission while the request is pending.
                // Both callbacks turn it back on, unless the activity is already destroyed.
                confirmButton.setEnabled(false);

                showLoading(getString(R.string.loading));

                ModifyPasswordRequest req = new ModifyPasswordRequest(oldPassword, newPassword);
                RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(ChangePasswordActivity.this, req).setMaxLength(0), new RequestCallback() {
                    @Override
                    public void onSuccess(Object object, ApiResponse obj, boolean fromCache, String raw) {
                        // The reply is handled only when the object passed back is this activity
                        // type and it has not been destroyed.
                        if (object instanceof ChangePasswordActivity) {
                            ChangePasswordActivity act = (ChangePasswordActivity) object;
                            if (act.isActivityDestroyed()) {
                                return;
                            }

                            ModifyPasswordRequest res = (ModifyPasswordRequest) obj;
                            // The button and loading state are restored before the result code is
                            // read, so the form is usable again after any reply.
                            act.confirmButton.setEnabled(true);
                            act.hideLoading();
                            // A null response hides loading and shows no message.
                            if (res != null) {
                                if (res.code == ApiResponse.CODE_SUCCESS) {
                                    ToastUtils.showSuccess(act, R.string.change_password_success);
                                    // The screen closes immediately after the success toast,
                                    // without setting a result code.
                                    act.finish();
                                } else {
                                    ToastUtils.show(act, res.dialog);
                                }
                            }

                        }
                    }

                    @Override
                    public void onProgress(Object object, long all, long ready, String url) {
                    }

                    @Override
                    public void onFailure(Object object, boolean fromCache, String msg, String url) {
                        if (object instanceof ChangePasswordActivity) {
                            ChangePasswordActivity act = (ChangePasswordActivity) object;
                            if (act.isActivityDestroyed()) {
                                return;
                            }

                            // On a failure the form is restored the same way, and the failure
                            // message is shown.
                            act.confirmButton.setEnabled(true);
                            act.hideLoading();
                            ToastUtils.show(act, msg);
                        }
                    }
                });
            }
        });
    }
}
