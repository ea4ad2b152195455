/*
 * Finishes an avatar upload in two steps. The upload reply must carry CODE_SUCCESS, and then a
 * SaveAvatarRequest is sent. Only when that request succeeds does the screen show the local file
 * as the avatar and mark it uploaded. Every failure path goes through failed(), which hides the
 * loader and shows a save error.
 */
package com.zendatec.sweetalk.login;

import android.graphics.BitmapFactory;
import android.view.View;

import com.alvotor.json.JsonBuilder;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import org.json.JSONException;

import java.io.File;
import java.lang.ref.WeakReference;

import app.callback.RequestCallback;
import app.callback.UploadListener;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import app.moments2.SaveAvatarRequest;
import app.util.ScreenUtils;
import toast.ToastUtils;

/**
 * The avatar upload of the profile screen: an upload answered 2000 is made the avatar
 * (customer.saveAvatar); then the picture shows and counts as the avatar for the complete button.
 */
public class AvatarUploadCallback implements UploadListener {
    /**
     * A weak reference, checked in each callback, lets the screen be destroyed while requests run;
     * replies that come after that are dropped.
     */
    private final WeakReference<RegisterMeInfoActivity> activityRef;
    private final File file;

    public AvatarUploadCallback(RegisterMeInfoActivity activity, File file) {
        activityRef = new WeakReference<RegisterMeInfoActivity>(activity);
        this.file = file;
    }

    /**
     * Upload progress isn't shown.
     */
    @Override
    public void onProgress(Object owner, String key, long total, long progress) {
    }

    @Override
    public void onFailure(Object owner, String key, String response) {
        failed();
    }

    @Override
    public void onSuccess(Object owner, String key, String response, String extra) {
        RegisterMeInfoActivity activity = activityRef.get();
        if (activity == null || activity.isActivityDestroyed()) {
            return;
        }
        try {
            // A reply that fails to parse, or that carries another code, counts as a failure and
            // stops before the save request.
            JsonBuilder json = new JsonBuilder(response);
            if (json.getInt("code") != ApiResponse.CODE_SUCCESS) {
                failed();
                return;
            }
        } catch (JSONException e) {
            failed();
            return;
        }
        RequestManager.getInstance().submitUrl(new TextRequestBuilder(activity, new SaveAvatarRequest()).setMaxLength(0), new RequestCallback() {
            @Override
            public void onSuccess(Object target, ApiResponse r, boolean fromCache, String raw) {
                // The activity is looked up again because this reply comes later than the
                // upload's.
                RegisterMeInfoActivity a = activityRef.get();
                if (a == null || a.isActivityDestroyed()) {
                    return;
                }
                if (r == null || r.code != ApiResponse.CODE_SUCCESS) {
                    failed();
                    return;
                }
                a.loadingView.setVisibility(View.GONE);
                APP.getCurrentActivity.setAvatarTime("" + ScreenUtils.getCurrentTimeSeconds());
                // The bitmap shown is decoded from the local file that was uploaded, not fetched
                // back from the server.
                a.avatarView.setBitmap(BitmapFactory.decodeFile(file.getPath()));
                // Setting avatarUploaded and then updating the button together make the complete
                // button count the avatar as set.
                a.avatarUploaded = true;
                RegisterMeInfoActivity.accessUpdateCompleteButton(a, true);
            }

            @Override
            public void onFailure(Object target, boolean fromCache, String msg, String url) {
                failed();
            }
        });
    }

    /**
     * Shared by all failure paths; it does nothing once the screen is gone.
     */
    private void failed() {
        RegisterMeInfoActivity activity = activityRef.get();
        if (activity == null || activity.isActivityDestroyed()) {
            return;
        }
        activity.loadingView.setVisibility(View.GONE);
        ToastUtils.show(activity, R.string.save_fail);
    }
}
