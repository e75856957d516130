package com.google.android.gms.common.moduleinstall;

import android.content.Context;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * STAND-IN for Play services' {@code ModuleInstallClient} (play-services-base, not served by any
 * registry reachable here). There is no Play services process here: an API counts as available
 * when its stand-in is in this app (a non-null api object), and a deferred install of such an api
 * completes at once.
 */
public class ModuleInstallClient {
    private final Context context;

    ModuleInstallClient(Context context) {
        this.context = context;
    }

    public Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... apis) {
        boolean available = apis.length > 0;
        for (OptionalModuleApi api : apis) {
            available &= api != null;
        }
        return Tasks.forResult(new ModuleAvailabilityResponse(available));
    }

    public Task<Void> deferredInstall(OptionalModuleApi... apis) {
        for (OptionalModuleApi api : apis) {
            if (api == null) {
                return Tasks.forException(new IllegalArgumentException("No module api given"));
            }
        }
        return Tasks.forResult(null);
    }
}
