/*
 * Stand-in for Google Play services' LocationServices (play-services-location): the location API
 * a GoogleApiClient asks for, the fused provider and the settings check, all answered from the
 * platform's LocationManager (see FusedLocationProviderApi and SettingsApi).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
