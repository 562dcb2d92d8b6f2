/*
 * Lists conversations passed in by the caller as a JSON array string, one row per entry, after
 * checking the user's membership on the server. onCreate reads the viewType and viewData extras
 * and starts CheckMemberShip. Its success handler sets is_paid and then calls getList, so virtual
 * rows are filtered by the fresh result. getList walks the array and hands each object to
 * setFamily, setVirtual or setGroup. Each of these inflates a row into linearLayoutContainer and
 * makes a tap open MessageActivity for that conversation. No list request is sent; all row data
 * comes from the intent.
 */
package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageViewAllActivity extends AppCompatActivity {

    /**
     * viewType picks how rows are read: "family", "virtual" or "all". viewData is the JSON array
     * text. is_paid becomes "yes" only after a paid-member reply.
     */
    private String viewType, viewData, is_paid = "";
    private LinearLayout linearLayoutContainer;
    private Bundle extra;
    private SessionManager sessionManager;
    String urlMemberShip = Utils.URL+"membership_check.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("All List");

        linearLayoutContainer = findViewById(R.id.linearLayoutContainer);
        sessionManager = new SessionManager(this);

        extra = getIntent().getExtras();
        // getString with a default returns "" when the key is absent or maps to null, so the
        // emptiness check below never meets null.
        viewType = extra.getString("viewType", "");
        viewData = extra.getString("viewData", "");

        // When both extras are empty, nothing is requested and the list stays blank. A value in
        // either one starts the membership check.
        if(viewType.isEmpty() && viewData.isEmpty()){

        }else{
            CheckMemberShip();
        }
    }

    /**
     * Clears earlier rows first, so a repeated call does not duplicate them. A parse error in the
     * array, or a missing conv_type, stops the loop but keeps the rows already added. A fault
     * inside one row's setter skips only that row, because each setter has its own catch.
     */
    private void getList(String viewData) {
        linearLayoutContainer.removeAllViews();
        try {
            JSONArray arrays = new JSONArray(viewData);
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject object = arrays.getJSONObject(i);

                // An unknown viewType adds nothing for any element. "virtual" rows are dropped
                // unless is_paid is "yes".
                switch(viewType){
                    case "family" :
                        // Set Family Info
                        setFamily(object, linearLayoutContainer);
                        break;
                    case "virtual" :
                        // Set Virtual Info
                        if(is_paid.equals("yes")) {
                            setVirtual(object, linearLayoutContainer);
                        }
                        break;
                    case "all" :
                        // In mixed mode each object names its own kind. A conv_type other than
                        // group, family or virtual is skipped silently.
                        String conv_type = object.getString("conv_type");

                        switch(conv_type){
                            case "group" :
                                // Set Group Info
                                setGroup(object, linearLayoutContainer);
                                break;
                            case "family" :
                                // Set Family Info
                                setFamily(object, linearLayoutContainer);
                                break;
                            case "virtual" :
                                // Set Virtual Info
                                if(is_paid.equals("yes")) {
                                    setVirtual(object, linearLayoutContainer);
                                }
                                break;
                        }
                        break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //
    // Set Family View
    //
    private void setFamily(JSONObject object, LinearLayout linearLayoutContainer) {
        // Builds one row from message_main_id, sec_user_name, photo and total_unread. A missing
        // key or a bad count throws, and the row is not added.
        try {

            // Encodes the id's characters as ISO-8859-1 bytes and decodes those bytes as UTF-8.
            // For a plain ASCII id the result equals the input.
            final String messageMainId = new String(object.getString("message_main_id").getBytes("ISO-8859-1"), "utf-8");
            final String secUserName = Utils.utfString(object.getString("sec_user_name"));
            String photo = object.getString("photo");
            final String total_unread = object.getString("total_unread");

            LinearLayout layout = (LinearLayout) LinearLayout.inflate(this, R.layout.layout_list_message, null);

            TextView tvUserName = layout.findViewById(R.id.tvUserName);
            ImageView imgUser = layout.findViewById(R.id.imgUser);
            TextView tvMsgCount = layout.findViewById(R.id.tvMsgCount);
            Glide.with(this).load(photo).into(imgUser);

            tvUserName.setText(secUserName);

            // Example: "3" makes the badge visible reading 3. "0" leaves the badge visibility as
            // inflated. "abc" throws NumberFormatException, so the row is dropped before it is
            // added.
            if (total_unread != null && !total_unread.isEmpty()) {
                int unread = Integer.parseInt(total_unread);
                if (unread > 0) {
                    tvMsgCount.setText(String.valueOf(unread));
                    tvMsgCount.setVisibility(View.VISIBLE);
                }
            }

            tvMsgCount.setText(total_unread);

            // The listener captures the final locals, so each row opens its own conversation. The
            // type extra is empty here, and "group" only for group rows.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MessageViewAllActivity.this, MessageActivity.class);
                    intent.putExtra("is_from_dashboard", "Yes");
                    intent.putExtra("user_sender", sessionManager.getId());
                    intent.putExtra("user_name", secUserName);
                    intent.putExtra("msg_main_id", messageMainId);
                    intent.putExtra("type", "");
                    startActivity(intent);
                }
            });

            // The row is attached only after every field above parsed, so a failure never leaves a
            // half-built row in the list.
            linearLayoutContainer.addView(layout);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //
    // Set Virtual Info
    //
    private void setVirtual(JSONObject object, LinearLayout linearLayoutContainer) {
        // Builds the same row layout as setFamily, but takes the name from sec_vf_name and shows
        // it without passing it through Utils.utfString.
        try {

            // Same Latin-1-bytes-to-UTF-8 reinterpretation of the id as in setFamily.
            final String main_id = new String(object.getString("message_main_id").getBytes("ISO-8859-1"), "utf-8");
            final String secVfName = object.getString("sec_vf_name");
            String photo = object.getString("photo");
            final String total_unread = object.getString("total_unread");

            LinearLayout layout = (LinearLayout) LinearLayout.inflate(this, R.layout.layout_list_message, null);

            TextView tvUserName = layout.findViewById(R.id.tvUserName);
            ImageView imgUser = layout.findViewById(R.id.imgUser);
            TextView tvMsgCount = layout.findViewById(R.id.tvMsgCount);
            tvUserName.setText(secVfName);
            Glide.with(this).load(photo).into(imgUser);

            if (total_unread != null && !total_unread.isEmpty()) {
                int unread = Integer.parseInt(total_unread);
                if (unread > 0) {
                    tvMsgCount.setVisibility(View.VISIBLE);
                    tvMsgCount.setText(String.valueOf(unread));
                }
            }

            tvMsgCount.setText(total_unread);

            // The tap extras match a family row, with the virtual family's name sent as user_name.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MessageViewAllActivity.this, MessageActivity.class);
                    intent.putExtra("is_from_dashboard", "Yes");
                    intent.putExtra("user_sender", sessionManager.getId());
                    intent.putExtra("user_name", secVfName);
                    intent.putExtra("msg_main_id", main_id);
                    intent.putExtra("type", "");
                    startActivity(intent);
                }
            });

            linearLayoutContainer.addView(layout);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //
    // Set Group Info
    //
    private void setGroup(JSONObject object, LinearLayout linearLayoutContainer) {
        // Group row named from vf_name. It also requires total_member, so an entry without that
        // key is skipped entirely.
        try {

            final String main_id = new String(object.getString("message_main_id").getBytes("ISO-8859-1"), "utf-8");
            // Unlike setVirtual, the group name goes through Utils.utfString, as the family name
            // does.
            final String uname = Utils.utfString(object.getString("vf_name"));
            String photo = object.getString("photo");
            final String total_unread = object.getString("total_unread");
            final String total_member = object.getString("total_member");

            LinearLayout layout = (LinearLayout) LinearLayout.inflate(this, R.layout.layout_list_message, null);

            TextView tvUserName = layout.findViewById(R.id.tvUserName);
            ImageView imgUser = layout.findViewById(R.id.imgUser);
            TextView tvMsgCount = layout.findViewById(R.id.tvMsgCount);

            tvUserName.setText(uname);
            Glide.with(this).load(photo).into(imgUser);

            if (total_unread != null && !total_unread.isEmpty()) {
                int unread = Integer.parseInt(total_unread);
                if (unread > 0) {
                    tvMsgCount.setText(String.valueOf(unread));
                    tvMsgCount.setVisibility(View.VISIBLE);
                }
            }

            tvMsgCount.setText(total_unread);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MessageViewAllActivity.this, MessageActivity.class);
                    intent.putExtra("is_from_dashboard", "Yes");
                    intent.putExtra("user_sender", sessionManager.getId());
                    intent.putExtra("user_name", uname);
                    intent.putExtra("msg_main_id", main_id);
                    // Group rows pass type "group" and the member count. These are the only extras
                    // that differ from the other two kinds of row.
                    intent.putExtra("type", "group");
                    intent.putExtra("total_member", total_member);
                    startActivity(intent);
                }
            });

            linearLayoutContainer.addView(layout);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }
    //
    // Check Membership Plan
    //
    private void CheckMemberShip() {
        // Checks plan 1 for the session's user. Success, even with an unexpected status, goes on
        // to getList. A network error or an unparsable reply shows a snackbar and draws no rows.
        final StringRequest stringRequest=new StringRequest(Request.Method.POST, urlMemberShip, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                try {
                    JSONArray array=new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    String status = object.getString("status");
                    // Any other status leaves is_paid at its initial "", which hides virtual rows
                    // as a non-member reply would.
                    if(status.equalsIgnoreCase("paid_member")){
                        is_paid = "yes";
                    }else if(status.equalsIgnoreCase("not_member")){
                        is_paid = "no";
                    }

                    getList(viewData);

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(MessageViewAllActivity.this,"Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showSnackBar(MessageViewAllActivity.this,"Sorry, something went wrong");
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map=new HashMap<>();
                map.put("user_id", sessionManager.getId());
                map.put("mem_plan_id", "1");
                return map;
            }
        };
        // Timeout taken from Utils.VOLLEY_RETRY_TIME, with at most one retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

}
