/*
 * Shows a trial and purchase prompt whose feature list, free-trial button and purchase link are
 * picked from the intent extras "vip_event_code" and "is_free". The buy button opens
 * WebViewActivity with a VIP URL, and for code 184 the free-trial button opens a share screen.
 * While open, the activity listens on EventBus. A ProtocolVersion event starts a retried
 * trial-info request that can store trial data in APP statics and finish with RESULT_OK. A
 * PacketType event with major 1 sets trial expiry times and finishes. Closing by icon or back
 * finishes with RESULT_CANCELED.
 */
package com.zendatec.sweetalk.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.api.ShareChatTranslationVipRequest;
import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.WebViewActivity;
import com.zendatec.sweetalk.share.ShareDataEntity;
import com.zendatec.sweetalk.share.ShareVIPActivity;

import app.callback.RequestCallback;

import userprofile.PacketType;
import userprofile.ProtocolVersion;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AIChatTrialActivity extends BaseActivity {

    public int isFree;   // 大于0时显示免费试用按钮

    /**
     * These view references are bound in onCreate after setContentView, and they are null before
     * that.
     */
    public View closeView;
    public ASWTextView contentView;
    public ASWButton buyButton;
    public ASWButton freeTrialButton;

    public int vipEventCode;   //体验入口code，用来区分文案和购买链接

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 34 and up, the open (0) and close (1) transitions are set once here. Older
        // versions instead call overridePendingTransition after each startActivity or finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(0,R.anim.fade_out,0);
            overrideActivityTransition(1,0,R.anim.fade_in);
        }

        setContentView(R.layout.activity_aichat_trial);

        // Pads mainView by the system bar insets so content stays clear of the status and
        // navigation bars. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v,insets)->{
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left,bars.top,bars.right,bars.bottom);
            return insets;
        });

        closeView = findViewById(R.id.closeIV);
        contentView = findViewById(R.id.contentTV);
        buyButton = findViewById(R.id.buyBtn);
        freeTrialButton = findViewById(R.id.freeTrialBtn);

        // Missing extras default to 0, which gives the nine-line list, a hidden free-trial button
        // and a buy button that does nothing.
        vipEventCode = getIntent().getIntExtra("vip_event_code",0);
        isFree = getIntent().getIntExtra("is_free",0);
        // Code 195 builds a seven-line list and every other code builds the nine-line list. Lines
        // are joined with "\n" and have no trailing newline.
        if(vipEventCode == 195) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.can_add_member_accounts)).append("\n");
            sb.append(getString(R.string.one_price_shared_people)).append("\n");
            sb.append(getString(R.string.translate_each_other)).append("\n");
            sb.append(getString(R.string.support_languages)).append("\n");
            sb.append(getString(R.string.translation_accurate_fast)).append("\n");
            sb.append(getString(R.string.support_tv_mirroring)).append("\n");
            sb.append(getString(R.string.unlimited_translation));
            contentView.setText(sb);
        }else{
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.video_translation)).append("\n");
            sb.append(getString(R.string.call_translation)).append("\n");
            sb.append(getString(R.string.text_speech_translation)).append("\n");
            sb.append(getString(R.string.dialogue_translation)).append("\n");
            sb.append(getString(R.string.smart_camera_translation)).append("\n");
            sb.append(getString(R.string.headphone_translation)).append("\n");
            sb.append(getString(R.string.support_languages)).append("\n");
            sb.append(getString(R.string.translation_accurate_fast)).append("\n");
            sb.append(getString(R.string.unlimited_translation));
            contentView.setText(sb);
        }

        if (isFree > 0) {
            freeTrialButton.setVisibility(View.VISIBLE);
        } else {
            freeTrialButton.setVisibility(View.GONE);
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        freeTrialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only code 184 reacts to a click; for other codes the button is inert even when
                // visible. The share URL is built from the current customer id.
                if (vipEventCode == 184) {
                    ShareDataEntity shareDataEntity = new ShareDataEntity();
                    shareDataEntity.title =getString(R.string.share_app_title);
                    shareDataEntity.description=getString(R.string.share_app_introduction);
                    shareDataEntity.url=ApiUrls.getShareUrl(APP.getInstance().getCustId());

                    Intent intentShare = new Intent();
                    intentShare.setClass(AIChatTrialActivity.this, ShareVIPActivity.class);
                    Bundle bundle=new Bundle();
                    // The entity is nested in a Bundle under "data", and that Bundle is stored
                    // under the intent extra "data", so the receiver must unwrap both levels.
                    bundle.putParcelable("data",shareDataEntity);
                    intentShare.putExtra("data",bundle);
                    startActivity(intentShare);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                    }

                }
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = null;

                // Codes 184 and 194 append their "from=" marker directly to getVipUrl() with no
                // separator added here.
                if (vipEventCode == 195) {
                    url = ApiUrls.getVipUrl();
                } else if (vipEventCode == 184) {
                    url = ApiUrls.getVipUrl() + "from=chat";
                } else if (vipEventCode == 194) {
                    url = ApiUrls.getVipUrl() + "from=call";
                }
                // Codes other than 195, 184 and 194 leave url null, so the click opens nothing.
                if(url == null) {
                    return;
                }
                Intent intent = new Intent(AIChatTrialActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("is_buy_vip", true);
                // The event code is passed on so WebViewActivity knows which entry point started
                // the purchase.
                intent.putExtra("vip_event_code", vipEventCode);
                startActivity(intent);
            }
        });
        // The isRegistered check prevents registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }
    /**
     * Back is routed through closeActivity so the caller receives RESULT_CANCELED, the same as
     * tapping the close icon.
     */
    @Override
    public void onBackAction() {
        closeActivity();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering here stops events from reaching a finished activity, which would otherwise
        // stay referenced by the default bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shareEventBus(ProtocolVersion protocolVersion) {
        // Only an isFree above 0 starts the request, with 3 attempts. The loading indicator shown
        // here is hidden inside requestTrialInfo on every path that stops retrying.
        if (protocolVersion == null) {
            return;
        }

        if (isFree > 0) {
            showLoading(getString(R.string.loading));
            requestTrialInfo(3);
        }
    }


    /**
     * Finishes with RESULT_CANCELED, while dismiss finishes with RESULT_OK, so the caller can tell
     * a plain close from a completed trial.
     */
    private void closeActivity() {
        setResult(Activity.RESULT_CANCELED);
        finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }
    private void dismiss() {
        setResult(Activity.RESULT_OK);
        finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }
    
    // 请求试用信息，失败时重试 count 次
    public final void requestTrialInfo(final int count) {
        // The count falls by one per failed attempt. Starting from 3, attempts run with 3, 2 and
        // 1, and the call with 0 only hides the loading indicator.
        if (count <= 0) {
            hideLoading();
            return;
        }

        ShareChatTranslationVipRequest request = new ShareChatTranslationVipRequest();
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, request).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object requester, ApiResponse response, boolean isCache, String url) {
                // The requester is checked and the activity's destroyed state tested first, so
                // callbacks that arrive after the activity is gone change nothing.
                if (requester instanceof AIChatTrialActivity) {
                    AIChatTrialActivity activity = (AIChatTrialActivity) requester;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }

                    ShareChatTranslationVipRequest request = (ShareChatTranslationVipRequest) response;
                    // On code 2000, request.isFree is copied into APP.missedCallCount. A positive
                    // trialTime is added to the current seconds and stored in APP.unreadCount; for
                    // example, 100 plus 300 gives 400. The activity then finishes with RESULT_OK.
                    if (request != null && request.code == 2000) {
                        hideLoading();
                        APP.missedCallCount = request.isFree;
                        if (request.trialTime > 0) {
                            APP.unreadCount = ScreenUtils.getCurrentTimeSeconds() + request.trialTime;
                        }
                        dismissActivity(AIChatTrialActivity.this);
                    } else if (request != null && (request.code == 2007 || request.code == 2001)) {
                        hideLoading();
                    }else{
                        // A null response or any other code counts as a failed attempt and retries
                        // with one fewer remaining.
                        retryRequestTrialInfo(activity, count - 1);
                    }
                }
            }

            @Override
            public void onProgress(Object requester, long contentLength, long downloadedLength, String url) {

            }

            @Override
            public void onFailure(Object requester, boolean isError, String status, String url) {
                if (requester instanceof AIChatTrialActivity) {
                    AIChatTrialActivity activity = (AIChatTrialActivity)requester;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }

                    // Transport failures use the same countdown as unexpected response codes.
                    retryRequestTrialInfo(activity, count - 1);
                }
            }
        });
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void intEventBus(PacketType data){
        // Events arriving after the activity is destroyed are ignored, and events without major 1
        // fall through with no effect.
        if(data == null || isActivityDestroyed()){
            return;
        }
        switch (data.minor){
            case 184:
            case 194:
                if(data.major == 1){
                    APP.pendingState = 1;
                    // Codes 184 and 194 both set the chat and call expiry to 10 * 60 = 600 seconds
                    // past the current time; for example, 1000 gives 1600.
                    APP.getCurrentActivity.setChatTrialExpireTime(ScreenUtils.getCurrentTimeSeconds() + 10 *60);
                    APP.getCurrentActivity.setCallTrialExpireTime(ScreenUtils.getCurrentTimeSeconds() + 10 *60);
                    dismiss();
                }
                break;
            case 195:
                if(data.major == 1){
                    APP.lastCallState = 1;
                    // Code 195 sets only the member expiry, also 600 seconds ahead, and marks
                    // APP.lastCallState instead of APP.pendingState.
                    APP.getCurrentActivity.setMemberTrialExpireTime(ScreenUtils.getCurrentTimeSeconds() + 10 *60);
                    dismiss();
                }
                break;
        }
    }

    /**
     * This helper and the others below are static wrappers that forward to the given instance; the
     * request callback uses retryRequestTrialInfo and dismissActivity.
     */
    public static void retryRequestTrialInfo(AIChatTrialActivity activity, int count) {
        activity.requestTrialInfo(count);
    }

    public static void dismissActivity(AIChatTrialActivity activity) {
        activity.dismiss();
    }
    public static void closeActivity(AIChatTrialActivity activity) {
        activity.closeActivity();
    }
    public static int getVipEventCode(AIChatTrialActivity activity) {
        return activity.vipEventCode;
    }
}
