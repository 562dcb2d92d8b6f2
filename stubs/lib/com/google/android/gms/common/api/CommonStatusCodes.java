/*
 * Stand-in for Google Play services' CommonStatusCodes (play-services-basement): the status codes
 * a Status carries, with the library's values.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    protected CommonStatusCodes() {
    }
}
