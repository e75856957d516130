package com.google.android.gms.common.api;

/**
 * STAND-IN for Play services' {@code OptionalModuleApi} (play-services-base, not served by any
 * registry reachable here): an API whose module Play services installs on demand.
 */
public interface OptionalModuleApi {
}
