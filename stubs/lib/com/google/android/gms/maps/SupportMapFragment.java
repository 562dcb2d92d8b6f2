/*
 * Stand-in for Google Play services' SupportMapFragment (play-services-maps), whose map needs the
 * Google Play services app that the Robolectric host lacks: an androidx Fragment that shows a
 * plain view and hands its GoogleMap to getMapAsync's callback (see PlainMap).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final PlainMap plainMap = new PlainMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return plainMap.createView(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        plainMap.getMapAsync(callback);
    }
}
