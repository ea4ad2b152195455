/*
 * Shows a full-screen ad taken from a cached ad list, then closes itself after a countdown.
 * onCreate places the countdown label and calls loadAndShowAd. That method parses the cache, loads
 * the first ad's image, sets up its click-through, submits an AdViewRequest for that ad and starts
 * a one-second Timer. Each tick posts a message to CountdownHandler on the main thread, which
 * decrements remainingSeconds, updates the label and closes the page at zero. A failed load closes
 * the page at once, and onDestroy posts a PacketType event so listeners learn the ad page has
 * gone.
 */
package com.zendatec.sweetalk.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import app.api.AdListRequest;
import app.api.AdViewRequest;
import app.callback.RequestCallback;
import app.country2.AdItem;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextDownloadTask;
import app.download.TextRequestBuilder;
import app.util.ScreenUtils;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWTextView;
import com.alvotor.ui.MaskImageView;
import com.zendatec.sweetalk.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import userprofile.PacketType;

public class ADActivity extends BaseActivity {
    /**
     * 倒计时单位（秒）
     */
    private final static int COUNTDOWN_TIME_UNIT = 1;
    /**
     * Set by startCountdown; stopCountdownAndClose cancels it and sets it back to null.
     */
    public Timer countdownTimer;
    /**
     * Built during field initialisation on the thread that constructs the activity, so ticks
     * posted from the Timer thread are handled on that thread and not on the Timer thread.
     */
    public final CountdownHandler handler = new CountdownHandler(this);
    public ASWTextView countdownTextView;
    public MaskImageView adImageView;
    /**
     * Starts at the ad duration plus one unit, so the first tick, which fires at once, shows the
     * full duration.
     */
    public int remainingSeconds;

