package com.alvotor.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where the user can grant a permission that was
 * refused for good. The page is started for a result with the given request code, so the screen
 * can check the permission again in onActivityResult.
 */
public class PermissionSettingPage {
    private final Activity activity;
    private final int requestCode;

    public PermissionSettingPage(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void open() {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    public void start() {
        open();
    }
}
