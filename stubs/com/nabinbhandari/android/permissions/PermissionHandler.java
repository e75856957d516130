// Stand-in for com.nabinbhandari.android.permissions.PermissionHandler (nabinbhandari Android-Permissions, served
// only by JitPack). The callbacks Permissions.check reports to; the defaults are the library's.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class PermissionHandler {

    /** All the permissions asked for are granted. */
    public abstract void onGranted();

    /** Some of the permissions asked for are denied. */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.d("Permissions", "Denied: " + deniedPermissions);
    }

    /** Some permissions are blocked ("never ask again"); return true when handled here. */
    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
        return false;
    }

    /** Some permissions were blocked just now; by default this is reported as a denial. */
    public void onJustBlocked(Context context, ArrayList<String> justBlockedList, ArrayList<String> deniedPermissions) {
        onDenied(context, deniedPermissions);
    }
}
