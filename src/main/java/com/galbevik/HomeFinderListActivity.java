/*
 * Loads the user's homes into a plain LinearLayout, rebuilt from scratch on each load, and
 * pull-to-refresh calls the same loader. get and confirmDelete both go through post. post adds the
 * session's user id to the params it receives, logs the reply and passes it to the caller's
 * listener. A confirmed delete posts the row's hid and, on success, calls get again so the list
 * matches the server. A network error only stops the refresh spinner and runs the connectivity
 * check.
 */
package com.galbevik;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's homes (home_list.php), each with a Delete button that, once confirmed, deletes it
 * (home_delete.php) and reloads the list.
 */
public class HomeFinderListActivity extends AppCompatActivity {

    LinearLayout lContainer;
    SessionManager sessionManager;
    SwipeRefreshLayout swipeRefreshLayout;

    String urlData = Utils.URL + "home_list.php";
    String urlDelete = Utils.URL + "home_delete.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_finder_list);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Home List");

        lContainer = findViewById(R.id.lContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Sets the colour of the pull-to-refresh spinner.
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        sessionManager = new SessionManager(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get();
            }
        });
        get();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void get() {
        // The spinner is shown for loads started in code as well, and each reply path turns it
        // off.
        swipeRefreshLayout.setRefreshing(true);
        // A new map is passed on each call because post writes user_id into it.
        post(urlData, new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                swipeRefreshLayout.setRefreshing(false);
                try {
                    JSONArray mainArray = new JSONArray(response);
                    // Element 0 is a status header and the homes start at index 1, e.g.
                    // [{"status":"success"},{…},{…}] gives two rows.
                    if (mainArray.getJSONObject(0).getString("status").equalsIgnoreCase("success")) {
                        // The rows are cleared only on success, so a failing status keeps the
                        // previous rows on screen.
                        lContainer.removeAllViews();
                        for (int i = 1; i < mainArray.length(); i++) {
                            JSONObject jsonObject = mainArray.getJSONObject(i);
                            // Final so that this row's delete listener captures its own hid.
                            final String hid = Utils.utfString(jsonObject.getString("hid"));

                            View view = View.inflate(HomeFinderListActivity.this, R.layout.layout_home_list, null);
                            TextView tvName = view.findViewById(R.id.tvName);
                            TextView tvAddress = view.findViewById(R.id.tvAddress);
                            tvName.setText(Utils.utfString(jsonObject.getString("home_title")));
                            tvAddress.setText(Utils.utfString(jsonObject.getString("home_address")));
                            view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the confirmation for this row's home only.
                                    confirmDelete(hid);
                                }
                            });
                            lContainer.addView(view);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(HomeFinderListActivity.this, "Sorry, something went wrong");
                }
            }
        });
    }

    private void confirmDelete(final String hid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure, you want to remove this Home ? ");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // post adds user_id to this map, so the server gets both hid and user_id.
                Map<String, String> params = new HashMap<>();
                params.put("hid", hid);
                post(urlDelete, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply that does not parse is only logged, with no message to the
                            // user.
                            if (new JSONArray(response).getJSONObject(0).getString("status").equalsIgnoreCase("success")) {
                                Utils.showSnackBar(HomeFinderListActivity.this, "Home Deleted");
                                get();
                            } else {
                                Utils.showSnackBar(HomeFinderListActivity.this, "Sorry something went wrong");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /** Posts the user's id and the params; a failed request ends the refreshing. */
    private void post(String url, final Map<String, String> params, Response.Listener<String> listener) {
        // Changes the caller's map in place; both callers pass a new map, so nothing leaks between
        // requests.
        params.put("user_id", sessionManager.getId());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                // The shared wrapper logs the reply before handing it to the caller's listener.
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Also runs for delete errors, where the spinner is usually already off and the
                // call does no harm.
                swipeRefreshLayout.setRefreshing(false);
                error.printStackTrace();
                Utils.isConnected(HomeFinderListActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the same map built before queueing, with user_id already in it.
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Both the load and the delete use the app-wide queue; their replies arrive asynchronously
        // in the listeners.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
}