    @Override
    public void onBackAction() {
        finish();
        // Below API 34 the close animation is removed with overridePendingTransition right after
        // finish; newer versions use the overrides registered in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overridePendingTransition(0, 0);
        }
    }

    /**
     * 加载广告数据并显示
     *
     * @return 是否成功显示广告
     */
    public final boolean loadAndShowAd() {
        // The second argument is one day in milliseconds (86,400,000).
        AdListRequest req = new AdListRequest(6, 24 * 60 * 60 * 1000);
        TextDownloadTask task = new TextDownloadTask(req);
        // Reads the cached response, allowing an age of up to seven days (604,800,000 ms, computed
        // as a long). A null result returns false, and the caller then closes the page.
        Object cachedData = task.loadCachedBytes(7 * 24 * 60 * 60 * 1000L);
        if (cachedData == null) {
            return false;
        }

        // Any exception while setting the body or parsing is treated like a missing cache.
        try {
            req.setBody((String) cachedData);
            req.parse();
        } catch (Exception e) {
            return false;
        }

        // Only response code 2000 with a non-empty ads list goes on, and only the first ad is
        // shown.
        if (req.code != 2000 || req.ads == null || req.ads.size() <= 0) {
            return false;
        }

        final AdItem ad = req.ads.get(0);
        // A duration of zero or less falls back to 3 seconds. Example: duration 5 gives 6; the
        // immediate first tick shows 5, and the sixth tick, about five seconds later, shows 0 and
        // closes. Duration 0 gives 4 and counts 3 down to 0.
        if (ad.duration > 0) {
            remainingSeconds = ad.duration;
        } else {
            remainingSeconds = 3;
        }
        remainingSeconds += COUNTDOWN_TIME_UNIT;

        // 计算图片尺寸
        float scale = APP.getInstance().getDensity();
        // Density is clamped to 1..3 before it scales the screen size. Example: a 1080-pixel-wide
        // screen at density 3.5 uses 3 and requests 3240 pixels; at 0.75 it uses 1 and requests
        // 1080.
        if (scale < 1.0f) {
            scale = 1.0f;
        } else if (scale > 3.0f) {
            scale = 3.0f;
        }
        int width = (int) (APP.getInstance().getScreenWidth() * scale);
        int height = (int) (APP.getInstance().getScreenHeight() * scale);

        // 加载图片
        adImageView.loadUrlSized(ad.imageUrl, width, height);

        // 设置点击监听
        if (!TextUtils.isEmpty(ad.linkUrl)) {
            adImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ADActivity.this, WebViewActivity.class);
                    intent.putExtra("url", ad.linkUrl);
                    startActivity(intent);
                    // Finishing right after starting WebViewActivity leaves the web page in the
                    // ad's place.
                    onBackAction();
                }
            });
        }

        // Submits an AdViewRequest for this ad with empty callbacks, so its result is ignored.
        loadAdImage(ad.adId);

        startCountdown();
        return true;
    }

    /**
     * 启动倒计时
     */
    public final void startCountdown() {
        countdownTimer = new Timer();
        // Zero delay and a 1000 ms period, so the first tick fires at once.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so it only posts what=0 to the handler
                // and leaves the views alone.
                Message message = handler.obtainMessage();
                message.what = 0;
                handler.sendMessage(message);
            }
        }, 0, 1000);
    }

    /**
     * 停止倒计时并关闭页面
     */
    public final void stopCountdownAndClose() {
        // The null check means only the first call cancels the timer; purge removes cancelled
        // tasks from its queue.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
        onBackAction();
    }

    /**
     * 提交广告请求
     *
     * @param adId 广告ID
     */
    public final void loadAdImage(String adId) {
        AdViewRequest adViewRequest = new AdViewRequest(adId);
        TextRequestBuilder builder = new TextRequestBuilder(ADActivity.this,
                adViewRequest).setMaxLength(0);
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onProgress(Object caller, long total, long current, String param) {
            }


            @Override
            public void onSuccess(Object caller, ApiResponse data, boolean fromCache, String param) {
            }

            @Override
            public void onFailure(Object caller, boolean fromCache, String errMsg, String param) {
            }
        };
        RequestManager.getInstance().submitUrl(builder, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 and 1 are the open and close transition types; zero animation ids turn both off on API
        // 34 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(0, 0, 0);
            overrideActivityTransition(1, 0, 0);
        }
        setContentView(R.layout.activity_ad);

        countdownTextView = findViewById(R.id.adTime);
        // The cast needs the label's parent to be a RelativeLayout. The right margin is 16 dp, and
        // the top margin is the status bar height plus 8 dp so the label sits below the status
        // bar.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) countdownTextView.getLayoutParams();
        lp.rightMargin = ScreenUtils.dpToPx(16.0F);
        lp.topMargin = ScreenUtils.getStatusBarHeightCompat(this) + ScreenUtils.dpToPx(8.0F);
        countdownTextView.setLayoutParams(lp);

        adImageView = findViewById(R.id.adImgView);
        countdownTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackAction();
            }
        });

        // 加载并显示广告，失败则直接关闭
        if (!loadAndShowAd()) {
            // On a false result the page finishes without starting any countdown.
            onBackAction();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 发送广告页关闭事件
        PacketType msg = new PacketType(223, 1);
        // Posted on every destroy, whether the ad ran to the end, was skipped or failed to load.
        org.greenrobot.eventbus.EventBus.getDefault().post(msg);
    }

    /**
     * 倒计时Handler
     */
    public static class CountdownHandler extends Handler {
        /**
         * Held weakly so queued tick messages do not keep a finished activity alive; a cleared
         * reference makes handleMessage return early.
         */
        public final WeakReference<ADActivity> activityRef;

        public CountdownHandler(ADActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ADActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 0) {
                activity.remainingSeconds -= COUNTDOWN_TIME_UNIT;
                String adText = activity.getResources().getString(R.string.jump) + " " + activity.remainingSeconds;
                activity.countdownTextView.setText(adText);
                // Closing at zero or below also cancels the timer, so no further ticks arrive.
                if (activity.remainingSeconds <= 0) {
                    activity.stopCountdownAndClose();
                }
            }
        }
    }
}
