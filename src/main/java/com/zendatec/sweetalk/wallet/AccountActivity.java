/*
 * Wallet screen that lays out the page, pads the root for system bars, binds views, wires
 * navigation and requests account data as a MoneyRequest. A successful reply fills the balance
 * texts and reveals the scroll view. A PacketType event with minor 29 later updates the shown
 * amount while the screen is alive. The loading overlay is scheduled before the request and
 * cancelled by the reply, a failure or destruction, so it appears only when the answer takes over
 * a second.
 */
package com.zendatec.sweetalk.wallet;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.WebViewActivity;

import app.config.ApiUrls;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;

import toast.ToastUtils;

import app.callback.RequestCallback;

import androidx.core.graphics.Insets;

import payment.MoneyRequest;

import userprofile.PacketType;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AccountActivity extends SlideActivity {
    /**
     * Null until a reply arrives. Any non-null reply is stored, even one whose code is not 2000.
     * It gates the recharge button and event updates.
     */
    public MoneyRequest accountInfo;

    public ASWTextView accountBalanceText;
    public ASWTextView accountBalanceCNYText;
    public View bankCardLayout;
    public View incomeLayout;
    public View cashLayout;
    public View loadingLayout;
    public ASWImageView loadingImage;
    /**
     * Created with the activity on the main thread, so it posts loadingRunnable to that thread's
     * looper.
     */
    public Handler handler = new Handler();
    public Runnable loadingRunnable = new Runnable() {

        @Override
        public void run() {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }

            if (loadingImage != null) {
                // Casts the background directly, assuming a frame animation; hideLoading checks
                // with instanceof instead.
                AnimationDrawable anim = (AnimationDrawable) loadingImage.getBackground();
                if (anim != null) {
                    anim.start();
                }
            }
        }
    };
    public ScrollView scrollView;
    public ASWTextView sweetSurplusText;
    public ASWButton rechargeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainView), (v, insets) -> applyInsets(v, insets));
        initAll();
        // EventBus throws if one subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending loadingRunnable so it cannot run after the activity is gone.
        hideLoading();
        EventBus.getDefault().unregister(this);
    }

    private void initAll() {
        // Order matters: views must be bound before listeners are set on them and before the
        // request callback writes into them.
        initTitle();
        bindViews();
        setClickListeners();
        loadAccountInfo();
    }

    private void initTitle() {
        ((ASWTextView) findViewById(R.id.middleTextView)).setText(R.string.wallet);
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.this.finish();
            }
        });
    }

    private void bindViews() {
        scrollView = findViewById(R.id.scrollView);
        accountBalanceCNYText = findViewById(R.id.accountBalanceCNYTV);
        accountBalanceText = findViewById(R.id.accountBalanceTV);
        bankCardLayout = findViewById(R.id.bankCardLL);
        incomeLayout = findViewById(R.id.accountIncomeLL);
        cashLayout = findViewById(R.id.cashLL);
        loadingImage = findViewById(R.id.pageLoadingIV);
        loadingLayout = findViewById(R.id.pageLoadingLL);
        rechargeButton = findViewById(R.id.btn_account_recharge);
        sweetSurplusText = findViewById(R.id.tv_account_sweetsurplus_num);
    }

    /**
     * Static, so the lambda in onCreate captures no activity reference. The unchanged insets are
     * returned so child views still receive them.
     */
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat windowInsets) {
        // 获取系统 Bars（状态栏/导航栏）
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // 设置 Padding
        view.setPadding(
                insets.left,
                insets.top, insets.right, insets.bottom
        );

        // 返回 Insets 让子组件继续处理
        return windowInsets;
    }


    public void showLoading() {
        // Removing first keeps at most one pending show when called repeatedly. The 1000 ms delay
        // means a reply within a second never shows the overlay.
        handler.removeCallbacks(loadingRunnable);
        handler.postDelayed(loadingRunnable, 1000);
    }

    public void hideLoading() {
        handler.removeCallbacks(loadingRunnable);
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (loadingImage != null && loadingImage.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) loadingImage.getBackground();
            // stop() alone freezes the current frame; selectDrawable(0) resets it so the next
            // start begins from the first frame.
            anim.stop();
            anim.selectDrawable(0);
        }
    }

    public final void setClickListeners() {
        // Each of the three layouts opens WebViewActivity with its page address in the "url"
        // extra.
        cashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUrls.getCashOutUrl());
                startActivity(intent);
            }
        });

        bankCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUrls.getBankCardUrl());
                startActivity(intent);
            }
        });

        incomeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUrls.getIncomeListUrl());
                startActivity(intent);
            }
        });

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recharge does nothing until a reply has been stored.
                if (null != accountInfo) {
                    Intent intent = new Intent(AccountActivity.this, RechargeActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Delivered on the main thread, so the text view can be set directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void intEventBus(PacketType packetType) {
        if (packetType != null) {
            if (!this.isActivityDestroyed()) {
                // Only minor 29 is handled; its major carries the new amount, so major 120 shows
                // "120". Events arriving before accountInfo exists are dropped, not queued.
                switch (packetType.minor) {
                    case 29:
                        //变更金额
                        if (accountInfo == null) {
                            break;
                        }
                        accountInfo.money = packetType.major;
                        sweetSurplusText.setText(accountInfo.money + "");
                        break;
                }
            }
        }
    }


    public final void loadAccountInfo() {
        showLoading();
        MoneyRequest mq = new MoneyRequest();
        // The activity goes in as owner and comes back in each callback. The callback checks the
        // type and that the activity is not destroyed before touching views.
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(this, mq).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object owner, ApiResponse apiResponse, boolean fromCache, String key) {
                if (owner instanceof AccountActivity) {
                    AccountActivity activity = (AccountActivity) owner;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                    // The reply arrives as the same MoneyRequest type and is cast directly.
                    activity.accountInfo = (MoneyRequest) apiResponse;
                    // Code 2000 means success. The balance joins the mark and formatted amount, so
                    // "$" and "12.50" render as "$12.50".
                    if (activity.accountInfo != null && 2000 == activity.accountInfo.code) {
                        activity.accountBalanceCNYText.setText(getString(R.string.account_balance) + "(" + activity.accountInfo.incomeCurrency + ")");
                        activity.sweetSurplusText.setText(activity.accountInfo.money + "");
                        activity.accountBalanceText.setText(activity.accountInfo.incomeCurrencyMark + activity.accountInfo.formattedIncomeMoney);
                        activity.scrollView.setVisibility(View.VISIBLE);
                    } else if (activity.accountInfo != null && activity.accountInfo.dialog != null) {
                        ToastUtils.show(activity, activity.accountInfo.dialog);
                    }
                }
            }

            @Override
            public void onProgress(Object owner, long loaded, long total, String progressMessage) {

            }

            @Override
            public void onFailure(Object owner, boolean fromCache, String failureMessage, String responseBody) {
                if (owner instanceof AccountActivity) {
                    AccountActivity activity = (AccountActivity) owner;
                    if (activity.isActivityDestroyed()) {
                        return;
                    }
                    activity.hideLoading();
                }
            }
        });
    }
}
