/*
 * Translates typed text between two chosen languages through a server request, plays
 * text-to-speech audio, and lets the user pick languages and share. The language codes start from
 * values kept on APP.getCurrentActivity, default to "zh" and "en", and each change is written back
 * there and shown through the flag icons. Translation, speech downloads and share lookups all go
 * through RequestManager with a callback that holds this activity, and loadingView is shown while
 * they run. Click and animation listener classes get this activity and reach its private methods
 * through the static bridge methods. A broadcast receiver, registered on resume and removed on
 * destroy, turns share broadcasts into detail fetches.
 */
package com.zendatec.sweetalk.personal;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import app.config.ApiUrls;
import app.download.FileRequestBuilder;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.video.AudioPlayer;
import cache.CacheManager;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.LanguageData;
import com.zendatec.sweetalk.fragment.StoryShareRequest;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareHelper;
import app.chat.TranslateRequest;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TranslateActivity extends SlideActivity {
    View loadingView;
    private View clearView;
    private View swapLangView;
    EditText sourceText;
    private MaskImageView fromLangIcon;
    private MaskImageView toLangIcon;
    EditText resultText;
    private ImageView playIcon;
    private ImageView copyIcon;
    private View quickPlayIcon;
    private TextView translationText;
    LinearLayout resultTipLayout;
    private Button noWordButton;
    /**
     * The tip layout's natural height, measured once in initViews; it sets how far below the edge
     * the tip is parked when hidden.
     */
    private int tipHeight;
    /**
     * Holds a language code used for requests and icon lookup; initViews makes sure it is never
     * empty.
     */
    String fromLang;
    String toLang;
    /**
     * Null whenever no receiver is registered, which keeps registration from happening twice.
     */
    private MsgReceiver receiver = null;
    ShareHelper shareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);
        // Language data must be loaded before updateLangIcons reads langIcons at the end of
        // onCreate.
        LanguageData.getInstance().load();
        APP.addActivity(this);
        initViews();
        initListeners();

        // Builds the share helper once, with a title, a description and a URL made from the user's
        // display id; onActivityResult later passes results to its handlers.
        if (shareHelper == null) {
            shareHelper = new ShareHelper();
            ShareDataEntity shareContent = new ShareDataEntity();
            shareContent.title = getResources().getString(R.string.share_title);
            shareContent.description = getResources().getString(R.string.share_desc);
            shareContent.url = ApiUrls.getShareUrl(APP.getInstance().getCustDisplayId());
            shareHelper.init(this, shareContent);
        }

        updateLangIcons();
    }

    private void registerShareReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zendatec.sweetalk.SHARE_TRANSLATION_ACTION");
            receiver = new MsgReceiver();
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onResume() {
        // Registers before super; because of the null check, later resumes do nothing while the
        // receiver is still registered.
        registerShareReceiver();
        super.onResume();
    }

    public void initViews() {

        fromLang = APP.getCurrentActivity.getFromLang();
        toLang = APP.getCurrentActivity.getToLang();
        // A null or empty stored code falls back to the default pair.
        if (TextUtils.isEmpty(fromLang)) {
            fromLang = "zh";
        }
        if (TextUtils.isEmpty(toLang)) {
            toLang = "en";
        }
        noWordButton = (Button) findViewById(R.id.noWordBtn);
        swapLangView = findViewById(R.id.langIV);
        clearView = findViewById(R.id.clearTV);
        loadingView = findViewById(R.id.loading);
        sourceText = (EditText) findViewById(R.id.repeatContentET);
        fromLangIcon = (MaskImageView) findViewById(R.id.repeatFromLangIV);
        toLangIcon = (MaskImageView) findViewById(R.id.repeatToLangIV);
        resultText = (EditText) findViewById(R.id.repeatTransResultTV);
        playIcon = (ImageView) findViewById(R.id.repeatPlayIV);
        copyIcon = (ImageView) findViewById(R.id.copyIV);
        quickPlayIcon = (ImageView) findViewById(R.id.repeatPlayQuickIV);
        translationText = (TextView) findViewById(R.id.repeatTransTV);
        resultTipLayout = (LinearLayout) findViewById(R.id.resultTipLL);
        // UNSPECIFIED specs measure the tip at its natural size, since in onCreate no layout pass
        // has run yet and its height would read as 0.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        resultTipLayout.measure(widthSpec, heightSpec);
        tipHeight = resultTipLayout.getMeasuredHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) resultTipLayout
                .getLayoutParams();
        // Parks the tip fully below the bottom edge with 50 extra; for example, a tipHeight of 120
        // gives a bottomMargin of -170.
        layoutParams.bottomMargin = -50 - tipHeight;
        resultTipLayout.setLayoutParams(layoutParams);
    }

    // Lets the listener classes reach the private animation method
    static void startTipAnimation(TranslateActivity activity, boolean needShow) {
        activity.animateTipLayout(needShow);
    }

    // 动画
    private void animateTipLayout(boolean needShow) {
        // Made visible before sliding in so the motion can be seen; a hide leaves visibility
        // unchanged here.
        if (needShow) {
            resultTipLayout.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) resultTipLayout
                .getLayoutParams();
        ValueAnimator yFrom;
        if (needShow) {
            // Starting from the current margin lets a new animation pick up wherever an
            // interrupted one left the tip.
            yFrom = ValueAnimator.ofInt(layoutParams.bottomMargin, 0);
        } else {
            yFrom = ValueAnimator.ofInt(layoutParams.bottomMargin, -50
                    - tipHeight);
        }
        yFrom.addUpdateListener(new TranslateTipUpdateListener(this));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new TranslateTipAnimatorListener(this, needShow));
        // The single margin animator runs for 300 ms, and the update listener receives each value
        // in between.
        animatorSet.setDuration(300);
        animatorSet.playTogether(yFrom);
        animatorSet.start();
    }

    public void initListeners() {
        noWordButton.setOnClickListener(new TranslateNoWordClickListener(this));
        swapLangView.setOnClickListener(new TranslateSwapLangClickListener(this));
        clearView.setOnClickListener(new TranslateClearClickListener(this));
        findViewById(R.id.backImageView).setOnClickListener(new TranslateBackClickListener(this));
        fromLangIcon.setOnClickListener(new TranslateFromLangClickListener(this));
        toLangIcon.setOnClickListener(new TranslateToLangClickListener(this));
        translationText.setOnClickListener(new TranslateTextClickListener(this));
        playIcon.setOnClickListener(new TranslatePlayClickListener(this));
        quickPlayIcon.setOnClickListener(new TranslateQuickPlayClickListener(this));
        copyIcon.setOnClickListener(new TranslateCopyClickListener(this));
    }

    public void playFile(String path) {
        // Releases any sound that is still playing so two clips never overlap.
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().release();
        }
        AudioPlayer.getInstance().play(this, path);
    }

    public void fetchTts(String text, String speed) {
        // Empty text does nothing, with no request and no loading view.
        if (!TextUtils.isEmpty(text)) {
            String format = APP.getCurrentActivity.getAudioFormat();
            String url = "";
            try {
                // Builds a query such as
                // method=language.getTTS&to_lang=en&content=hello&format=mp3&speed=1 after the
                // session URL, using the URL-encoded text.
                url = new StringBuilder(String.valueOf(ApiUrls.getSessionIndexUrl())).append(
                        "method=language.getTTS&to_lang=").append(toLang)
                        .append("&content=")
                        .append(URLEncoder.encode(text, "UTF-8")).append("&format=")
                        .append(format).append("&speed=").append(speed)
                        .toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
            // The cache name comes from the request URL, so the same text, language, format and
            // speed reuse one file; a format of "mp3" adds ".mp3".
            String fullPath = new StringBuilder(String.valueOf(CacheManager.getInstance().getCachePath(url)))
                    .append(".").append(format).toString();
            File file = new File(fullPath);
            // A zero-length file counts as missing, so an empty leftover file is downloaded again.
            if (file.exists() && file.length() > 0) {
                playFile(fullPath);
            } else {
                loadingView.setVisibility(View.VISIBLE);
                // Makes one attempt with no retries; the callback gets the save path so the
                // downloaded file can be used.
                RequestManager.getInstance().submitUrl(
                        new FileRequestBuilder(this, url).setPriority(0)
                                .setSavePath(fullPath).setRetryCount(0),
                        new TtsDownloadCallback(this, fullPath));
            }
        }
    }

    // Lets the listener classes reach the private translation method
    static void requestTranslation(TranslateActivity activity, String text, int priority) {
        activity.translateText(text, priority);
    }

    private void translateText(String text, int priority) {
        if (!TextUtils.isEmpty(text)) {
            // When both languages match, the text is copied straight into the result with no
            // request and no loading view.
            if (fromLang.equalsIgnoreCase(toLang)) {
                resultText.setText(text);
            } else {
                loadingView.setVisibility(View.VISIBLE);
                // The callback receives the source text along with this activity.
                TranslateRequest translateRequest = new TranslateRequest(
                        fromLang, toLang, text, "translate");
                RequestManager.getInstance().submitUrl(
                        new TextRequestBuilder(this, translateRequest).setPriority(priority),
                        new TranslateCallback(this, text));
            }
        }
    }

    final void updateLangIcons() {
        // Maps each language code to its icon key, then to a flag URL.
        String lang = LanguageData.langIcons.get(fromLang);
        fromLangIcon.setImageUrl(ApiUrls.getFlagUrl(lang));
        lang = LanguageData.langIcons.get(toLang);
        toLangIcon.setImageUrl(ApiUrls.getFlagUrl(lang));
    }

    private void fetchDetail(String shareId) {
        loadingView.setVisibility(View.VISIBLE);
        StoryShareRequest mShareRequest = new StoryShareRequest(shareId);
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, mShareRequest).setPriority(0),
                new DictionaryCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share helper's SSO handler gets every result first, when it exists.
        if (shareHelper != null && shareHelper.ssoHandler != null)
            shareHelper.ssoHandler.onActivityResult(requestCode, resultCode, data);
        // 10103 and 10104 are the QQ and QZone share request codes
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data,
                    shareHelper.qqListener);
        } else if (resultCode == RESULT_OK) {
            // Code 1 picks the source language and code 2 the target; each takes the first
            // Dictionary in the "value" list and maps its name to a code through langCodes.
            if (requestCode == 1) {
                if (data != null) {
                    GetDictionaryInvokeItem.Dictionary dict = data
                            .<GetDictionaryInvokeItem.Dictionary> getParcelableArrayListExtra(
                                    "value").get(0);
                    String lang = LanguageData.langCodes.get(dict.name);
                    // A name with no known code leaves the language as it was.
                    if (!TextUtils.isEmpty(lang)) {
                        fromLang = lang;
                        // Saved app-wide so that initViews restores it the next time this screen
                        // opens.
                        APP.getCurrentActivity.setFromLang(fromLang);
                        updateLangIcons();
                    }
                }
            } else if (requestCode == 2) {
                if (data != null) {
                    GetDictionaryInvokeItem.Dictionary dict = data
                            .<GetDictionaryInvokeItem.Dictionary> getParcelableArrayListExtra(
                                    "value").get(0);
                    String lang = LanguageData.langCodes.get(dict.name);
                    if (!TextUtils.isEmpty(lang)) {
                        toLang = lang;
                        APP.getCurrentActivity.setToLang(toLang);
                        updateLangIcons();
                    }
                }
            }
        }
    }

    public void hideKeyboard() {
        // Pans the window instead of resizing it while the keyboard is shown.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method is active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(sourceText.getWindowToken(),
                    0);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super and resets the field, pairing with the single registration
        // guarded in registerShareReceiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
        APP.removeActivity(this);
    }

    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the share action is handled, matching the filter set up in
            // registerShareReceiver.
            if (intent.getAction().equals("com.zendatec.sweetalk.SHARE_TRANSLATION_ACTION")) {
                String shareId = intent.getStringExtra("share_to");
                // A broadcast without a share_to extra is ignored, so no request or loading view
                // starts.
                if (shareId != null) {
                    fetchDetail(shareId);
                }
            }
        }
    }
}
