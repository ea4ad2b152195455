/*
 * Shows a captcha image fetched from ApiUrls.getCaptchaUrl() with a URL-encoded mobile_phone query
 * parameter, and lets the user type the code. Tapping the image or the refresh text requests the
 * image again. Completing posts a StringEvent carrying the "code" intent extra and the typed text
 * on EventBus, but only when that extra is positive, and then the screen finishes. The anonymous
 * listeners reach the activity's fields through the static accessor helpers at the end of the
 * class.
 */
package com.zendatec.sweetalk.login;

import android.os.Bundle;
import android.text.Editable;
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
import com.alvotor.ui.MaskImageView;

import app.config.ApiUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import userprofile.StringEvent;

import org.greenrobot.eventbus.EventBus;

public class ImageSecurityCodeActivity extends SlideActivity {

    /**
     * Read from the "code" extra, with a default of 0. A value of 0 or below means no event is
     * posted on completion.
     */
    public int codeType;
    public ASWEditText codeEditText;
    public ASWButton completeButton;
    public MaskImageView codeImageView;
    public String mobilePhone;
    public ASWTextView refreshTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zendatec.sweetalk.R.layout.activity_image_security_code);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(com.zendatec.sweetalk.R.id.mainView), ImageSecurityCodeActivity::applyWindowInsets);
        codeType = getIntent().getIntExtra("code", 0);
        mobilePhone = getIntent().getStringExtra("mobile_phone");
        // A missing extra becomes "" so the encoder and the query always receive a string.
        if (mobilePhone == null) {
            mobilePhone = "";
        }

        completeButton = (ASWButton) findViewById(com.zendatec.sweetalk.R.id.completeBtn);
        codeEditText = (ASWEditText) findViewById(com.zendatec.sweetalk.R.id.codeET);
        codeImageView = (MaskImageView) findViewById(com.zendatec.sweetalk.R.id.codeIV);
        refreshTextView = (ASWTextView) findViewById(com.zendatec.sweetalk.R.id.refreshTV);
        String encodedPhone = "";
        try {
            // Encoding turns characters such as "+" into %2B, so "+8612345" reaches the server
            // intact instead of the plus being read as a space.
            encodedPhone = URLEncoder.encode(mobilePhone, "UTF-8");
        } catch (UnsupportedEncodingException unused) {
        }
        codeImageView.loadUrlQuiet(ApiUrls.getCaptchaUrl() + "mobile_phone=" + encodedPhone);
        codeEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCompleteButtonState(true);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(com.zendatec.sweetalk.R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack(ImageSecurityCodeActivity.this);
            }
        });
        refreshTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Rebuilds the same URL as onCreate and loads the image again.
                String encodedPhone = "";
                try {
                    encodedPhone = URLEncoder.encode(getMobilePhone(ImageSecurityCodeActivity.this), "UTF-8");
                } catch (UnsupportedEncodingException unused) {
                }
                getCodeImageView(ImageSecurityCodeActivity.this).loadUrlQuiet(ApiUrls.getCaptchaUrl() + "mobile_phone=" + encodedPhone);
            }
        });
        codeImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping the image delegates to the refresh text's click handler, so both share
                // one reload path.
                getRefreshTextView(ImageSecurityCodeActivity.this).performClick();
            }
        });
        completeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String code = getCodeEditText(ImageSecurityCodeActivity.this).getText().toString();
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                // A StringEvent is posted only for a positive code type, but the screen finishes
                // either way.
                if (getCodeType(ImageSecurityCodeActivity.this) > 0) {
                    EventBus.getDefault().post(new StringEvent(getCodeType(ImageSecurityCodeActivity.this), code));
                }
                finishAfterSubmit(ImageSecurityCodeActivity.this);
            }
        });
        // The button starts disabled until the user types the first character.
        updateCompleteButtonState(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && codeEditText != null) {
            codeEditText.setFocusable(true);
            codeEditText.setFocusableInTouchMode(true);
            codeEditText.requestFocus();
        }
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    private void updateCompleteButtonState(boolean ready) {
        boolean enabled = ready;
        // Enabled is ready AND a non-empty field. The null check lets a missing field leave ready
        // as the result.
        if (codeEditText != null && TextUtils.isEmpty(codeEditText.getText())) {
            enabled = false;
        }
        completeButton.setEnabled(enabled);
    }

    /**
     * These static helpers take the activity explicitly. goBack and finishAfterSubmit both just
     * finish it.
     */
    public static void goBack(ImageSecurityCodeActivity activity) {
        activity.finish();
    }

    public static String getMobilePhone(ImageSecurityCodeActivity activity) {
        return activity.mobilePhone;
    }

    public static MaskImageView getCodeImageView(ImageSecurityCodeActivity activity) {
        return activity.codeImageView;
    }

    public static ASWTextView getRefreshTextView(ImageSecurityCodeActivity activity) {
        return activity.refreshTextView;
    }

    public static ASWEditText getCodeEditText(ImageSecurityCodeActivity activity) {
        return activity.codeEditText;
    }

    public static int getCodeType(ImageSecurityCodeActivity activity) {
        return activity.codeType;
    }

    public static void finishAfterSubmit(ImageSecurityCodeActivity activity) {
        activity.finish();
    }
}
