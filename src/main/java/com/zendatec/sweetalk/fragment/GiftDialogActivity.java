/*
 * Shows a bottom sheet of gifts in a grid and sends the gift picked in GiftAdapter to the server
 * as a paid gift. The sheet slides up in onCreate. Tapping the backdrop, pressing back or getting
 * a 2000 reply slides it down, and the end of that slide finishes the activity. While a request is
 * pending, the progress bar replaces the send button, and both callbacks swap them back. A 2000
 * reply stores the gift id, which onDestroy then posts as a PacketType event; a 2002 reply opens
 * RechargeActivity, and other replies toast their message.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWButton;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.wallet.RechargeActivity;

import app.callback.RequestCallback;

import app.download.TextRequestBuilder;
import app.download.ApiResponse;
import app.download.RequestManager;

import app.chat.GiftAdapter;
import app.chat.PayGiftRequest;

import userprofile.PacketType;

import toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class GiftDialogActivity extends BaseActivity {
    private String custId;
    /**
     * Value of the "gift_type" intent extra, 0 when absent, sent as text with each gift request.
     */
    private int giftType;
    private GridView giftGrid;
    private GiftAdapter giftAdapter;
    private RelativeLayout listDialogLayout;
    private ProgressBar progressBar;
    private ASWButton sendButton;
    private LinearLayout contentLayout;
    /**
     * Stays -1 until a gift request returns 2000; onDestroy posts an event only when the value is
     * not -1.
     */
    private int selectedGiftId = -1;

    /**
     * Static forwarders that the anonymous listeners in onCreate use to reach private fields and
     * dismissDialog.
     */
    public static void requestDismiss(GiftDialogActivity giftDialogActivity) {
        giftDialogActivity.dismissDialog();
    }

    public static GiftAdapter getGiftAdapter(GiftDialogActivity giftDialogActivity) {
        return giftDialogActivity.giftAdapter;
    }

    public static ProgressBar getProgressBar(GiftDialogActivity giftDialogActivity) {
        return giftDialogActivity.progressBar;
    }

    public static ASWButton getSendButton(GiftDialogActivity giftDialogActivity) {
        return giftDialogActivity.sendButton;
    }

    public static String getCustId(GiftDialogActivity giftDialogActivity) {
        return giftDialogActivity.custId;
    }

    public static int getGiftType(GiftDialogActivity giftDialogActivity) {
        return giftDialogActivity.giftType;
    }

    /**
     * Returns the id it stores, so the assignment can also be used as a value.
     */
    public static int setSelectedGiftId(GiftDialogActivity giftDialogActivity, int giftId) {
        giftDialogActivity.selectedGiftId = giftId;
        return giftId;
    }

    /**
     * Slides the content down by its own height over 150 ms; the positive target makes the end
     * listener finish the activity.
     */
    private void dismissDialog() {
        translateDialog(0.0f, 1.0f, 150);
    }

    /**
     * Y values are fractions of the content's own height. setFillAfter holds the content at the
     * end position, so after a slide-out it stays off-screen until the activity is gone.
     */
    private void translateDialog(float fromY, final float toY, int duration) {
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        translateAnimation.setDuration(duration);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setFillAfter(true);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Only slides that end below the resting place close the screen: the 1.0 to 0.0
                // opening slide leaves it open, while the 0.0 to 1.0 dismissal finishes it.
                if (toY > 0.0f) {
                    GiftDialogActivity.this.finish();
                    GiftDialogActivity.this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        this.contentLayout.startAnimation(translateAnimation);
    }

    @Override
    public void onBackPressed() {
        dismissDialog();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clears the light-status-bar flag so icons stay readable on the dark bar.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.pop_bg_dark));
        }
        setContentView(R.layout.activity_gift_dialog);
        this.custId = getIntent().getStringExtra("cust_id");
        this.giftType = getIntent().getIntExtra("gift_type", 0);
        this.listDialogLayout = (RelativeLayout) findViewById(R.id.listDialog);
        this.contentLayout = (LinearLayout) findViewById(R.id.contentLL);
        this.giftGrid = (GridView) findViewById(R.id.gvGift);
        this.progressBar = (ProgressBar) findViewById(R.id.pbBar);
        this.sendButton = (ASWButton) findViewById(R.id.button);
        // The adapter holds the current selection in selectedGift, which the send button reads
        // when tapped.
        this.giftAdapter = new GiftAdapter(this);
        this.giftGrid.setAdapter(this.giftAdapter);
        this.listDialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GiftDialogActivity.requestDismiss(GiftDialogActivity.this);
            }
        });
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing unless a gift is selected and its coins value is non-zero, so an
                // empty selection never sends a request.
                if (GiftDialogActivity.getGiftAdapter(GiftDialogActivity.this) != null && GiftDialogActivity.getGiftAdapter(GiftDialogActivity.this).selectedGift != null && GiftDialogActivity.getGiftAdapter(GiftDialogActivity.this).selectedGift.coins != 0) {
                    // Hiding the button while the request is out means it cannot be tapped again
                    // until a callback restores it.
                    GiftDialogActivity.getProgressBar(GiftDialogActivity.this).setVisibility(View.VISIBLE);
                    GiftDialogActivity.getSendButton(GiftDialogActivity.this).setVisibility(View.GONE);
                    // Every field is sent as a string: coins, cust id, gift id and gift type are
                    // each joined with "", so a gift type of 0 goes out as "0".
                    RequestManager.getInstance().submitUrl(new TextRequestBuilder(GiftDialogActivity.this, new PayGiftRequest("" + GiftDialogActivity.getGiftAdapter(GiftDialogActivity.this).selectedGift.coins, "" + GiftDialogActivity.getCustId(GiftDialogActivity.this), "" + GiftDialogActivity.getGiftAdapter(GiftDialogActivity.this).selectedGift.id, GiftDialogActivity.getGiftType(GiftDialogActivity.this) + "")).setMaxLength(0), new RequestCallback() {

                        @Override
                        public void onProgress(Object obj, long totalBytes, long downloadedBytes, String url) {
                        }

                        @Override
                        public void onSuccess(Object obj, ApiResponse baseResponse, boolean isCache, String cacheFilePath) {
                            if (obj instanceof GiftDialogActivity) {
                                GiftDialogActivity giftDialogActivity = (GiftDialogActivity) obj;
                                // Once the activity is destroyed, the reply is dropped without
                                // touching any views.
                                if (giftDialogActivity.isActivityDestroyed()) {
                                    return;
                                }
                                GiftDialogActivity.getProgressBar(giftDialogActivity).setVisibility(View.GONE);
                                GiftDialogActivity.getSendButton(giftDialogActivity).setVisibility(View.VISIBLE);
                                PayGiftRequest response = (PayGiftRequest) baseResponse;
                                if (response != null && 2000 == response.code) {
                                    // Records the sent gift before dismissing, so onDestroy, which
                                    // follows the slide-out's finish, can post it.
                                    GiftDialogActivity.setSelectedGiftId(GiftDialogActivity.this, GiftDialogActivity.getGiftAdapter(GiftDialogActivity.this).selectedGift.id);
                                    GiftDialogActivity.this.dismissDialog();
                                    return;
                                }
                                // A 2002 code opens the recharge screen and leaves this dialog
                                // open, with the send button already restored above.
                                if (response != null && 2002 == response.code) {
                                    giftDialogActivity.startActivity(new Intent(giftDialogActivity, RechargeActivity.class));
                                    return;
                                }
                                // Any other reply shows its msg as a toast when there is one; a
                                // null reply changes nothing beyond restoring the button.
                                if (response != null) {
                                    String message = response.msg;
                                    if (message != null) {
                                        ToastUtils.show(giftDialogActivity, message);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Object obj, boolean isCache, String reason, String url) {
                            // On failure only the button comes back, so the user can try again; no
                            // message is shown.
                            if (obj instanceof GiftDialogActivity) {
                                GiftDialogActivity giftDialogActivity = (GiftDialogActivity) obj;
                                GiftDialogActivity.getProgressBar(giftDialogActivity).setVisibility(View.GONE);
                                GiftDialogActivity.getSendButton(giftDialogActivity).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
        translateDialog(1.0f, 0.0f, 150);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and only for a gift sent during this activity's life; the
        // event carries 149 and the gift id.
        if (this.selectedGiftId != -1) {
            EventBus.getDefault().post(new PacketType(149, this.selectedGiftId));
        }
    }
}
