/*
 * Shows the signed-in user's transaction history as a list of inflated rows that can be reloaded
 * by pull-to-refresh. onCreate sets up the toolbar and refresh colour, registers the refresh
 * listener, then calls get() for the first load. get() shows the refresh spinner, posts the user
 * id, and on a "success" reply replaces all rows with one per array element after the status
 * header. The spinner stops on both reply and error, and a malformed reply shows a snack bar.
 */
package com.galbevik;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class PaymentHistoryActivity extends AppCompatActivity {


    LinearLayout lContainer;
    SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Only get() posts to this endpoint, on the first load and on every pull.
     */
    String urlData = Utils.URL + "transaction_history.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);


        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Transaction History");


        lContainer = findViewById(R.id.lContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        sessionManager = new SessionManager(this);

        // The listener is registered before the first load, so a pull during that load starts
        // another request.
        listener();
        get();
    }

    private void listener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void get() {

        // Set by hand so the first load also shows the spinner; setRefreshing does not call
        // onRefresh, so this causes no loop.
        swipeRefreshLayout.setRefreshing(true);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                swipeRefreshLayout.setRefreshing(false);

                try {
                    JSONArray mainArray = new JSONArray(response);
                    JSONObject mainObject = mainArray.getJSONObject(0);
                    String status = mainObject.getString("status");

                    if (status.equalsIgnoreCase("success")) {
                        // Rows are cleared only on "success", so after an error or any other
                        // status the previous list stays on screen.
                        lContainer.removeAllViews();

                        // Index 0 is the status header. For example, length 3 gives two rows, and
                        // length 1 leaves the list empty.
                        for (int i = 1; i < mainArray.length(); i++) {

                            JSONObject jsonObject = mainArray.getJSONObject(i);
                            String order_no = Utils.utfString(jsonObject.getString("order_no"));
                            String amount = Utils.utfString(jsonObject.getString("amount"));
                            String details = Utils.utfString(jsonObject.getString("details"));
                            String created = Utils.utfString(jsonObject.getString("created"));


                            View view = View.inflate(PaymentHistoryActivity.this, R.layout.layout_transaction_history, null);

                            TextView tvOrderNo = view.findViewById(R.id.tvOrderNo);
                            TextView tvDetails = view.findViewById(R.id.tvDetails);
                            TextView tvDate = view.findViewById(R.id.tvDate);
                            TextView tvAmount = view.findViewById(R.id.tvAmount);

                            tvOrderNo.setText(order_no);
                            // For example amount "150" shows as "SAR 150".
                            tvAmount.setText("SAR " + amount);
                            tvDetails.setText(details);
                            // The server's "created" value goes through Utils.getTimeZoneTime
                            // before it is shown.
                            tvDate.setText(Utils.getTimeZoneTime(created));

                            lContainer.addView(view);
                        }

                    } else if (status.equalsIgnoreCase("empty_list")) {

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors show a snack bar but keep the current rows.
                    Utils.showSnackBar(PaymentHistoryActivity.this, "Sorry, something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stopping the spinner lets the user pull again to retry.
                swipeRefreshLayout.setRefreshing(false);
                error.printStackTrace();

                Utils.isConnected(PaymentHistoryActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                // Volley reads this at send time, so every refresh uses the session's current id.
                parameters.put("user_id", sessionManager.getId());


                return parameters;
            }

        };

        int socketTime = Utils.VOLLEY_RETRY_TIME;
        // Uses the shared timeout with Volley's default retry count and backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTime, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Queued on the app-wide queue from MySingleton, like the other screens' requests.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);


    }
}
