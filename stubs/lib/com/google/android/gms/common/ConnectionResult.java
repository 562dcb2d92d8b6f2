/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base): why a GoogleApiClient
 * failed to connect. The stand-in client always connects (see GoogleApiClient), so none is made;
 * the type is what OnConnectionFailedListener is written against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
