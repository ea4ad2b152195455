package com.alvotor.permission;

import java.util.List;

/** The answer to a runtime permission request: the permissions granted, or those refused. */
public interface PermissionCallback {
    void onSucceed(int requestCode, List<String> grantPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}
