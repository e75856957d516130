/*
 * Forwards a permission request for an activity to the Permissions library, with null for its two
 * middle arguments; the outcome reaches the supplied handler.
 */
package app.util;

import com.nabinbhandari.android.permissions.Permissions;

import androidx.appcompat.app.AppCompatActivity;
import com.nabinbhandari.android.permissions.PermissionHandler;

public abstract class PermissionUtils {

    public static void requestPermissions(AppCompatActivity activity, String[] permissions, PermissionHandler permissionCallback) {
        Permissions.check(activity, permissions, null, null, permissionCallback);
    }

}
