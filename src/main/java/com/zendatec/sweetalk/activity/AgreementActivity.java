/*
 * Agreement prompt whose text holds a tappable link to the agreement page. Each button stores a
 * result in resultCode and closes the page: cancel stores 0, and agree stores 1 and calls
 * setViewPrivacyPolicy(false) on APP.setCurrentActivity. onDestroy then posts that result as a
 * PacketType event, which is how listeners learn the choice.
 */
package com.zendatec.sweetalk.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.config.ApiUrls;

import com.alvotor.activity.Slide.BaseActivity;
import com.alvotor.common.ClickGuard;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import userprofile.PacketType;

public class AgreementActivity extends BaseActivity {
    /**
     * 协议弹窗结果（1表示同意，0表示取消）
     */
    public int resultCode = 0;

    /**
     * Empty, so back actions routed here do nothing and the page is closed through its buttons.
     */
    @Override
    public void onBackAction() {
    }

    /**
     * 关闭协议弹窗并执行过渡动画
     */
    public final void Dismiss() {
        finish();
        // Below API 34 the fade pair is applied right after finish; newer versions use the
        // overrides set in onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置Activity过渡动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_out, 0);
            this.overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, R.anim.fade_in);
        }
        setContentView(R.layout.activity_agreement);

        ASWTextView contentTextView = findViewById(R.id.contentTV);
        String content1 = getString(R.string.agreement_content1);
        String content2 = getString(R.string.agreement_content2);
        String content3 = getString(R.string.agreement_content3);
        SpannableString spannableString = new SpannableString(content1 + content2 + content3);
        // Builds a custom-scheme URL whose url query parameter carries the agreement address: the
        // formatted prefix ends in "/?url=" and ApiUrls.getAgreementUrl() is appended after it.
        ASWUrlSpan urlSpan = new ASWUrlSpan(String.format("%s/?%s=", "com.zendatec.sweetalk://url", "url") + ApiUrls.getAgreementUrl());
        // Only the middle string is linked. With a 10-char content1 and a 6-char content2, the
        // span covers offsets 10 to 16. INCLUSIVE_EXCLUSIVE lets text inserted at the span's start
        // join it, but not text inserted at its end.
        spannableString.setSpan(urlSpan, content1.length(), content1.length() + content2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps would not reach the span's onClick.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        contentTextView.setLongClickable(false);
        // Returning true consumes long presses, so they are not passed on to other long-press
        // handling.
        contentTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        contentTextView.setLinkTextColor(ContextCompat.getColor(this, R.color.LinkColor));
        contentTextView.setText(spannableString);

        ((ASWButton) findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultCode = 0;
                Dismiss();
            }
        });

        ((ASWButton) findViewById(R.id.agreeBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultCode = 1;
                APP.setCurrentActivity.setViewPrivacyPolicy(false);
                Dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 发送协议弹窗关闭事件
        PacketType msg = new PacketType(182, resultCode);
        // The event carries 1 after agree and 0 in every other case.
        org.greenrobot.eventbus.EventBus.getDefault().post(msg);
    }

    /**
     * URL链接点击事件处理类
     */
    public class ASWUrlSpan extends URLSpan {

        public ASWUrlSpan(String url) {
            super(url);
        }

        /**
         * Rebuilds the span from a parcel through URLSpan.
         */
        public ASWUrlSpan(Parcel src) {
            super(src);
        }

        @Override
        public void onClick(View widget) {
            // Taps are ignored while ClickGuard.blocked is set.
            if (!ClickGuard.blocked) {
                super.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The super call applies the link colour and underline; only the underline is then
            // removed.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
