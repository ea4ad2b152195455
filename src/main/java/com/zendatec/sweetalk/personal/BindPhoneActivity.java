/*
 * First step of binding a phone number. It shows the country code and flag, taken from device
 * detection, from the "46"/"+86" defaults, or from country events. It collects a number and asks
 * the server whether that number is usable. On success it launches BindPhoneCodeActivity through
 * resultLauncher. When that screen returns RESULT_OK, this screen posts a StringEvent with the
 * full number and closes. Country changes arrive over EventBus, so register in onCreate must be
 * paired with unregister in onDestroy.
 */
package com.zendatec.sweetalk.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWEditText;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.login.ChooseCountryActivity;

import toast.ToastUtils;

import app.callback.RequestCallback;

import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import app.country.Country;

import app.config.ApiUrls;

import androidx.core.graphics.Insets;

import app.country2.LanguageNames;

import userprofile.StringEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.moments2.CheckUnregisteredMobileRequest;

/**
 * 绑定手机号码
 */
public class BindPhoneActivity extends SlideActivity {

    public ASWEditText phoneEditText;
    public String phoneNumber;
    public ASWTextView countryNameTextView;
    public MaskImageView countryFlagView;
    public View countryCodeLayout;
    public ASWButton nextButton;

    public String countryId = "46";//国家 ID，默认为中国大陆
    public String countryCode = "+86";//国家代码，默认为中国大陆
    /**
     * Registered in onCreate and used only to start BindPhoneCodeActivity. Its result goes to
     * onCountryPickerResult.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    // 隐藏键盘
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
    }

    private static WindowInsetsCompat applyBindInsetPadding(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /**
     * Receives the outcome of the code screen launched in requestBindCode. The country picker does
     * not report here, since it is started with plain startActivity. Any result other than
     * RESULT_OK leaves this screen open. On OK it posts a StringEvent of type 2 whose value is the
     * code joined to the number, e.g. "+86" and "123456" give "+86123456".
     */
    private void onCountryPickerResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        EventBus.getDefault().post(new StringEvent(2, countryCode + phoneNumber));
        finish();
    }

    //国家代码或号码为空时，next按钮不可用
    private void updateNextButton(boolean mTextMonitor){
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneEditText.getText())) {
            mTextMonitor = false;
        }
        nextButton.setEnabled(mTextMonitor);

    }

    /**
     * 接收国家码选择的返回值
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void countryEventBus(Country country){
        // Skips events that arrive after the screen is destroyed. It acts only on eventCode 4, the
        // same value put as event_code on the picker intent.
        if (country != null && !isActivityDestroyed()) {
            if (4 == country.eventCode) {
                countryId = country.id;
                countryNameTextView.setText(country.code);
                countryCode = country.code; //country code
                updateNextButton(true);
                // A flag is loaded only when the display-name map has an entry for this id; that
                // entry is passed to ApiUrls.getFlagUrl. Otherwise the flag view is hidden.
                if (LanguageNames.getDisplayNames().containsKey(countryId)) {
                    countryFlagView.loadUrlSimple(ApiUrls.getFlagUrl(LanguageNames.getDisplayNames().get(countryId))); //国家国旗
                    countryFlagView.setVisibility(View.VISIBLE);
                } else {
                    countryFlagView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * phoneNumber must already be set by the Next click, because the request and its success
     * branch both build the full number from it. The callback gets the activity as target and
     * checks its type and destroyed state before touching views.
     */
    public void requestBindCode() {
        showLoading(getString(R.string.loading));
        CheckUnregisteredMobileRequest request = new CheckUnregisteredMobileRequest(countryCode, countryCode + phoneNumber, countryId);
        RequestManager.getInstance().submitTarget(requestTag, new TextRequestBuilder(this, request).setMaxLength(0),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Object target, ApiResponse response, boolean isCache, String raw) {
                        if (target instanceof BindPhoneActivity) {
                            BindPhoneActivity activity = (BindPhoneActivity) target;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.hideLoading();
                            CheckUnregisteredMobileRequest checkUnregisteredMobileRequest = (CheckUnregisteredMobileRequest) response;
                            // A null response or any non-success code keeps the user here. The
                            // server's dialog text is shown only when a response object exists.
                            if (checkUnregisteredMobileRequest != null && checkUnregisteredMobileRequest.code == ApiResponse.CODE_SUCCESS) {
                                Intent intent = new Intent(activity, BindPhoneCodeActivity.class);
                                // BindPhoneCodeActivity reads these three keys. mobilePhone
                                // already carries the country code prefix.
                                intent.putExtra("mobilePhone", countryCode + phoneNumber);
                                intent.putExtra("country_code", countryCode);
                                intent.putExtra("country_id", countryId);
                                activity.resultLauncher.launch(intent);
                            } else {
                                if (checkUnregisteredMobileRequest != null) {
                                    ToastUtils.show(activity, checkUnregisteredMobileRequest.dialog);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(Object target, long total, long current, String url) {

                    }

                    @Override
                    public void onFailure(Object target, boolean fromCache, String msg, String url) {
                        if (target instanceof BindPhoneActivity) {
                            BindPhoneActivity activity = (BindPhoneActivity) target;
                            if (activity.isActivityDestroyed()) {
                                return;
                            }
                            activity.hideLoading();
                            // The failure message is shown only when fromCache is true. In every
                            // other failure the loading indicator is simply hidden.
                            if (fromCache){
                                ToastUtils.show(activity, msg);
                            }
                        }
                    }
                });
    }

    /**
     * Fallback used when detection finds no country. It shows the current countryCode, "+86"
     * unless changed, and always looks up the flag for id "46" whatever countryId holds.
     */
    public void updateCountryDisplay() {
        countryNameTextView.setText(countryCode);
        if (LanguageNames.getDisplayNames().containsKey("46")) { //国家为中国大陆
            countryFlagView.loadUrlSimple(ApiUrls.getFlagUrl(LanguageNames.getDisplayNames().get("46"))); //中国大陆 国旗
            countryFlagView.setVisibility(View.VISIBLE);
        } else {
            countryFlagView.setVisibility(View.GONE);
        }
    }

    public void setupListeners() {
        countryCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindPhoneActivity.this, ChooseCountryActivity.class);
                // The 4 here must match the eventCode checked in countryEventBus. No result comes
                // back through resultLauncher for this launch.
                intent.putExtra("event_code", 4);
                startActivity(intent);
            }
        });

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        //下一步骤
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is captured only on click, so later edits do not reach a request that
                // is already running.
                phoneNumber = phoneEditText.getText().toString();
                if (TextUtils.isEmpty(phoneNumber)) {
                    return;
                }
                if (TextUtils.isEmpty(countryCode)) {
                    return;
                }
                requestBindCode();
            }
        });

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so clearing the field disables Next again.
                updateNextButton(true);
            }
        });
    }

    public void initViews() {
        ((ASWTextView) (findViewById(R.id.middleTextView))).setText(R.string.bind_phone_number);
        countryFlagView = (MaskImageView) findViewById(R.id.countryFlagIV);
        phoneEditText = (ASWEditText) findViewById(R.id.telephoneEditText);
        countryCodeLayout = findViewById(R.id.country_code_layout);
        countryNameTextView = (ASWTextView) findViewById(R.id.country_name);
        nextButton = (ASWButton) findViewById(R.id.next_step_button);

        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE); // 电话号码键盘
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView),
                (v, insets) -> BindPhoneActivity.applyBindInsetPadding(v, insets));
        // Registration must happen during creation, before the activity is started, as AndroidX
        // result launchers require.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onCountryPickerResult);
        initViews();
        setupListeners();
        // The check keeps the subscriber from being registered a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A detected country replaces the defaults and uses the same flag lookup as
        // countryEventBus. Unlike that path, it does not touch the Next button.
        Country autoDetectCountry = LanguageNames.detectCountry(this);
        if (autoDetectCountry != null) {
            countryId = autoDetectCountry.id;
            countryNameTextView.setText(autoDetectCountry.code);
            countryCode = autoDetectCountry.code; //country code
            if (LanguageNames.getDisplayNames().containsKey(countryId)) {
                countryFlagView.loadUrlSimple(ApiUrls.getFlagUrl(LanguageNames.getDisplayNames().get(countryId))); //国家国旗
                countryFlagView.setVisibility(View.VISIBLE);
            } else {
                countryFlagView.setVisibility(View.GONE);
            }
        } else {
            updateCountryDisplay();
        }

        // Next starts disabled whatever the country, until the text watcher sees input.
        updateNextButton(false);



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
