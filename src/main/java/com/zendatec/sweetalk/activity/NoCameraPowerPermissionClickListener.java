package com.zendatec.sweetalk.activity;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/** "Get permission": opens this app's page in the system settings, where the camera can be allowed. */
public class NoCameraPowerPermissionClickListener implements View.OnClickListener {
    private final NoCameraPowerActivity activity;

    public NoCameraPowerPermissionClickListener(NoCameraPowerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
