package com.galbevik.Config;

import android.content.Context;
import android.location.Location;
import android.widget.TextView;

import com.galbevik.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The route from the user to a person on the map, in its plainest form: the straight line between
 * the two, drawn in place of the previous route, and its length after the text of the given
 * TextView (metres up to 500, then kilometres).
 */
public class Direction {
    GoogleMap map;
    Context context;
    TextView tvSelected;
    /**
     * Shared with the caller, so each new route takes the previous one off the map.
     */
    ArrayList<Polyline> polylines;

    public Direction(GoogleMap map, Context context, TextView tvSelected, ArrayList<Polyline> polylines) {
        this.map = map;
        this.context = context;
        this.tvSelected = tvSelected;
        this.polylines = polylines;
    }

    public void getDirection(LatLng origin, LatLng destination) {
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        polylines.clear();
        polylines.add(map.addPolyline(new PolylineOptions().add(origin, destination)));

        float[] results = new float[1];
        Location.distanceBetween(origin.latitude, origin.longitude, destination.latitude, destination.longitude, results);
        int metres = Math.round(results[0]);
        String distance;
        if (metres <= 500) {
            distance = metres + context.getString(R.string.meter);
        } else {
            distance = String.format(Locale.ENGLISH, "%.1f", metres / 1000.0) + context.getString(R.string.kilometer);
        }
        tvSelected.setText(tvSelected.getText() + " (" + distance + ")");
    }
}
