/*
 * Shows a String array in a spinner with a custom row layout, using the same row for the closed
 * spinner and its drop-down list.
 */
package com.galbevik.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galbevik.R;

public class SpinnerAdapterLuggage extends ArrayAdapter<String> {

    private Context context;

    private String[] objects;

    public SpinnerAdapterLuggage(final Context context, final int textviewid, final String[] objects)
    {
        // The layout id passed to super is never used for rows, because both view methods are
        // overridden to go through getCustomView.
        super(context, textviewid, objects);
        this.context = context;

        this.objects = objects;

    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // This function is called for each row ( Called data.size() times )
    private View getCustomView(int position, View convertView, ViewGroup parent) {


            // Each call inflates a fresh row instead of reusing convertView; position must be a
            // valid index into objects.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_spinner_luggage, parent, false);
            TextView tvName = row.findViewById(R.id.tvName);
            RelativeLayout rDirection = row.findViewById(R.id.rDirection);

            tvName.setText(objects[position]);

        return row;
    }
}
