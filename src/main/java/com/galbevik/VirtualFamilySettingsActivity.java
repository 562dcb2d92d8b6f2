/*
 * Edits the privileges granted for one virtual-family connection. The intent extras provide the
 * connection ids and the current post, message and track flags, which preset the switches and the
 * matching "0"/"1" string fields. Switch listeners keep those fields in step, and submit posts
 * them together with the unfamily flag in setData, closing the screen on success. A network error
 * starts a background lookup in isConnected; if it fails, a dialog offers a reload that triggers
 * submit again. Tapping outside the panel or pressing cancel closes the screen without saving.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.Utils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class VirtualFamilySettingsActivity extends AppCompatActivity {

    /**
     * Area around the settings panel; a tap there closes the screen the same way cancel does.
     */
    View viewOutside;
    Switch switchPost, switchChat, switchTrack, switchUnfamily;
    Button btnSubmit, btnCancel;

    /**
     * Each flag is sent as the string "0" or "1"; unfamily always starts at "0" because no extra
     * presets it.
     */
    String ownVfId, connId, post = "0", chat = "0", track = "0", unfamily="0";
    
    String urlSet = Utils.URL + "virtual_family_setting.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_family_settings);

        viewOutside = findViewById(R.id.viewOutside);
        switchPost = findViewById(R.id.switchPost);
        switchChat = findViewById(R.id.switchChat);
        switchTrack = findViewById(R.id.switchTrack);
        switchUnfamily = findViewById(R.id.switchUnfamily);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);
        
        Bundle bundle = getIntent().getExtras();
        // All five extras are read without checks, and any privilege value other than "1" leaves
        // its switch off and its field at "0".
        ownVfId = bundle.getString("own_vf_id");
        connId = bundle.getString("conn_id");
        String privPost = bundle.getString("privilege_post");
        String privChat = bundle.getString("privilege_message");
        String privTrack = bundle.getString("privilege_track");
        
        // The fields are set directly here because listener() attaches the change listeners only
        // afterwards, so these setChecked calls do not trigger them.
        if (!privPost.isEmpty()) {
            if (privPost.equalsIgnoreCase("1")) {
                switchPost.setChecked(true);
                post = "1";
            }
        }
        if (!privChat.isEmpty()) {
            if (privChat.equalsIgnoreCase("1")) {
                switchChat.setChecked(true);
                chat="1";
            }
        }
        if (!privTrack.isEmpty()) {
            if (privTrack.equalsIgnoreCase("1")) {
                switchTrack.setChecked(true);
                track="1";
            }
        }
        
        listener();
    }
    
    private void listener() {
        viewOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each switch listener copies its checked state into the string field that getParams reads
        // at send time.
        switchPost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    post = "1";
                } else {
                    post = "0";
                }
            }
        });

        switchChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chat = "1";
                } else {
                    chat = "0";
                }
            }
        });

        switchTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    track = "1";
                } else {
                    track = "0";
                }
            }
        });

        switchUnfamily.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    unfamily = "1";
                } else {
                    unfamily = "0";
                }
            }
        });


        // Each tap starts a new request; the progress dialog blocks repeat taps until a reply or
        // error arrives.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData();
            }
        });
    }
    
    /**
     * Posts the current flags and reads a JSON array whose element 0 holds the status. Success
     * closes the screen, while any other status or a parse error shows a toast and leaves the
     * screen open so the user can submit again.
     */
    private void setData() {
        final ProgressDialog progressDialog;
        progressDialog = ProgressDialog.show(this, null, "please wait...", false, false);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, urlSet, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    String status = jsonArray.getJSONObject(0).getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        finish();
                    } else {
                        Toast.makeText(VirtualFamilySettingsActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(VirtualFamilySettingsActivity.this, "Sorry, something went wrong" , Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Uses this class's own isConnected rather than the Utils one, so the reload
                // button here can resend the settings.
                isConnected(VirtualFamilySettingsActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("own_vf_id", ownVfId);
                param.put("conn_id", connId);
                param.put("privilege_post", post);
                param.put("privilege_message", chat);
                param.put("privilege_track", track);
                param.put("privilege_unfamily", unfamily);

                return param;
            }
        };

        // One retry after the first attempt, with the timeout kept the same.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1.0f));
        MySingleton.getInstance(VirtualFamilySettingsActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * The lookup runs on the AsyncTask background thread, and onPostExecute runs on the UI thread,
     * where it may show the no-internet dialog.
     */
    public void isConnected(final Context context) {
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    InetAddress ipAddr = InetAddress.getByName("google.com");
                    Log.d("netcheck", ipAddr.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");
                    return !ipAddr.equals("");
                } catch (Exception e) {
                    // Any exception from the lookup, such as a failed name resolution, is reported
                    // as no connection.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean netConnected) {
                if (!netConnected) {
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    //    No Internet Connection Dialog
    public void ShowNoInternetDialog(Context context) {
        // The dialog can be closed only through its close or reload buttons, because touches
        // outside it are disabled below.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        TextView tvClose = view.findViewById(R.id.tvClose);
        TextView tvReload = view.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Reload replays the submit button, so setData runs again with the switches'
                // current values.
                btnSubmit.callOnClick();
            }
        });

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
