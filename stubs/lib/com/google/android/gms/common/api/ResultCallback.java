/*
 * Stand-in for Google Play services' ResultCallback (play-services-basement): gets a
 * PendingResult's result on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
