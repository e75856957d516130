package com.google.android.gms.common.moduleinstall;

import android.content.Context;

/**
 * STAND-IN for Play services' module install entry point (play-services-base, not served by any
 * registry reachable here).
 */
public class ModuleInstall {
    private ModuleInstall() {
    }

    public static ModuleInstallClient getClient(Context context) {
        return new ModuleInstallClient(context);
    }
}
