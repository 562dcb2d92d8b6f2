/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location), whose
 * provider lives in the Google Play services app that the Robolectric host lacks. It hands on the
 * fixes of the platform's LocationManager, the device the host simulates (Robolectric's
 * ShadowLocationManager: a test or the start command's device reports a position with
 * simulateLocation): requestLocationUpdates registers a platform listener on the GPS and network
 * providers that passes each of their fixes to the app's listener, on the main looper, while its
 * client is connected, first the latest fix the platform knows. A new request for the same
 * listener replaces its earlier one, as in the library.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Map<LocationListener, Forward> requests = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Throws SecurityException without a location permission, as the platform does. */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Forward old = requests.remove(listener);
        if (old != null) {
            manager.removeUpdates(old);
        }
        final Forward forward = new Forward(client, listener, manager);
        requests.put(listener, forward);
        Location latest = null;
        for (String provider : PROVIDERS) {
            manager.requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (latest == null || known.getTime() > latest.getTime())) {
                latest = known;
            }
        }
        if (latest != null) {
            final Location first = latest;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    forward.onLocationChanged(first);
                }
            });
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null));
    }

    /** The platform listener of one request: ends itself once its client is disconnected. */
    private final class Forward implements android.location.LocationListener {
        private final GoogleApiClient client;
        private final LocationListener listener;
        private final LocationManager manager;

        Forward(GoogleApiClient client, LocationListener listener, LocationManager manager) {
            this.client = client;
            this.listener = listener;
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (requests.get(listener) != this) {
                return;
            }
            if (!client.isConnected()) {
                requests.remove(listener);
                manager.removeUpdates(this);
                return;
            }
            listener.onLocationChanged(location);
        }
    }
}
