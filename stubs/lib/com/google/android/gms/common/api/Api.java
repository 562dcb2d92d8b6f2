/*
 * Stand-in for Google Play services' Api (play-services-base): names a service that
 * GoogleApiClient.Builder.addApi asks for. The only one here is LocationServices.API.
 */
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
