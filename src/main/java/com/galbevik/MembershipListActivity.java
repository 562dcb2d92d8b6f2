/*
 * Shows the signed-in user's membership orders, each with its plans and end dates, fetched from
 * the server and rebuilt on pull-to-refresh. On creation, two independent POST requests go through
 * the shared Volley queue. One lists memberships for the session's user ID, and the other checks
 * BASIC pricing to decide whether the button leading to the pricing screen is shown. Both replies
 * are JSON arrays whose first element carries a status field.
 */
package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembershipListActivity extends AppCompatActivity {

    String urlData = Utils.URL + "membership_list.php";
    String urlPrice = Utils.URL + "feature_pricing.php";
    private TextView tvMembers;
    LinearLayout lContainer;
    Button btnSubmit;

    SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_list);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Plan");

        lContainer = findViewById(R.id.lContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        btnSubmit = findViewById(R.id.btnSubmit);

        // The button stays hidden until getPricing reports success. A failed or unparsable pricing
        // reply leaves it hidden.
        btnSubmit.setVisibility(View.GONE);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        sessionManager = new SessionManager(this);

        // Listeners are attached before the first load. get() turns on the refresh spinner itself.
        listener();
        get();
        getPricing();
    }

    private void listener() {

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(MembershipListActivity.this, PricingActivity.class));
            }
        });

        // A pull fetches only the membership list again. Pricing is checked once per creation.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    private void get() {

        // The spinner is turned off in both the success and error listeners, before any parsing,
        // so it stops whenever Volley calls back.
        swipeRefreshLayout.setRefreshing(true);
        StringRequest request = new StringRequest(Request.Method.POST, urlData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("response", response);
                swipeRefreshLayout.setRefreshing(false);

                try {
                    // Expected shape: element 0 is the status object, and each later element is
                    // one order with mem_main_id, order_id and a mem_details array. For example, a
                    // success status followed by one order holding two plans produces one order
                    // block with two plan rows.
                    JSONArray jsonArray = new JSONArray(response);
                    String status = jsonArray.getJSONObject(0).getString("status");

                    if (status.equalsIgnoreCase("success")) {
                        // Old views are cleared on success, so a refresh replaces the list, and
                        // on "empty_list". On an error or a parse failure the previous list stays.
                        lContainer.removeAllViews();

                        // Starts at 1 because element 0 holds only the status.
                        for (int i = 1; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                            String mem_main_id = Utils.utfString(jsonObject1.getString("mem_main_id"));
                            String order_id = Utils.utfString(jsonObject1.getString("order_id"));
                            JSONArray jsonArray1 = jsonObject1.getJSONArray("mem_details");


                            // Builds one block per order. Its lChild container receives one row
                            // per plan, and the block goes on screen only after all its rows are
                            // built. If a field is missing, getString throws, the catch ends the
                            // loop, and any orders already added stay on screen.
                            View mainView = View.inflate(MembershipListActivity.this, R.layout.layout_membership_list_main, null);
                            LinearLayout lChild = mainView.findViewById(R.id.lChild);

                            TextView tvOrderId = mainView.findViewById(R.id.tvOrderId);
                            tvOrderId.setText("Order ID : " + order_id);

                            for (int j = 0; j < jsonArray1.length(); j++) {
                                JSONObject jsonObject2 = jsonArray1.getJSONObject(j);

                                String mem_plan_name = Utils.utfString(jsonObject2.getString("mem_plan_name"));
                                String start_date = Utils.utfString(jsonObject2.getString("start_date"));
                                String end_date = Utils.utfString(jsonObject2.getString("end_date"));

                                // Each plan row shows the plan name and its end date.
                                View childView = View.inflate(MembershipListActivity.this, R.layout.layout_membership_list, null);
                                TextView tvName = childView.findViewById(R.id.tvName);
                                TextView tvEndDate = childView.findViewById(R.id.tvEndDate);

                                tvName.setText(mem_plan_name);
                                tvEndDate.setText("End at: " + end_date);
                                lChild.addView(childView);
                            }

                            lContainer.addView(mainView);
                        }
                    } else if (status.equalsIgnoreCase("empty_list")) {
                        lContainer.removeAllViews();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                Utils.isConnected(MembershipListActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent as a POST form field, so the list is requested for the session's user ID.
                params.put("user_id", sessionManager.getId());

                return params;
            }
        };

        // Volley's DefaultRetryPolicy here allows one retry. A backoff multiplier of 1 doubles the
        // timeout for that retry, so with a base of T ms the retry waits up to 2T.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(this).addToRequestQueue(request);

    }

    private void getPricing() {

        StringRequest request = new StringRequest(Request.Method.POST, urlPrice, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("response", response);

                try {
                    JSONArray jsonArray = new JSONArray(response);

                    String status = jsonArray.getJSONObject(0).getString("status");

                    // Any other status leaves the button as it was.
                    if (status.equalsIgnoreCase("success")) {
                        btnSubmit.setVisibility(View.VISIBLE);
                    } else if (status.equalsIgnoreCase("empty")) {
                        btnSubmit.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Pricing is checked for the BASIC type only.
                params.put("type", "BASIC");

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(this).addToRequestQueue(request);

    }

}
