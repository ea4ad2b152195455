package com.zendatec.sweetalk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import app.config.ApiUrls;

/**
 * Shares a web page (a moment, a story, the app) through the app's share sheet
 * (ShareDialogActivity) or the system's. A screen keeps one helper, sets its content and calls
 * show(); the share sheet reports the finished share by broadcast (APP.shareAction).
 */
public class ShareHelper {

    /** Result of a share: the share sheet's outcome code. */
    public interface ShareResultListener {
        void onShareResult(int result);
    }

    public Activity activity;
    public ShareDataEntity content;
    /** True when a moment (not the app) is shared. */
    public boolean isMoment;
    /** Weibo sign-in and QQ share answers; the share sheet takes the shares, so neither is set here. */
    public com.sina.weibo.sdk.auth.sso.SsoHandler ssoHandler;
    public com.tencent.tauth.IUiListener qqListener;

    public void init(Activity activity, ShareDataEntity content) {
        this.activity = activity;
        this.content = content;
    }

    /** Opens the share sheet for the current content. */
    public void show() {
        if (activity == null || content == null) {
            return;
        }
        open(activity, content);
    }

    /** Opens the share sheet for the app itself (its page, title and introduction). */
    public static void showShareDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        open(activity, appShare(activity));
    }

    /** Hands the app's page to the system share chooser. */
    public static void showSystemShare(Activity activity) {
        if (activity == null) {
            return;
        }
        ShareDataEntity data = appShare(activity);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, data.title);
        send.putExtra(Intent.EXTRA_TEXT, data.description + "\n" + data.url);
        activity.startActivity(Intent.createChooser(send, data.title));
    }

    private static ShareDataEntity appShare(Activity activity) {
        ShareDataEntity data = new ShareDataEntity();
        data.title = activity.getString(R.string.share_title);
        data.description = activity.getString(R.string.share_desc);
        data.url = ApiUrls.getShareUrl(APP.getInstance().getCustDisplayId());
        return data;
    }

    private static void open(Activity activity, ShareDataEntity data) {
        Intent intent = new Intent(activity, ShareDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("is_copy_link", !TextUtils.isEmpty(data.url));
        activity.startActivity(intent);
    }
}
