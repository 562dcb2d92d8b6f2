/*
 * Shows the signed-in user's virtual family connections and incoming connection requests, and
 * gates the screen on a membership check. onCreate sends one membership request whose answer
 * reveals either the list panel or an empty panel with a button to pricing. onResume and
 * swipe-to-refresh both call get(), which rebuilds lContainer from the server: one row per
 * connection, then one row per pending request. Accepting a request posts it and calls get() again
 * on success. All three requests go through the shared singleton queue with the same retry policy,
 * and each expects a JSON array whose first object carries a "status" field.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class VirtualFamilyListActivity extends AppCompatActivity {

    /**
     * Each endpoint is built from Utils.URL. All three are sent as form-encoded POSTs by get(),
     * accept() and CheckMemberShip() respectively.
     */
    String url = Utils.URL + "virtual_family_list.php";
    String urlAccept = Utils.URL + "virtual_family_accept.php";
    String urlMemberShip = Utils.URL + "membership_check.php";
    SwipeRefreshLayout swipeRefreshLayout;
    SessionManager sessionManager;
    LinearLayout lContainer;
    String ownVfId;


    TextView tvAdd, tvPost;

    /**
     * Shown only when the membership check answers "not_member"; its button then opens the pricing
     * screen.
     */
    private RelativeLayout rlEmpty;
    /**
     * Holds the list. It starts INVISIBLE and becomes visible only on a "paid_member" answer,
     * although get() fills the list inside it either way.
     */
    private ScrollView rlVFamily;
    private Button btnSubmit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_family_list);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView title = toolbar.findViewById(R.id.tvTitle);
        title.setText("Virtual Family");

        tvPost = findViewById(R.id.tvPost);
        // The post action stays hidden until the membership check reports "paid_member", so a
        // non-member never sees it even briefly.
        tvPost.setVisibility(View.INVISIBLE);


        scrollViewContainer = findViewById(R.id.scrollViewContainer);
        lContainer = findViewById(R.id.lContainer);
        tvAdd = findViewById(R.id.tvAdd);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        sessionManager = new SessionManager(this);

        // Must run after swipeRefreshLayout, tvAdd and tvPost are bound above, because listener()
        // attaches handlers to all three.
        listener();

        rlEmpty = findViewById(R.id.rlEmpty);
        rlVFamily =findViewById(R.id.svContainer);
        btnSubmit =findViewById(R.id.btnSubmit);
        // Both panels start hidden and only the membership response picks one. If that response
        // has any other status, fails to parse, or the request errors, neither panel is ever
        // shown.
        rlEmpty.setVisibility(View.GONE);
        rlVFamily.setVisibility(View.INVISIBLE);





        // Runs once per activity creation, while the list itself reloads on every onResume.
        // Returning from another screen refreshes the rows but does not repeat the membership
        // check.
        CheckMemberShip();

    }

    ScrollView scrollViewContainer;

    /**
     * Loads the list each time the activity comes to the foreground, including the first start.
     * Changes made in the search, settings or message screens therefore show up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        get();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_virtual, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes this screen, and the menu item opens the blocked-family list. True
        // is returned for every item, including ids neither case handles.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.item_virtual:
                Intent intent = new Intent(this, VirtualFamilyBlockedActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }

    /**
     * Wires the three user actions. Pull-to-refresh reruns get(), while the add and post actions
     * only start other activities and pass no extras.
     */
    private void listener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get();
            }
        });
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VirtualFamilyListActivity.this, VirtualFamilySearchActivity.class);
                startActivity(intent);
            }
        });
        tvPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VirtualFamilyListActivity.this, PostActivity.class);
                startActivity(intent);
            }
        });
    }

    private void get() {
        // The spinner is turned off in both the success and the error listener, so it never stays
        // on after a response or a failed request.
        swipeRefreshLayout.setRefreshing(true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        swipeRefreshLayout.setRefreshing(false);
                        // The container is cleared before parsing so a reload does not duplicate
                        // rows. If parsing fails partway, the rows added before the failure stay
                        // on screen next to the error snackbar.
                        lContainer.removeAllViews();
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            // A non-"success" status leaves the container empty and shows no
                            // message.
                            if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                // The caller's own virtual family id. It is captured by the
                                // settings and chat listeners of every connection row.
                                String own_vf_id = jsonObject.getString("own_vf_id");

                                JSONArray jsonArrayList = jsonObject.getJSONArray("virtual_list");
                                for (int i = 0; i < jsonArrayList.length(); i++) {

                                    JSONObject jsonObjectList = jsonArrayList.getJSONObject(i);

                                    // Each field's characters are turned back into ISO-8859-1
                                    // bytes and decoded as UTF-8. This repairs text whose UTF-8
                                    // bytes were read as Latin-1: "é" arrives as "Ã©", whose two
                                    // Latin-1 bytes C3 A9 decode back to "é".
                                    final String vf_id = new String(jsonObjectList.getString("vf_id").getBytes("ISO-8859-1"), "utf-8");
                                    final String vf_name = new String(jsonObjectList.getString("vf_name").getBytes("ISO-8859-1"), "utf-8");
                                    final String first_name = new String(jsonObjectList.getString("first_name").getBytes("ISO-8859-1"), "utf-8");
                                    final String last_name = new String(jsonObjectList.getString("last_name").getBytes("ISO-8859-1"), "utf-8");
                                    String age = new String(jsonObjectList.getString("age").getBytes("ISO-8859-1"), "utf-8");
                                    String mobile = new String(jsonObjectList.getString("mobile").getBytes("ISO-8859-1"), "utf-8");
                                    String email = new String(jsonObjectList.getString("email").getBytes("ISO-8859-1"), "utf-8");
                                    String photo = new String(jsonObjectList.getString("photo").getBytes("ISO-8859-1"), "utf-8");
                                    // This value picks which of the three branches below styles
                                    // the row.
                                    String inv_status = Utils.utfString(jsonObjectList.getString("inv_status"));

                                    final String conn_id = Utils.utfString(jsonObjectList.getString("conn_id"));
                                    final String privilege_post = Utils.utfString(jsonObjectList.getString("privilege_post"));
                                    final String privilege_message = Utils.utfString(jsonObjectList.getString("privilege_message"));
                                    final String privilege_track = Utils.utfString(jsonObjectList.getString("privilege_track"));


                                    View view = View.inflate(VirtualFamilyListActivity.this, R.layout.layout_virtual_list, null);
                                    ImageView imgPhoto = view.findViewById(R.id.imgPhoto);
                                    TextView tvUserName = view.findViewById(R.id.tvUserName);
                                    TextView tvName = view.findViewById(R.id.tvName);
                                    TextView tvAge = view.findViewById(R.id.tvAge);
                                    TextView tvMobile = view.findViewById(R.id.tvMobile);
                                    TextView tvEmail = view.findViewById(R.id.tvEmail);
                                    TextView tvStatus = view.findViewById(R.id.tvStatus);
                                    TextView tvChat = view.findViewById(R.id.tvChat);
                                    ImageView imgSetting = view.findViewById(R.id.imgSetting);
                                    RelativeLayout rAction = view.findViewById(R.id.rAction);

                                    Glide.with(VirtualFamilyListActivity.this).load(photo).into(imgPhoto);
                                    tvUserName.setText(vf_name);
                                    tvName.setText(first_name + " " + last_name);
                                    // Age is compared exactly with "0", which hides the field: "0"
                                    // hides it, "34" shows "34". Every other value, including an
                                    // empty string, is displayed as is.
                                    if (age.equals("0")) {
                                        tvAge.setVisibility(View.GONE);
                                    } else {
                                        tvAge.setText(age);
                                    }

                                    tvMobile.setText("Mobile: " + mobile);
                                    tvEmail.setText("Email: " + email);

                                    // Chat is hidden only when the message privilege is "0". Any
                                    // other value leaves the chat action visible, though it gets a
                                    // listener only in the "already_vf" branch.
                                    if (privilege_message.equalsIgnoreCase("0")) {
                                        tvChat.setVisibility(View.GONE);
                                    }

                                    // Only "already_vf" rows get settings and chat handlers.
                                    // "pending" and "rejected" rows get a coloured status label
                                    // with the action area and settings icon hidden. Any other
                                    // status keeps the layout's defaults with no listeners
                                    // attached.
                                    if (inv_status.equalsIgnoreCase("already_vf")) {
                                        imgSetting.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(VirtualFamilyListActivity.this, VirtualFamilySettingsActivity.class);
                                                // The settings screen receives the connection id and
                                                // the three privilege flags as the raw strings from
                                                // this response, plus the caller's own id.
                                                intent.putExtra("own_vf_id", own_vf_id);
                                                intent.putExtra("conn_id", conn_id);
                                                intent.putExtra("privilege_post", privilege_post);
                                                intent.putExtra("privilege_message", privilege_message);
                                                intent.putExtra("privilege_track", privilege_track);
                                                startActivity(intent);
                                            }
                                        });
                                        // The chat is addressed from the caller's virtual family
                                        // id to this row's id. The user-level sender and recipient
                                        // are left empty and the type is "vf_to_vf".
                                        final String vf_sender = own_vf_id;
                                        final String vf_send_to = vf_id;
                                        final String user_name = vf_name;
                                        tvChat.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(VirtualFamilyListActivity.this, MessageActivity.class);
                                                intent.putExtra("is_from_dashboard", "No");
                                                intent.putExtra("user_sender", "");
                                                intent.putExtra("user_send_to", "");
                                                intent.putExtra("vf_sender", vf_sender);
                                                intent.putExtra("vf_send_to", vf_send_to);
                                                intent.putExtra("vf_id", "");
                                                intent.putExtra("message_type", "vf_to_vf");
                                                intent.putExtra("user_name", user_name);
                                                startActivity(intent);
                                            }
                                        });

                                    } else if (inv_status.equalsIgnoreCase("pending")) {
                                        tvStatus.setText("Pending");
                                        tvStatus.setTextColor(getResources().getColor(R.color.yellow));
                                        tvStatus.setBackgroundResource(R.color.white);
                                        rAction.setVisibility(View.GONE);
                                        imgSetting.setVisibility(View.GONE);
                                    } else if (inv_status.equalsIgnoreCase("rejected")) {
                                        tvStatus.setText("Rejected");
                                        tvStatus.setTextColor(getResources().getColor(R.color.red));
                                        tvStatus.setBackgroundResource(R.color.white);
                                        rAction.setVisibility(View.GONE);
                                        imgSetting.setVisibility(View.GONE);

                                    }
                                    // Rows are appended in the order the server lists them.
                                    lContainer.addView(view);
                                }


                                // Request rows are appended after all connection rows, in the same
                                // container. If "request_list" is absent, this throws after the
                                // connection rows were already added, so those rows remain and the
                                // error snackbar appears.
                                JSONArray jsonArrayList1 = jsonObject.getJSONArray("request_list");
                                for (int i = 0; i < jsonArrayList1.length(); i++) {

                                    JSONObject jsonObjectList1 = jsonArrayList1.getJSONObject(i);

                                    final String req_conn_id = Utils.utfString(jsonObjectList1.getString("req_conn_id"));
                                    String vf_name = Utils.utfString(jsonObjectList1.getString("vf_name"));
                                    String first_name = Utils.utfString(jsonObjectList1.getString("first_name"));
                                    String last_name = Utils.utfString(jsonObjectList1.getString("last_name"));
                                    String age = Utils.utfString(jsonObjectList1.getString("age"));
                                    String mobile = Utils.utfString(jsonObjectList1.getString("mobile"));
                                    String email = Utils.utfString(jsonObjectList1.getString("email"));
                                    // Only the photo URL here uses the Latin-1 to UTF-8
                                    // re-decoding; the other request fields go through
                                    // Utils.utfString.
                                    final String photo = new String(jsonObjectList1.getString("photo").getBytes("ISO-8859-1"), "utf-8");
                                    final String full_name = first_name + " " + last_name;

                                    View view = View.inflate(VirtualFamilyListActivity.this, R.layout.layout_virtual_accept, null);

                                    TextView tvUserName = view.findViewById(R.id.tvUserName);
                                    TextView tvName = view.findViewById(R.id.tvName);
                                    TextView tvAge = view.findViewById(R.id.tvAge);
                                    TextView tvMobile = view.findViewById(R.id.tvMobile);
                                    TextView tvEmail = view.findViewById(R.id.tvEmail);

                                    TextView tvAccept = view.findViewById(R.id.tvAccept);
                                    ImageView imgPhoto = view.findViewById(R.id.imgPhoto);

                                    tvUserName.setText(vf_name);
                                    tvName.setText(full_name);
                                    if (age.equals("0")) {
                                        tvAge.setVisibility(View.GONE);
                                    } else {
                                        tvAge.setText(age);
                                    }

                                    // Unlike connection rows, request rows show mobile and email
                                    // without the "Mobile: " and "Email: " prefixes.
                                    tvMobile.setText(mobile);
                                    tvEmail.setText(email);
                                    Glide.with(VirtualFamilyListActivity.this).load(photo).into(imgPhoto);
                                    // Each row's listener captures its own req_conn_id, so tapping
                                    // accept sends only that request.
                                    tvAccept.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            accept(req_conn_id);
                                        }
                                    });
                                    lContainer.addView(view);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showSnackBar(VirtualFamilyListActivity.this, "Sorry, something went wrong");
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                // The return value of Utils.isConnected is ignored, and no snackbar is shown on
                // this path.
                Utils.isConnected(VirtualFamilyListActivity.this);
                error.printStackTrace();
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The list is requested for the signed-in user's id, sent under the key "head_id".
                params.put("head_id", sessionManager.getId());
                return params;
            }
        };
        // The three arguments are the initial timeout, one retry, and a backoff multiplier of 1.0.
        // That allows at most two attempts, and Volley doubles the timeout for the second attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Sends the accept for one connection request on behalf of the signed-in user. Only a
     * "success" status triggers a reload. Any other status, a parse failure, or a network error
     * dismisses the dialog and shows a message.
     */
    private void accept(final String conn_id) {
        // The dialog is created non-cancelable, which blocks further taps until a response or
        // error arrives. Both listeners dismiss it before doing anything else.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlAccept,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        progressDialog.dismiss();
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                get();
                            } else {
                                Utils.showSnackBar(VirtualFamilyListActivity.this, "Sorry, something went wrong");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showSnackBar(VirtualFamilyListActivity.this, "Sorry, something went wrong");
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                Utils.isConnected(VirtualFamilyListActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The request's req_conn_id is sent under the key "conn_id", together with the
                // signed-in user's id.
                params.put("conn_id", conn_id);
                params.put("user_id", sessionManager.getId());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Decides which panel the screen shows. It runs only from onCreate, and its non-cancelable
     * progress dialog is dismissed by both the success and the error listener.
     */
    private void CheckMemberShip() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlMemberShip,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        progressDialog.dismiss();
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String status = jsonObject.getString("status");
                            // Statuses are compared case-insensitively. Only "paid_member" reveals
                            // the list and the post action; "not_member" reveals the empty panel
                            // instead.
                            if (status.equalsIgnoreCase("paid_member")) {
                                rlVFamily.setVisibility(View.VISIBLE);
                                tvPost.setVisibility(View.VISIBLE);
                            } else if (status.equalsIgnoreCase("not_member")) {
                                rlEmpty.setVisibility(View.VISIBLE);
                                tvPost.setVisibility(View.INVISIBLE);

                                // The pricing button gets its listener only in the "not_member"
                                // case, the only case in which its panel is visible.
                                btnSubmit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startActivity(new Intent(VirtualFamilyListActivity.this, PricingActivity.class));
                                    }
                                });
                            }



                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.showSnackBar(VirtualFamilyListActivity.this, "Sorry, something went wrong");
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the dialog is closed with no message. Both panels stay
                // hidden, so the screen shows neither the list nor the empty panel.
                progressDialog.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", sessionManager.getId());
                // The plan id is always the fixed string "1", so every check asks about the same
                // plan for the signed-in user.
                params.put("mem_plan_id", "1");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

}
