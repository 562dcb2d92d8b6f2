/*
 * Stand-in for Google Play services' OnMapReadyCallback (play-services-maps), which can't run
 * on the Robolectric host (see GoogleMap): what getMapAsync hands the map to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
