/*
 * Stand-in for Google Play services' LocationSettingsStates (play-services-location): the state of
 * the device's location settings that LocationSettingsResult carries. The app reads nothing from
 * it, so it holds nothing.
 */
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
