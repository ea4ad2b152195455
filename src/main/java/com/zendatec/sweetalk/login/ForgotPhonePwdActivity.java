/*
 * Collects a phone number and a country dial code, then opens SecurityCodeActivity with the
 * combined number and the code type "forgot_phone_pwd". The country starts as the one
 * LanguageNames.detectCountry returns, or the field defaults if it returns null. The user can
 * change it through ChooseCountryActivity, and the choice comes back as a Country event on
 * EventBus. The subscription is registered in onCreate and removed in onDestroy. The next button
 * is enabled only while both the phone number and the country code are non-empty.
 */
package com.zendatec.sweetalk.login;

import android.content.Intent;
import android.os.Bundle;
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
import com.alvotor.ui.MaskImageView;

import app.config.ApiUrls;
import app.country.Country;
import app.country2.LanguageNames;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgotPhonePwdActivity extends SlideActivity {

    public ASWEditText phoneEditText;
    public ASWTextView countryNameTextView;
    public View countryCodeLayout;
    public MaskImageView countryFlagImageView;
    public ASWButton nextStepButton;

    /**
     * These defaults apply when no country is detected, and setDefaultCountry displays them.
     * countryCode and countryId are always updated together.
     */
    public String countryCode = "+86";
    public String countryId = "46";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zendatec.sweetalk.R.layout.activity_forgot_phone_pwd);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(com.zendatec.sweetalk.R.id.mainView), ForgotPhonePwdActivity::applyWindowInsets);
        initViews();
        bindListeners();
        // The isRegistered guard matters because EventBus throws if the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Country country = LanguageNames.detectCountry(this);
        if (country != null) {
            // The label shows the dial code, not a country name.
            countryNameTextView.setText(country.code);
            countryCode = country.code;
            countryId = country.id;
            // A flag appears only when the display-name map has an entry for the id. That name is
            // passed to getFlagUrl; otherwise the flag view is hidden.
            if (LanguageNames.getDisplayNames().containsKey(country.id)) {
                String url = ApiUrls.getFlagUrl(LanguageNames.getDisplayNames().get(country.id));
                countryFlagImageView.loadUrlSimple(url);
                countryFlagImageView.setVisibility(View.VISIBLE);
            } else {
                countryFlagImageView.setVisibility(View.GONE);
            }
        } else {
            setDefaultCountry();
        }
        // Passing false starts the button disabled regardless of any input.
        updateNextButtonState(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nextStepButton != null) {
            nextStepButton.setBackgroundResource(0);
        }
        // Balances the registration made in onCreate so that events stop reaching this destroyed
        // screen.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus invokes this by reflection, hence the unused suppression. MAIN delivery lets the
     * method update views directly.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void countryEventBus(Country country) {
        if (country == null) {
            return;
        }

        if (isActivityDestroyed()) {
            return;
        }

        // Only events whose eventCode is 3, the same value this screen sends as event_code, are
        // applied. Other Country events are ignored.
        if (country.eventCode == 3) {
            countryNameTextView.setText(country.code);
            countryCode = country.code;
            countryId = country.id;
            if (LanguageNames.getDisplayNames().containsKey(country.id)) {
                String url = ApiUrls.getFlagUrl(LanguageNames.getDisplayNames().get(country.id));
                countryFlagImageView.loadUrlSimple(url);
                countryFlagImageView.setVisibility(View.VISIBLE);
            } else {
                countryFlagImageView.setVisibility(View.GONE);
            }
            // Passing true lets the button enable at once if a phone number was already typed.
            updateNextButtonState(true);
        }
    }

    public void bindListeners() {
        countryCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ForgotPhonePwdActivity.this, ChooseCountryActivity.class);
                // This 3 is the value countryEventBus filters on, so the two must stay equal.
                intent.putExtra("event_code", 3);
                startActivity(intent);
            }
        });
        findViewById(com.zendatec.sweetalk.R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = phoneEditText.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    return;
                }
                // Guards against an empty code, since the number sent on is the code plus the
                // phone text.
                if (TextUtils.isEmpty(countryCode)) {
                    return;
                }
                Intent intent = new Intent(ForgotPhonePwdActivity.this, SecurityCodeActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing SecurityCodeActivity in the task
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The number is the dial code plus the raw digits, with no separator. For example,
                // "+86" and "12345" give "+8612345".
                intent.putExtra("mobilePhone", countryCode + phone);
                intent.putExtra("code_type", "forgot_phone_pwd");
                // The id and the code are also passed separately, so the next screen need not
                // split the combined number.
                intent.putExtra("country_id", countryId);
                intent.putExtra("country_code", countryCode);
                startActivity(intent);
            }
        });
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButtonState(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && phoneEditText != null) {
            phoneEditText.setFocusable(true);
            phoneEditText.setFocusableInTouchMode(true);
            phoneEditText.requestFocus();
        }
    }

    private void updateNextButtonState(boolean ready) {
        boolean enabled = ready;
        // The button is enabled when ready is true and both the phone text and countryCode are
        // non-empty. For example, true with an empty phone gives disabled.
        if (TextUtils.isEmpty(phoneEditText.getText()) || TextUtils.isEmpty(countryCode)) {
            enabled = false;
        }
        nextStepButton.setEnabled(enabled);
    }

    public void initViews() {
        ((ASWTextView) findViewById(com.zendatec.sweetalk.R.id.middleTextView)).setText(com.zendatec.sweetalk.R.string.forgot_password);
        countryFlagImageView = (MaskImageView) findViewById(com.zendatec.sweetalk.R.id.countryFlagIV);
        phoneEditText = (ASWEditText) findViewById(com.zendatec.sweetalk.R.id.telephoneEditText);
        countryCodeLayout = findViewById(com.zendatec.sweetalk.R.id.country_code_layout);
        countryNameTextView = (ASWTextView) findViewById(com.zendatec.sweetalk.R.id.country_name);
        nextStepButton = (ASWButton) findViewById(com.zendatec.sweetalk.R.id.next_step_button);
        updateNextButtonState(false);
        // Selects the phone keypad for the number field.
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    public void setDefaultCountry() {
        // Displays the current countryCode field value and looks up the flag under the id "46",
        // the same value countryId starts with.
        countryNameTextView.setText(countryCode);
        if (LanguageNames.getDisplayNames().containsKey("46")) {
            String url = ApiUrls.getFlagUrl(LanguageNames.getDisplayNames().get("46"));
            countryFlagImageView.loadUrlSimple(url);
            countryFlagImageView.setVisibility(View.VISIBLE);
        } else {
            countryFlagImageView.setVisibility(View.GONE);
        }
    }
}
