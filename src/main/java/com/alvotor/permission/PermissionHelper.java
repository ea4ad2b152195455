package com.alvotor.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions for the older screens: whether one is held, a request made from a fragment or an
 * activity (with(host).requestCode(n).permissions(...).request()), and the system's answer handed on to a
 * PermissionListener from onRequestPermissionsResult.
 */
public class PermissionHelper {
    private final Object host;
    private int requestCode;
    private String[] permissions = new String[0];

    private PermissionHelper(Object host) {
        this.host = host;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** host: an Activity, an androidx Fragment or a framework Fragment. */
    public static PermissionHelper with(Object host) {
        return new PermissionHelper(host);
    }

    public PermissionHelper requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionHelper permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        if (host instanceof androidx.fragment.app.Fragment) {
            ((androidx.fragment.app.Fragment) host).requestPermissions(permissions, requestCode);
        } else if (host instanceof android.app.Fragment) {
            ((android.app.Fragment) host).requestPermissions(permissions, requestCode);
        } else if (host instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) host, permissions, requestCode);
        }
    }

    /** Splits the system's answer into granted and denied and tells the listener (granted first). */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionListener listener) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (listener == null) {
            return;
        }
        if (!granted.isEmpty()) {
            listener.onSucceed(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            listener.onFailed(requestCode, denied);
        }
    }
}
