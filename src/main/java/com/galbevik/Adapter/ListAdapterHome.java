package com.galbevik.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galbevik.Model.MyPlace;
import com.galbevik.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The Home Finder map's home list. Row 0 is the "add new Home" entry and shows its name only; the
 * other rows show the home's name, address and distance from the user when its position is known.
 */
public class ListAdapterHome extends BaseAdapter {
    private Context context;
    private ArrayList<MyPlace> arrayListPlace;
    private LatLng latLngCurrent;

    public ListAdapterHome(Context context, ArrayList<MyPlace> arrayListPlace, LatLng latLngCurrent) {
        this.context = context;
        this.arrayListPlace = arrayListPlace;
        this.latLngCurrent = latLngCurrent;
    }

    @Override
    public int getCount() {
        return arrayListPlace.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayListPlace.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.layout_home_finder_home, parent, false);
        TextView tvName = row.findViewById(R.id.tvName);
        TextView tvAddress = row.findViewById(R.id.tvAddress);
        TextView tvDistance = row.findViewById(R.id.tvDistance);

        MyPlace place = arrayListPlace.get(position);
        tvName.setText(place.getPlaceName());

        // add new home
        if (position == 0) {
            tvAddress.setVisibility(View.GONE);
            tvDistance.setVisibility(View.GONE);
            return row;
        }

        tvAddress.setText(place.getPlaceDescription());
        // distance from the user
        if (place.getPlaceLat() != null && place.getPlaceLng() != null) {
            tvDistance.setText(ListAdapterUser.distance(context, latLngCurrent, place.getPlaceLat(), place.getPlaceLng()));
        } else {
            tvDistance.setVisibility(View.GONE);
        }
        return row;
    }
}
