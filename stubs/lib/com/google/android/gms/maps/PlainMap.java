/*
 * Part of the stand-in for Google Play services' map fragments (SupportMapFragment, MapFragment):
 * what both share. The fragment's view is a plain coloured frame; its GoogleMap is handed, on the
 * main looper, to every getMapAsync callback once that view exists. The view's tag is its map, for
 * the start command's device (AppHost), which taps markers as a person does.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

final class PlainMap {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    View createView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(0xFFE5E3DF);
        map = new GoogleMap(context, view);
        view.setTag(map);
        deliver();
        return view;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) {
            deliver();
        }
    }

    private void deliver() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (!waiting.isEmpty()) {
                    waiting.remove(0).onMapReady(map);
                }
            }
        });
    }
}
