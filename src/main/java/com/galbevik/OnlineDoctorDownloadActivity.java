/*
 * Asks the server whether the signed-in user has an active online-doctor plan, then either shows
 * the remaining days with a download button or moves on to OnlineDoctorActivity. onCreate wires
 * the views and the button listener, hides the container, then calls check(), which posts the user
 * id and reads the first element of the JSON array reply. On "success" the container becomes
 * visible with the day count. On "empty" it starts OnlineDoctorActivity and closes this screen.
 * The button opens a store listing by package id, falling back to a web URL when no app handles
 * the market scheme.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineDoctorDownloadActivity extends AppCompatActivity {


    SessionManager sessionManager;


    RelativeLayout rContainer;

    TextView tvRemainingDay;
    Button btnDownload;

    /**
     * Built once per instance from Utils.URL; only check() posts to it.
     */
    String urlCheck = Utils.URL + "online_doctor_check.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_doctor_download);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);

        tvTitle.setText("Online Doctor");

        rContainer = findViewById(R.id.rContainer);

        tvRemainingDay = findViewById(R.id.tvRemainingDay);
        btnDownload = findViewById(R.id.btnDownload);

        sessionManager = new SessionManager(this);

        listener();

        // Hidden until the server confirms "success", so a user without a plan never sees the
        // button before being redirected; it also stays hidden after an error or any other status.
        rContainer.setVisibility(View.GONE);

        // Runs after listener() so the button already works when the container is shown.
        check();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so other menu items are consumed without action.
        return true;
    }


    private void listener() {
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Uri uri = Uri.parse("market://details?id=com.mfine");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK
                    // with NEW_DOCUMENT opens it as a separate task, so leaving it returns to this
                    // app.
                    int flags = 0x0;
                    flags = flags | Intent.FLAG_ACTIVITY_NO_HISTORY;
                    flags = flags | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                    flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                    intent.addFlags(flags);
                    // Throws ActivityNotFoundException when nothing handles the market: URI, which
                    // the catch below handles by opening the web URL instead.
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Play Store app missing, fall back to the web store
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.mfine")));
                }
            }
        });
    }


    private void check() {
        // Non-cancelable, so input is blocked until one of the two listeners dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlCheck, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {

                    // The reply must be a JSON array whose element 0 carries "status"; a parse
                    // error falls to the catch, leaving the container hidden and the activity
                    // open.
                    JSONArray mainArray = new JSONArray(response);
                    JSONObject mainObject = mainArray.getJSONObject(0);
                    String status = mainObject.getString("status");

                    if (status.equalsIgnoreCase("success")) {
                        rContainer.setVisibility(View.VISIBLE);

                        // For example [{"status":"success","rem_day":"12"}] shows "12 Days Left".
                        String remDay = mainObject.getString("rem_day");

                        tvRemainingDay.setText(remDay + " Days Left");

                    } else if (status.equalsIgnoreCase("empty")) {
                        startActivity(new Intent(OnlineDoctorDownloadActivity.this, OnlineDoctorActivity.class));
                        // Finishing means Back from the next screen skips this empty one.
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is closed on a network failure, but the container stays hidden and no
                // retry is offered.
                progressDialog.dismiss();
                error.printStackTrace();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                // Volley calls getParams when it builds the POST body, so the id is read from the
                // session at send time.
                parameters.put("user_id", sessionManager.getId());

                return parameters;
            }

        };

        int socketTime = Utils.VOLLEY_RETRY_TIME;
        // Uses the app's shared timeout with Volley's default retry count and backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTime, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Requests go through the single shared queue held by MySingleton.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);


    }

}
