/*
 * Stand-in for Google Play services' Polygon (play-services-maps): an outline that GoogleMap keeps
 * until it is removed.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    private final PolygonOptions options;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public void remove() {
        map.remove(this);
    }
}
