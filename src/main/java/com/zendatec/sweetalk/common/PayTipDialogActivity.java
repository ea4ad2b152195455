/*
 * Shows a bottom panel of six tip amounts as a dialog-style activity, sends the chosen amount to
 * the server and reacts to the reply. The panel slides up in onCreate. Tapping the backdrop or
 * pressing back fades the backdrop and slides the panel down, and the end of that slide finishes
 * the activity. A tap on an amount goes through sendTip, which shows a loading indicator until the
 * callback runs. A 2000 reply slides the panel away in 50 ms, shows an image popup for the amount
 * and, when the code extra is above 0, posts a PacketType event; the popup's 1.5 s timer then
 * finishes the activity. A 2002 reply opens RechargeActivity, and any other reply toasts its
 * message if it has one.
 */
package com.zendatec.sweetalk.common;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWImageView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.wallet.RechargeActivity;

import app.callback.RequestCallback;

import app.download.TextRequestBuilder;
import app.download.ApiResponse;
import app.download.RequestManager;

import pay.PayTipRequest;

import userprofile.PacketType;

import toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import app.util.ScreenUtils;

public class PayTipDialogActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Value of the "code" intent extra, 0 when absent; after a successful tip it is posted in a
     * PacketType event only when it is above 0.
     */
    private int code;
    /**
     * Value of the "info_key" intent extra; sendTip swaps null or empty for "" before building the
     * request.
     */
    private String infoKey;
    private View payTipLayout;
    private View rootLayout;
    /**
     * Value of the "to_cust_id" intent extra, passed unchanged to every PayTipRequest.
     */
    private String toCustId;
    /**
     * Value of the "expression_id" intent extra, 0 when absent, sent with each tip request.
     */
    private int expressionId = 0;

    /**
     * Static forwarders to private members, called from the anonymous listeners in sendTip and
     * onCreate.
     */
    public static void requestDismiss(PayTipDialogActivity payTipDialogActivity) {
        payTipDialogActivity.dismissWithAnimation();
    }

    public static void runTranslate(PayTipDialogActivity payTipDialogActivity, float fromY, float toY, int duration) {
        payTipDialogActivity.translatePayTip(fromY, toY, duration);
    }

    public static void popupTip(PayTipDialogActivity payTipDialogActivity, String type) {
        payTipDialogActivity.showTipPopup(type);
    }

    public static int getCode(PayTipDialogActivity payTipDialogActivity) {
        return payTipDialogActivity.code;
    }

    /**
     * Fades the whole backdrop to transparent while sliding the panel down over the same 150 ms.
     * Because 150 is above 100 and the target 1.0 is above 0, the slide's end listener finishes
     * the activity.
     */
    private void dismissWithAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(150L);
        this.rootLayout.setAnimation(alphaAnimation);
        translatePayTip(0.0f, 1.0f, 150);
    }

    /**
     * Slides only vertically, so both X values stay 0. setFillAfter keeps the panel where the
     * slide ends, which is off-screen after a slide-out, until the activity closes.
     */
    private void translatePayTip(final float fromY, final float toY, final int duration) {
        // Relative to self, so Y values are fractions of the panel's own height: 1.0 is fully
        // below its resting place, 0.0 is in place.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        translateAnimation.setDuration(duration);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setFillAfter(true);
        translateAnimation.setRepeatMode(2);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Worked cases: the opening slide (1.0 to 0.0, 150 ms) stops at the target check.
                // The 50 ms slide after a paid tip stops at the duration check, so the popup timer
                // closes the screen instead. A dismissal (0.0 to 1.0, 150 ms) falls through to
                // finish.
                float targetY = toY;
                // Only a full-length slide-out closes the activity
                if (targetY <= 0.0f || duration <= 100) {
                    return;
                }
                PayTipDialogActivity.this.finish();
                // Replaces the default exit transition with the app's fade animations.
                PayTipDialogActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        this.payTipLayout.startAnimation(translateAnimation);
    }

    /**
     * type is the amount string sent by sendTip. An amount outside the six cases leaves imageIndex
     * at -1, so no image is set and an empty popup still shows for 1.5 s.
     */
    private void showTipPopup(String type) {
        final RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setGravity(Gravity.CENTER);
        relativeLayout.setPadding(0, ScreenUtils.dpToPx(30.0f), 0, ScreenUtils.dpToPx(30.0f));
        // -1 means the amount matched none of the six cases; only the first switch below changes
        // it.
        int imageIndex = -1;
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ASWImageView tipImage = new ASWImageView(this);
        tipImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relativeLayout.addView(tipImage);
        // Full width, height of the image plus the 30 dp top and bottom padding.
        final PopupWindow popupWindow = new PopupWindow(relativeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        // Clears the scale-and-fade animation from both views whenever the popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tipImage.clearAnimation();
                relativeLayout.clearAnimation();
            }
        });
        // Two steps map the amount to a drawable: the string picks an index, then the index picks
        // the image, so "214" gives 4, which gives pay_tip214.
        switch (type) {
            case "3":
                imageIndex = 0;
                break;
            case "6":
                imageIndex = 1;
                break;
            case "18":
                imageIndex = 2;
                break;
            case "66":
                imageIndex = 3;
                break;
            case "214":
                imageIndex = 4;
                break;
            case "520":
                imageIndex = 5;
                break;
            default:
                break;
        }
        switch (imageIndex) {
            case 0:
                tipImage.setImageResource(R.drawable.pay_tip3);
                break;
            case 1:
                tipImage.setImageResource(R.drawable.pay_tip6);
                break;
            case 2:
                tipImage.setImageResource(R.drawable.pay_tip18);
                break;
            case 3:
                tipImage.setImageResource(R.drawable.pay_tip66);
                break;
            case 4:
                tipImage.setImageResource(R.drawable.pay_tip214);
                break;
            case 5:
                tipImage.setImageResource(R.drawable.pay_tip520);
                break;
        }
        // Shown centred over the whole window's decor view.
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Scales the image up from a point at its centre to full size while fading it in, both
        // over 300 ms; passing true makes the two share one interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(300L);
        animationSet.setRepeatCount(0);
        tipImage.setAnimation(animationSet);
        animationSet.startNow();
        // Close the popup and the activity shortly after the tip is shown
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1.5 s after the popup appears, on the looper of the thread that called
                // showTipPopup, and closes both the popup and the activity.
                popupWindow.dismiss();
                PayTipDialogActivity.this.finish();
                PayTipDialogActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
            }
        }, 1500L);
    }

    /**
     * Each tap sends a new request. The loading indicator shown here is hidden in both onSuccess
     * and onFailure, unless the activity has been destroyed by then.
     */
    private void sendTip(final String amount) {
        showLoading(getString(R.string.loading));
        if (TextUtils.isEmpty(this.infoKey)) {
            this.infoKey = "";
        }
        // The request carries the tapped amount, the to_cust_id extra, the info key and the
        // expression id; the reply arrives through the RequestCallback.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, new PayTipRequest(amount, this.toCustId, this.infoKey, this.expressionId)).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object obj, ApiResponse baseResponse, boolean isCache, String cacheFilePath) {
                PayTipDialogActivity payTipDialogActivity = PayTipDialogActivity.this;
                // Skips all work, including hiding the loader, once the activity is gone, so no
                // views are touched after destruction.
                if (payTipDialogActivity.isActivityDestroyed()) {
                    return;
                }
                PayTipDialogActivity.this.hideLoading();
                // Reply handling runs only when obj is a PayTipDialogActivity; obj then serves as
                // the context for the toast and the recharge intent.
                if (obj instanceof PayTipDialogActivity) {
                    PayTipDialogActivity activity = (PayTipDialogActivity) obj;
                    PayTipRequest payTipRequest = (PayTipRequest) baseResponse;
                    // A 2000 code takes the paid path: a short slide hides the panel without
                    // finishing, the amount's image pops up, and listeners are notified only when
                    // code is set.
                    if (payTipRequest != null && 2000 == payTipRequest.code) {
                        PayTipDialogActivity.runTranslate(PayTipDialogActivity.this, 0.0f, 1.0f, 50);
                        PayTipDialogActivity.popupTip(PayTipDialogActivity.this, amount);
                        if (PayTipDialogActivity.getCode(PayTipDialogActivity.this) > 0) {
                            EventBus.getDefault().post(new PacketType(PayTipDialogActivity.getCode(PayTipDialogActivity.this), 1));
                            return;
                        }
                        return;
                    }
                    // Reaching this point means the code was not 2000. A 2002 code skips this
                    // block and opens the recharge screen below. A null reply does nothing, and
                    // any other reply toasts its message when that message is not null.
                    if (payTipRequest == null || 2002 != payTipRequest.code) {
                        if (payTipRequest != null) {
                            String message = payTipRequest.message;
                            if (message != null) {
                                ToastUtils.show(activity, message);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // Nothing finishes this activity here, so the tip panel stays open behind the
                    // recharge screen.
                    PayTipDialogActivity.this.startActivity(new Intent(activity, RechargeActivity.class));
                }
            }

            @Override
            public void onProgress(Object obj, long totalBytes, long downloadedBytes, String url) {
            }

            @Override
            public void onFailure(Object obj, boolean isCache, String reason, String url) {
                // On failure only the loader is hidden; the panel stays up, so another amount can
                // be tapped.
                PayTipDialogActivity payTipDialogActivity = PayTipDialogActivity.this;
                if (payTipDialogActivity.isActivityDestroyed()) {
                    return;
                }
                PayTipDialogActivity.this.hideLoading();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity at once; it ends when the slide-out animation
        // completes.
        dismissWithAnimation();
    }

    @Override
    public void onClick(View view) {
        // Each amount is tied to a view id, not to the order of the ids: select_3 sends "66" and
        // select_6 sends "18". Taps on any other view are ignored.
        switch (view.getId()) {
            case R.id.ll_shang_select_1:
                sendTip("3");
                return;
            case R.id.ll_shang_select_2:
                sendTip("6");
                return;
            case R.id.ll_shang_select_3:
                sendTip("66");
                return;
            case R.id.ll_shang_select_4:
                sendTip("214");
                return;
            case R.id.ll_shang_select_5:
                sendTip("520");
                return;
            case R.id.ll_shang_select_6:
                sendTip("18");
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null state bundle means the system recreated this screen; it closes instead of
        // rebuilding the panel from scratch.
        if (bundle != null) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so status bar icons draw light on the dark
            // colour below.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.pop_bg_dark));
        }
        setContentView(R.layout.activity_pay_tip_dialog);
        // Reads the intent extras that sendTip and the success path rely on; missing numbers
        // default to 0 and missing strings to null.
        this.code = getIntent().getIntExtra("code", 0);
        this.toCustId = getIntent().getStringExtra("to_cust_id");
        this.infoKey = getIntent().getStringExtra("info_key");
        this.expressionId = getIntent().getIntExtra("expression_id", 0);
        this.payTipLayout = findViewById(R.id.payTipLL);
        View rootView = findViewById(R.id.rootLL);
        this.rootLayout = rootView;
        // A tap on the backdrop dismisses the panel with the same fade and slide-out as the back
        // key.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PayTipDialogActivity.requestDismiss(PayTipDialogActivity.this);
            }
        });
        View selectView1 = findViewById(R.id.ll_shang_select_1);
        View selectView2 = findViewById(R.id.ll_shang_select_2);
        View selectView3 = findViewById(R.id.ll_shang_select_3);
        View selectView4 = findViewById(R.id.ll_shang_select_4);
        View selectView5 = findViewById(R.id.ll_shang_select_5);
        View selectView6 = findViewById(R.id.ll_shang_select_6);
        selectView1.setOnClickListener(this);
        selectView2.setOnClickListener(this);
        selectView3.setOnClickListener(this);
        selectView4.setOnClickListener(this);
        selectView5.setOnClickListener(this);
        selectView6.setOnClickListener(this);
        // Opening slide from one panel height below into place; because its target is 0, its end
        // listener does not finish the activity.
        translatePayTip(1.0f, 0.0f, 150);
    }
}
