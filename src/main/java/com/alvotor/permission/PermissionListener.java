package com.alvotor.permission;

import java.util.List;

/** The answer to a PermissionHelper request: the permissions granted, or those refused. */
public interface PermissionListener {
    void onSucceed(int requestCode, List<String> grantedPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}
