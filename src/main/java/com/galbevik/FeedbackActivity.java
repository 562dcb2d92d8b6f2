/*
 * Collects feedback text and posts it to feedback.php on the shared Volley queue. The click
 * listener stores the trimmed text in the feedback field before submitForm runs, and getParams
 * reads that field only when Volley builds the request body. A progress dialog that cannot be
 * dismissed covers the screen until one of the two listeners dismisses it. A "success" status
 * closes the screen after a short pause; any other status, or a reply that fails to parse, shows a
 * snackbar and leaves the text in place.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Sends the user's feedback text to feedback.php; signed out, it goes without a user id. An empty
 * text is refused here.
 */
public class FeedbackActivity extends AppCompatActivity {
    EditText etFeedback;
    Button btnSubmit;
    String url = Utils.URL + "feedback.php";
    SessionManager sessionManager;
    /**
     * Written by the click handler and read later in getParams, so it must be set before
     * submitForm queues the request.
     */
    private String feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar topHeader = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = (TextView) topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Feedback");

        etFeedback = (EditText) findViewById(R.id.etFeedback);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        sessionManager = new SessionManager(this);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes text that is only whitespace count as empty, e.g. "   " becomes
                // "" and is refused.
                feedback = etFeedback.getText().toString().trim();
                if (feedback.isEmpty()) {
                    Utils.showSnackBar(FeedbackActivity.this, "Please enter your feedback");
                } else {
                    submitForm();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returning true for every item consumes all menu events, not only Up.
        return true;
    }

    private void submitForm() {

        // The final false makes the dialog non-cancelable, so the user cannot tap Submit again
        // while the request is in flight.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "processing...", false, false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    // The reply must be a JSON array whose first object has a "status" key;
                    // anything else throws and falls into the catch below.
                    String status = new JSONArray(response).getJSONObject(0).getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        Utils.showSnackBar(FeedbackActivity.this, "Thank you for your feedback");

                        // The delay lets the snackbar be seen before the screen closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1500);
                    } else {
                        Utils.showSnackBar(FeedbackActivity.this, "Sorry, something went wrong");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(FeedbackActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Called only for its side effect; its return value is discarded.
                Utils.isConnected(FeedbackActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // getId is read only while a session is logged in.
                params.put("user_id", sessionManager.isLoggedIn() ? sessionManager.getId() : "");
                params.put("feedback", feedback);
                return params;
            }
        };

        // Allows one retry. Volley adds timeout × multiplier on each retry, so with 1.0 the retry
        // waits twice as long, e.g. 10 s then 20 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        // Only queued here; the listeners above run later, on the main thread, when the reply or
        // the error arrives.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
}
