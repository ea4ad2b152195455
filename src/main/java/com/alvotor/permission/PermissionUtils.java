package com.alvotor.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: whether one is held, asking for some (the answer comes to the screen's
 * onRequestPermissionsResult), and handing that answer to a PermissionCallback.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Request with(Activity activity) {
        return new Request(activity);
    }

    /** All granted: onSucceed; any refused: onFailed with the refused ones. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.onSucceed(requestCode, granted);
        } else {
            callback.onFailed(requestCode, denied);
        }
    }

    /** One request: its code and permissions, sent with send(). */
    public static final class Request {
        private final Activity activity;
        private int requestCode;
        private String[] permissions = new String[0];

        Request(Activity activity) {
            this.activity = activity;
        }

        public Request requestCode(int code) {
            requestCode = code;
            return this;
        }

        public Request permission(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public void send() {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
