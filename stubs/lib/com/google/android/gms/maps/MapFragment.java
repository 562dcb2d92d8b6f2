/*
 * Stand-in for Google Play services' MapFragment (play-services-maps), the platform-Fragment
 * form of SupportMapFragment: shows a plain view and hands its GoogleMap to getMapAsync's
 * callback (see PlainMap).
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final PlainMap plainMap = new PlainMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return plainMap.createView(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        plainMap.getMapAsync(callback);
    }
}
