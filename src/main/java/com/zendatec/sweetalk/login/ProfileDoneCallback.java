/*
 * Shared reply handler for the profile set-up screens. Subclasses supply only where the loading
 * view lives, and this class hides that view on every reply that reaches a live screen.
 */
package com.zendatec.sweetalk.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.activity.TabMenuActivity;

import java.lang.ref.WeakReference;

import app.download.ApiResponse;
import toast.ToastUtils;

/**
 * Reply of a profile set-up screen's complete: on success the nickname is kept and the home screen
 * opens as a new task; otherwise the server's message is shown and the screen stays.
 */
public abstract class ProfileDoneCallback extends RequestCallback {
    /**
     * Held weakly so that a pending request does not keep a closed screen in memory.
     */
    private final WeakReference<Activity> activityRef;
    private final String nickName;

    protected ProfileDoneCallback(Activity activity, String nickName) {
        activityRef = new WeakReference<Activity>(activity);
        this.nickName = nickName;
    }

    /** The screen's loading view. */
    protected abstract View loadingView(Activity activity);

    @Override
    public void onSuccess(ApiResponse request, boolean success, String message) {
        Activity activity = activityRef.get();
        // A reply can arrive after the user has left. Returning here avoids touching the views of
        // a finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        loadingView(activity).setVisibility(View.GONE);
        if (success) {
            // A null nickname leaves the stored user name unchanged.
            if (nickName != null) {
                APP.getCurrentActivity.setUserName(nickName);
            }
            Intent intent = new Intent(activity, TabMenuActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every earlier screen of the task from the
            // back stack, so Back from the home screen cannot return to sign-up.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        } else if (request.dialog != null && !request.dialog.isEmpty()) {
            ToastUtils.show(activity, request.dialog);
        }
    }

    @Override
    public void onFailure(boolean fromCache, String message) {
        Activity activity = activityRef.get();
        // No message is shown on a failed request. The loading view is hidden so the screen can be
        // used again.
        if (activity != null && !activity.isFinishing()) {
            loadingView(activity).setVisibility(View.GONE);
        }
    }
}
