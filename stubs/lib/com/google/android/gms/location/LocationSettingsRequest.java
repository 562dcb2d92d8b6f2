/*
 * Stand-in for Google Play services' LocationSettingsRequest (play-services-location): the
 * location requests whose device settings SettingsApi.checkLocationSettings checks. The stand-in
 * checks the same settings for any request (see SettingsApi), so it keeps none of them.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        /** The stand-in shows no dialog of its own (see Status.startResolutionForResult). */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
