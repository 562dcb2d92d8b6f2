/*
 * Stand-in for Google Play services' LocationRequest (play-services-location): the accuracy and
 * intervals an app asks the fused provider for. The stand-in provider hands on each fix the
 * device reports, however often (see FusedLocationProviderApi), so it keeps none of them.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
