// Stand-in for com.nabinbhandari.android.permissions.Permissions (nabinbhandari Android-Permissions, served only by
// JitPack). check() answers from the platform's permission state (ContextCompat.checkSelfPermission; under
// Robolectric, tests set it with shadowOf(application).grantPermissions(...)) with no prompt: all granted calls
// onGranted(), otherwise onDenied() with the permissions not granted.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    private Permissions() {
    }

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onDenied(context, denied);
        }
    }

    /** The library's request options (rationale and settings texts); the stand-in shows no prompt, so none are read. */
    public static class Options {
    }
}
