/*
 * Shows a single drawable that fills the page, inflated once for each tutorial slide.
 */
package com.galbevik.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.galbevik.R;

/**
 * One page of a tutorial: the drawable given as the int argument "img_url" (TutorialAdapter).
 */
public class TutorialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ImageView imgTutorial = rootView.findViewById(R.id.imgTutorial);
        // The arguments must be set, or getArguments() returns null and this throws; a missing key
        // gives resource id 0.
        imgTutorial.setImageResource(getArguments().getInt("img_url"));
        return rootView;
    }
}
