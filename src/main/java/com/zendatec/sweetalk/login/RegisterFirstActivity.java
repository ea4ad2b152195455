/*
 * Collects the country and phone number for the first registration step and hands them to
 * SecurityCodeActivity. The country starts at the field defaults. onCreate replaces it with
 * LanguageNames.detectCountry when that returns a country, and a Country event whose eventCode
 * matches the code given to ChooseCountryActivity can change it later. Each of these paths updates
 * the shown name and flag. The next button is enabled only while both countryCode and the phone
 * field are non-empty, and on click the number is sent with the dial code prepended.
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
import com.zendatec.sweetalk.R;

import app.config.ApiUrls;
import app.country.Country;
import app.country2.LanguageNames;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 注册页面（第一步）
 */
public class RegisterFirstActivity extends SlideActivity {

    /**
     * Bound in initViews; onCreate, the listeners and the event handler all depend on it having
     * run first.
     */
    public ASWEditText phoneEdit;
    public ASWTextView countryNameText;
    public MaskImageView countryFlagImage;
    public ASWButton nextButton;

    /**
     * Copied from the phone field on each next click, and null until the first click.
     */
    public String phoneNumber;
    public View countryCodeLayout;
    /**
     * These defaults stay in effect when detection returns null. Every path shown that sets
     * countryId also sets countryCode, so the two change together.
     */
    public String countryId = "46"; //默认中国
    public String countryCode = "+86";

    public static String getPhoneNumber(RegisterFirstActivity activity) {
        return activity.phoneNumber;
    }

    /**
     * Stores the number and returns it; the click listener ignores the return value.
     */
    public static String setPhoneNumber(RegisterFirstActivity activity, String phoneNumber) {
        activity.phoneNumber = phoneNumber;
        return phoneNumber;
    }

    public static ASWEditText getPhoneEdit(RegisterFirstActivity activity) {
        return activity.phoneEdit;
    }

    public static String getCountryCode(RegisterFirstActivity activity) {
        return activity.countryCode;
    }

    public static String getCountryId(RegisterFirstActivity activity) {
        return activity.countryId;
    }

    public static void refreshNextButton(RegisterFirstActivity activity, boolean clickable) {
        activity.updateNextButtonState(clickable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_first);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyWindowInsets(v, insets));

        initViews();
        bindListeners();
        // Starts disabled because the phone field is still empty.
        updateNextButtonState(false);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A detected country replaces the defaults. countryCode takes the entity's dial code, the
        // same way the chooser event does.
        Country countryEntity = LanguageNames.detectCountry(RegisterFirstActivity.this);
        if (countryEntity != null) {
            countryId = countryEntity.id;
            countryNameText.setText(countryEntity.name);
            countryCode = countryEntity.code;

            // The flag is shown only when the display-name map has an entry for the id; that
            // entry's value is passed to ApiUrls.getFlagUrl. Without an entry the flag view is
            // hidden.
            if (LanguageNames.getDisplayNames().containsKey(countryId)) {
                String fileUrl = LanguageNames.getDisplayNames().get(countryId);
                countryFlagImage.loadUrlSimple(ApiUrls.getFlagUrl(fileUrl));
                countryFlagImage.setVisibility(View.VISIBLE);
            } else {
                countryFlagImage.setVisibility(View.GONE);
            }
        } else {
            // With no detected country the field defaults stay in place, and only the name and
            // flag views are filled in.
            showDefaultCountry();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void initViews() {
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.register);
        countryFlagImage = findViewById(R.id.countryFlagIV);
        phoneEdit = findViewById(R.id.telephoneEditText);
        countryCodeLayout = findViewById(R.id.country_code_layout);
        countryNameText = findViewById(R.id.country_name);
        nextButton = findViewById(R.id.next_step_button);

        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
    }

    private void updateNextButtonState(boolean clickable) {
        // Disabled if either the dial code or the phone text is empty; for example, a detected
        // country with an empty code keeps the button off whatever is typed.
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneEdit.getText())) {
            clickable = false;
        }
        nextButton.setEnabled(clickable);
    }

    public void bindListeners() {
        countryCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterFirstActivity.this, ChooseCountryActivity.class);
                // Code 2 marks the Country events meant for this screen; countryEventBus ignores
                // Country events carrying any other code.
                intent.putExtra("event_code", 2);
                startActivity(intent);
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read again at click time, so the check below uses the current text
                // rather than the button state.
                setPhoneNumber(RegisterFirstActivity.this, getPhoneEdit(RegisterFirstActivity.this).getText().toString());
                if (!TextUtils.isEmpty(getPhoneNumber(RegisterFirstActivity.this)) &&
                        !TextUtils.isEmpty(getCountryCode(RegisterFirstActivity.this))) {
                    Intent intent = new Intent(RegisterFirstActivity.this, SecurityCodeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Joins the dial code and number with no separator, so "+86" and "12345" give
                    // "+8612345"; country_code is also sent on its own.
                    intent.putExtra("mobilePhone", getCountryCode(RegisterFirstActivity.this) + getPhoneNumber(RegisterFirstActivity.this));
                    intent.putExtra("password", "");
                    intent.putExtra("country_id", getCountryId(RegisterFirstActivity.this));
                    intent.putExtra("country_code", getCountryCode(RegisterFirstActivity.this));
                    startActivity(intent);
                }
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshNextButton(RegisterFirstActivity.this, true);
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

    // 用于选择国籍
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void countryEventBus(Country country) {
        // Events that arrive after destruction are dropped so the views of a finished screen are
        // not updated.
        if (country == null || isActivityDestroyed()) {
            return;
        }

        if (country.eventCode == 2) {
            countryId = country.id;
            countryNameText.setText(country.name);
            countryCode = country.code;

            if (LanguageNames.getDisplayNames().containsKey(countryId)) {
                String fileUrl = LanguageNames.getDisplayNames().get(countryId);
                countryFlagImage.loadUrlSimple(ApiUrls.getFlagUrl(fileUrl));
                countryFlagImage.setVisibility(View.VISIBLE);
            } else {
                countryFlagImage.setVisibility(View.GONE);
            }
            // Re-checks the button, because a non-empty new code can enable it when the phone
            // field already has text.
            refreshNextButton(RegisterFirstActivity.this, true);
        }
    }

    /**
     * Puts the default dial code in the name view and looks up the flag for the default id "46",
     * hiding the flag if the map has no entry for it.
     */
    public void showDefaultCountry() {
        countryNameText.setText(countryCode);

        if (LanguageNames.getDisplayNames().containsKey("46")) {
            String fileUrl = LanguageNames.getDisplayNames().get("46");
            countryFlagImage.loadUrlSimple(ApiUrls.getFlagUrl(fileUrl));
            countryFlagImage.setVisibility(View.VISIBLE);
        } else {
            countryFlagImage.setVisibility(View.GONE);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The null check covers a focus change that arrives before initViews. The phone field
        // takes focus on every focus gain.
        if (hasFocus && phoneEdit != null) {
            phoneEdit.setFocusable(true);
            phoneEdit.setFocusableInTouchMode(true);
            phoneEdit.requestFocus();
        }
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
