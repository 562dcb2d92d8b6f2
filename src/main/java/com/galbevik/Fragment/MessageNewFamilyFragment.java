/*
 * Lists the members passed in as a JSON string argument and opens a personal conversation with
 * whichever one is tapped. onCreateView binds the container and reads the optional "members" and
 * "vf_id" arguments; onResume rebuilds the rows from members each time, so they reappear whenever
 * the fragment resumes. A tap starts MessageActivity with the logged-in user as sender and that
 * member as recipient, then pops the fragment back stack.
 */
package com.galbevik.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.MessageActivity;
import com.galbevik.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageNewFamilyFragment extends Fragment {

    private LinearLayout linearLayoutContainer;
    SessionManager sessionManager;
    private String message_type = "personal";
    private String members;
    private String vf_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_new_family, container, false);
        linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);
        sessionManager = new SessionManager(getActivity());
        // Both arguments are optional; without "members", onResume skips getList and the list
        // stays empty.
        if (getArguments() != null) {
            members = getArguments().getString("members");
            vf_id = getArguments().getString("vf_id");
        }
        return view;
    }

    @Override
    public void onResume() {
        // members holds the raw JSON text, so each resume parses it again rather than reusing
        // earlier rows.
        if (members != null) {
            getList(members);
        }
        super.onResume();
    }

    private void getList(String list) {
        linearLayoutContainer.removeAllViews();
        try {
            JSONArray jsonArr = new JSONArray(list);
            // An empty array only shows the snackbar; the loop then does nothing and the container
            // stays empty.
            if (jsonArr.length() == 0) {
                Utils.showSnackBar(getContext(), "No user found");
            }
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                // Re-decodes the id from ISO-8859-1 bytes as UTF-8, the same conversion used for
                // the row ids in the list above.
                final String id = new String(jsonObj.getString("id").getBytes("ISO-8859-1"), "utf-8");
                final String uname = jsonObj.getString("user_name");
                String fname = jsonObj.getString("first_name");
                String lname = jsonObj.getString("last_name");
                String icon = jsonObj.getString("icon");

                LinearLayout ll = (LinearLayout) View.inflate(getActivity(), R.layout.layout_list_message, null);
                TextView tvUname = ll.findViewById(R.id.tvUserName);
                ImageView imgUser = ll.findViewById(R.id.imgUser);
                // The label joins name parts with spaces and the user name in parentheses, so
                // first "Jo", last "Ray" and user "jray" give "Jo Ray ( jray )".
                tvUname.setText(fname + " " + lname + " ( " + uname + " )");
                // Only the exact values "Male" and "Female" change the avatar; anything else keeps
                // the layout's default image.
                if (icon.equals("Male")) {
                    imgUser.setImageResource(R.drawable.img_avtar_male);
                } else if (icon.equals("Female")) {
                    imgUser.setImageResource(R.drawable.img_avatar_female);
                }

                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), MessageActivity.class);
                        intent.putExtra("is_from_dashboard", "No");
                        // This is a person-to-person message, so the vf sender and recipient are
                        // empty and only vf_id carries the argument given to this fragment.
                        intent.putExtra("user_sender", sessionManager.getId());
                        intent.putExtra("user_send_to", id);
                        intent.putExtra("vf_sender", "");
                        intent.putExtra("vf_send_to", "");
                        intent.putExtra("vf_id", vf_id);
                        intent.putExtra("message_type", message_type);
                        intent.putExtra("user_name", uname);
                        startActivity(intent);
                        // Pops the top entry of this fragment's back stack and leaves the host
                        // activity running, unlike the finish() used for virtual family rows.
                        getFragmentManager().popBackStack();
                    }
                });

                linearLayoutContainer.addView(ll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
