package com.google.android.gms.common.moduleinstall;

/**
 * STAND-IN for Play services' module availability answer (play-services-base, not served by any
 * registry reachable here).
 */
public class ModuleAvailabilityResponse {
    private final boolean modulesAvailable;

    ModuleAvailabilityResponse(boolean modulesAvailable) {
        this.modulesAvailable = modulesAvailable;
    }

    public boolean areModulesAvailable() {
        return modulesAvailable;
    }
}
