package com.galbevik.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galbevik.R;

/**
 * Lists the virtual families linked to the user's family from the "vfmembers" argument, a JSON
 * array string, with the rows MessageEmptyFragment builds: a tap opens a chat between the user's
 * family (the "vf_id" argument) and that one.
 */
public class MessageNewVirtualFragment extends MessageEmptyFragment {

    private String vfmembers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_new_family, container, false);
        linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);
        if (getArguments() != null) {
            vfmembers = getArguments().getString("vfmembers");
            vf_id = getArguments().getString("vf_id");
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (vfmembers != null) {
            getList(vfmembers);
        }
    }
}
