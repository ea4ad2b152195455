/*
 * Shows a share sheet that slides up from the bottom, built from intent extras: a ShareDataEntity
 * inside the "data" bundle, an optional title, and two flags that add contacts and copy-link
 * options after the WeChat option that always appears. An option tap shares the page through
 * WeChat, opens an SMS composer with a chosen body, or copies the URL. Cancel, back, or a tap on
 * the backdrop slides the sheet down and finishes. The sheet is full width in portrait and uses an
 * app-wide dialog width otherwise, and system bar insets become padding.
 */
package com.zendatec.sweetalk.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import app.util.TextUtil;

import toast.ToastUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import app.country.WeChatShare;

import androidx.core.graphics.Insets;

import java.util.ArrayList;

import xd.ShareOption;
import xd.ShareOptionAdapter;

public class ShareDialogActivity extends BaseActivity {
    /**
     * Read from the "data" bundle extra; it stays null when no bundle was passed.
     */
    public ShareDataEntity shareData;
    public boolean contactsEnabled;
    public boolean copyLinkEnabled;
    public ArrayList<ShareOption> shareItems;
    public GridView gridView;
    public ShareOptionAdapter adapter;
    public RelativeLayout mainView;
    public View shareContainer;
    public ASWTextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 34 the fade transitions are registered once here; older versions instead call
        // overridePendingTransition after each finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, com.zendatec.sweetalk.R.anim.fade_out, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, com.zendatec.sweetalk.R.anim.fade_in);
        }
        setContentView(R.layout.activity_share_dialog);

        mainView = (RelativeLayout) findViewById(R.id.mainView);
        shareContainer = findViewById(R.id.shareLL);
        // Top and side insets pad the root, and the bottom inset pads the sheet (see
        // applyWindowInsets).
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (View v, WindowInsetsCompat insets) ->
                applyWindowInsets(v, insets));

        contactsEnabled = getIntent().getBooleanExtra("is_contacts", false);
        copyLinkEnabled = getIntent().getBooleanExtra("is_copy_link", false);
        final Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            shareData = bundle.getParcelable("data");
        } else {
            // The slide-out starts, but setup below still runs.
            onBackAction();
        }

        final String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            // The title view is only looked up and shown when a non-empty title was passed.
            titleView = (ASWTextView) findViewById(R.id.titleTV);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        gridView = (GridView) findViewById(R.id.shareGridView);
        updateDialogWidth();

        findViewById(R.id.cancelTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackAction();
            }
        });
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackAction();
            }
        });
        // Slide in from one full sheet height below its resting place up to 0.
        startSlideAnimation(1.0f, 0.0f, 150);
        setupShareOptions();
    }

    @Override
    public void onBackAction() {
        // Back, cancel and backdrop taps all slide the sheet down and finish once the animation
        // ends.
        startSlideAnimation(0.0f, 1.0f, 150);
    }

    public final void startSlideAnimation(float fromYDelta, float toYDelta, int duration) {
        // If the root is missing or not visible, the activity finishes at once instead of waiting
        // for the animation, which still starts.
        if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
        } else {
            finish();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out, com.zendatec.sweetalk.R.anim.fade_in);
            }
        }
        // RELATIVE_TO_SELF makes the Y deltas fractions of the sheet's own height, so 1.0 is fully
        // below its resting position.
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
        trans.setDuration(duration);
        trans.setRepeatCount(0);
        // fillAfter keeps the sheet at its end position so it does not jump back before finish
        // takes effect.
        trans.setFillAfter(true);
        trans.setRepeatMode(Animation.REVERSE);
        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Only a downward slide (toYDelta > 0) finishes; the opening slide leaves the
                // activity open.
                if (toYDelta > 0) {
                    finish();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out, com.zendatec.sweetalk.R.anim.fade_in);
                    }
                }
            }
        });
        shareContainer.startAnimation(trans);
    }

    public final void updateDialogWidth() {
        // The cast assumes the sheet's parent is a RelativeLayout; landscape takes its width from
        // APP.getDialogWidth().
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (shareContainer != null) {
                ViewGroup.LayoutParams params = shareContainer.getLayoutParams();
                ((RelativeLayout.LayoutParams) params).width = ViewGroup.LayoutParams.MATCH_PARENT;
                shareContainer.setLayoutParams(params);
            }
        } else {
            if (shareContainer != null) {
                ViewGroup.LayoutParams params = shareContainer.getLayoutParams();
                ((RelativeLayout.LayoutParams) params).width =
                        APP.getInstance().getDialogWidth();
                shareContainer.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the portrait or landscape width when a configuration change reaches the
        // activity.
        updateDialogWidth();
    }

    public void setupShareOptions() {
        // WeChat always comes first, then contacts and copy link when enabled; the column count
        // equals the item count, so one to three options share one row.
        shareItems = new ArrayList<>();
        ShareOption wechatItem = new ShareOption();
        // Types 3, 9 and 10 are the codes the click switch dispatches on.
        wechatItem.type = 3;
        wechatItem.name = getResources().getString(R.string.wechat);
        wechatItem.iconResId = R.drawable.ic_wechat;
        shareItems.add(wechatItem);
        if (contactsEnabled) {
            ShareOption item = new ShareOption();
            item.type = 9;
            item.name = getResources().getString(R.string.maillist);
            item.iconResId = R.drawable.ic_share_contacts;
            shareItems.add(item);
        }

        if (copyLinkEnabled) {
            ShareOption item = new ShareOption();
            item.type = 10;
            item.name = getResources().getString(R.string.copy_link);
            item.iconResId = R.drawable.ic_share_copylink;
            shareItems.add(item);
        }

        gridView.setNumColumns(shareItems.size());
        adapter = new ShareOptionAdapter(shareItems, this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                ShareOption item = (ShareOption) adapterView.getAdapter().getItem(i);
                if (item != null) {
                    switch (item.type) {
                        case 3:
                            shareAndClose();
                            break;
                        case 9:
                            // "smsto:" with no recipient opens a composer that leaves the number
                            // to the user.
                            Uri smsToUri = Uri.parse("smsto:");
                            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                            // Body choice: shareText if non-empty; otherwise description, a
                            // newline and url when copy link is enabled; otherwise the app
                            // introduction string.
                            if (!TextUtils.isEmpty(shareData.shareText)) {
                                intent.putExtra("sms_body", shareData.shareText);
                            } else {
                                if (copyLinkEnabled) {
                                    intent.putExtra("sms_body", shareData.description + "\n" + shareData.url);
                                } else {
                                    intent.putExtra("sms_body", getString(R.string.share_app_introduction));
                                }
                            }
                            // Without an SMS app the exception is swallowed and the sheet still
                            // closes.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                            // Closes directly, without the slide-out animation.
                            finish();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out, com.zendatec.sweetalk.R.anim.fade_in);
                            }
                            break;
                        case 10:
                            // The URL is copied and a toast shown; 1500 ms later the sheet slides
                            // out, giving time to read the toast.
                            TextUtil.copyToClipboard(ShareDialogActivity.this, shareData.url);
                            ToastUtils.show(ShareDialogActivity.this, R.string.copy_success);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onBackAction();
                                }
                            }, 1500);
                            break;
                    }
                }
            }
        });
    }

    private WindowInsetsCompat applyWindowInsets(final View view, final WindowInsetsCompat insets) {
        final Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(padding.left, padding.top, padding.right, 0);
        // The bottom inset pads only the sheet, so its options clear the navigation bar while its
        // background reaches the screen edge.
        shareContainer.setPadding(0, 0, 0, padding.bottom);
        // The insets are returned unconsumed.
        return insets;
    }

    public void shareAndClose() {
        // Uses the application context, then finishes at once with no slide-out.
        WeChatShare.shareWebpage(ShareDialogActivity.this.getApplicationContext(), shareData.title, shareData.description, shareData.url);
        finish();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(com.zendatec.sweetalk.R.anim.fade_out, com.zendatec.sweetalk.R.anim.fade_in);
        }
    }
}
