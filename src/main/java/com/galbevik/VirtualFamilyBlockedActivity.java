/*
 * Shows the logged-in user's blocked family connections as a list fetched from the server, and
 * lets each one be unblocked. onCreate sets up the views and the pull-to-refresh listener, while
 * onResume and every refresh call get(), which clears the list, posts the session id and inflates
 * one row per returned record. Tapping a row's action area passes that row's connection id to
 * unblock(), and a successful unblock calls get() again so the list is rebuilt from the server.
 * Both requests go through the shared queue from MySingleton with the same retry policy.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.bumptech.glide.Glide;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualFamilyBlockedActivity extends AppCompatActivity {
    SwipeRefreshLayout swipeRefreshLayout;
    TextView tvNothing;
    ScrollView scrollViewContainer;
    LinearLayout lContainer;
    SessionManager sessionManager;
    /**
     * Endpoint that returns the blocked list; the one below takes a single connection id to
     * unblock.
     */
    String url = Utils.URL+"virtual_family_blocked_list.php";
    String urlUnblock = Utils.URL+"virtual_family_unblock.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_family_blocked);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        // The up arrow shown here reports android.R.id.home, which onOptionsItemSelected turns
        // into finish().
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Blocked List");

        tvNothing = findViewById(R.id.tvNothing);
        scrollViewContainer = findViewById(R.id.scrollViewContainer);
        lContainer = findViewById(R.id.lContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        sessionManager = new SessionManager(VirtualFamilyBlockedActivity.this);
        // Only the refresh listener is set here; the first load comes from onResume, which runs
        // after onCreate and again each time the screen returns to the front.
        listener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        get();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // True is returned for every item, including ones not matched by the switch.
        return true;
    }
    private void listener(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get();
            }
        });
    }
    private void get(){
        // Rows are removed before the request so a reload never stacks a second copy of the list,
        // and the empty message is hidden so it only reappears when the new response says
        // empty_list.
        swipeRefreshLayout.setRefreshing(true);
        lContainer.removeAllViews();
        tvNothing.setVisibility(View.GONE);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                swipeRefreshLayout.setRefreshing(false);
                try {
                    String vfName, firstName, lastName, mobile, email, age, photo;
                    JSONArray array = new JSONArray(response);
                    // Element 0 holds only the status; records start at index 1, which is why the
                    // loop below begins at 1.
                    JSONObject object = array.getJSONObject(0);
                    String status = object.getString("status");
                    // Any status other than success or empty_list leaves the list empty with no
                    // message.
                    if(status.equalsIgnoreCase("success")){
                        for(int i=1; i<array.length();i++){
                            JSONObject obj = array.getJSONObject(i);
                            // Declared final so the click listener below can capture this row's
                            // own id.
                            final String connId = Utils.utfString(obj.getString("conn_id"));
                            // Encodes the text as Latin-1 and decodes those bytes as UTF-8, so
                            // text whose UTF-8 bytes were read one byte per character is restored,
                            // e.g. the two characters "Ã©" (bytes C3 A9) become "é".
                            vfName = new String(obj.getString("vf_name").getBytes("ISO-8859-1"), "utf-8");
                            firstName = new String(obj.getString("first_name").getBytes("ISO-8859-1"), "utf-8");
                            lastName = new String(obj.getString("last_name").getBytes("ISO-8859-1"), "utf-8");
                            age = new String(obj.getString("age").getBytes("ISO-8859-1"), "utf-8");
                            mobile = new String(obj.getString("mobile").getBytes("ISO-8859-1"), "utf-8");
                            email = new String(obj.getString("email").getBytes("ISO-8859-1"), "utf-8");
                            photo = new String(obj.getString("photo").getBytes("ISO-8859-1"), "utf-8");

                            // Inflated without a parent; the row is attached to lContainer only
                            // after all its fields and its listener are set.
                            View v = View.inflate(VirtualFamilyBlockedActivity.this, R.layout.layout_virtual_blocked, null);
                            ImageView imgPhoto = v.findViewById(R.id.imgPhoto);
                            TextView tvUserName = v.findViewById(R.id.tvUserName);
                            TextView tvName = v.findViewById(R.id.tvName);
                            TextView tvAge = v.findViewById(R.id.tvAge);
                            TextView tvMobile = v.findViewById(R.id.tvMobile);
                            TextView tvEmail = v.findViewById(R.id.tvEmail);
                            RelativeLayout rAction = v.findViewById(R.id.rAction);

                            Glide.with(VirtualFamilyBlockedActivity.this).load(photo).into(imgPhoto);
                            tvUserName.setText(vfName);
                            tvName.setText(firstName+" "+lastName);
                            tvAge.setText("Age: "+age);
                            tvMobile.setText("Mobile: "+mobile);
                            tvEmail.setText("Email: "+email);

                            rAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    unblock(connId);
                                }
                            });

                            lContainer.addView(v);
                        }
                    }else if(status.equalsIgnoreCase("empty_list")){
                        tvNothing.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Utils.showSnackBarInfinite(VirtualFamilyBlockedActivity.this, "Sorry, something went wrong");
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is stopped on failure too, so a failed load never leaves it running.
                swipeRefreshLayout.setRefreshing(false);
                error.printStackTrace();
                Utils.isConnected(VirtualFamilyBlockedActivity.this);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> param = new HashMap<String, String>();
                // The blocked list is requested for the id stored in the session.
                param.put("head_id",sessionManager.getId());
                return param;
            }
        };
        // Volley allows at most one retry here; with a backoff multiplier of 1 the retry's timeout
        // is the first timeout plus itself, e.g. T becomes 2T.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1f));
        MySingleton.getInstance(VirtualFamilyBlockedActivity.this).addToRequestQueue(request);
    }

    private void unblock(final String connId){
        // The dialog cannot be cancelled, which blocks further taps until the response or error
        // listener dismisses it; both paths call dismiss first.
        final ProgressDialog pd = ProgressDialog.show(VirtualFamilyBlockedActivity.this, null, "processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, urlUnblock, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                pd.dismiss();
                try {
                    JSONArray array = new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    String status = object.getString("status");
                    // On success the whole list is fetched again rather than removing the single
                    // row. Any other status leaves the screen unchanged and shows a message.
                    if(status.equalsIgnoreCase("success")){
                        get();
                    }else{
                        Utils.showSnackBar(VirtualFamilyBlockedActivity.this, "Sorry, something went wrong");
                    }
                }catch (Exception e){
                    // A response that is not a JSON array with a status in its first element lands
                    // here, and the list is left as it was.
                    e.printStackTrace();
                    Utils.showSnackBar(VirtualFamilyBlockedActivity.this, "Sorry, something went wrong");
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                error.printStackTrace();
                Utils.isConnected(VirtualFamilyBlockedActivity.this);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> param = new HashMap<String, String>();
                // Only the connection id is sent; the user's id is not part of the unblock
                // request.
                param.put("conn_id",connId);
                return param;
            }
        };
        // Same retry policy as the list request: one retry with a doubled timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1f));
        MySingleton.getInstance(VirtualFamilyBlockedActivity.this).addToRequestQueue(request);
    }
}
