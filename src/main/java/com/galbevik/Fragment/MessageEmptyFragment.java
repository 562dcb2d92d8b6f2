/*
 * Inflates a message screen and provides getList, which turns a JSON array of entries carrying
 * vf_id, vf_name and icon into tappable rows. Tapping a row opens MessageActivity for a vf_to_vf
 * message, with the vf_id field as sender and the row's vf_id as recipient, and then finishes the
 * host activity.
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
import com.galbevik.MessageActivity;
import com.galbevik.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageEmptyFragment extends Fragment {

    LinearLayout linearLayoutContainer;
    SessionManager sessionManager;
    /**
     * Passed unchanged to MessageActivity as message_type for every row.
     */
    private String message_type = "vf_to_vf";
    private String members;
    String vf_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_new_empty, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces rather than appends: the container is emptied before parsing. Bad JSON or a missing
     * key throws into the catch, which leaves any rows added before that point.
     */
    void getList(String list) {
        linearLayoutContainer.removeAllViews();
        try {
            JSONArray jsonArr = new JSONArray(list);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                // Takes the string's chars as ISO-8859-1 bytes and decodes them as UTF-8, turning
                // UTF-8 text that was read as Latin-1 back into proper characters; for example
                // "Ã©" becomes "é".
                final String id = new String(jsonObj.getString("vf_id").getBytes("ISO-8859-1"), "utf-8");
                final String uname = jsonObj.getString("vf_name");
                String icon = jsonObj.getString("icon");

                LinearLayout ll = (LinearLayout) View.inflate(getActivity(), R.layout.layout_list_message, null);
                TextView tvUname = ll.findViewById(R.id.tvUserName);
                ImageView imgUser = ll.findViewById(R.id.imgUser);
                tvUname.setText(uname);
                // Only the exact value "vf" swaps in the virtual avatar; any other value keeps the
                // image set in the row layout.
                if (icon.equals("vf")) {
                    imgUser.setImageResource(R.drawable.img_avtar_virtual);
                }

                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), MessageActivity.class);
                        intent.putExtra("is_from_dashboard", "No");
                        intent.putExtra("user_sender", "");
                        intent.putExtra("user_send_to", "");
                        intent.putExtra("vf_sender", vf_id);
                        intent.putExtra("vf_send_to", id);
                        intent.putExtra("vf_id", "");
                        intent.putExtra("message_type", message_type);
                        intent.putExtra("user_name", uname);
                        startActivity(intent);
                        // Finishing the host activity means pressing back in MessageActivity does
                        // not return to this list.
                        getActivity().finish();
                    }
                });

                linearLayoutContainer.addView(ll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
