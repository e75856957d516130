package app.util;

import com.nabinbhandari.android.permissions.Permissions;

import base.HostActivity;
import permission.PermissionCallback;

public abstract class PermissionUtils {

    public static void requestPermissions(HostActivity activity, String[] permissions, PermissionCallback permissionCallback) {
        // No rationale text or options are passed, so the library defaults apply.
        Permissions.check(activity, permissions, null, null, permissionCallback);
    }

}
