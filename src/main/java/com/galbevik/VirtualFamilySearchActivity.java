/*
 * Searches the server for virtual-family candidates by text and lets the user invite them. The
 * keyboard's search action calls search, which posts the session id and the query. The reply is a
 * JSON array whose first element carries a status and whose later elements each become an inflated
 * invite row in lContainer. Each row's invite button calls sendInvitation with that row's vf_id
 * and its own TextView, so the reply restyles only that row. Both requests show a blocking
 * progress dialog that their success and error listeners dismiss, and both go through the shared
 * MySingleton request queue.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class VirtualFamilySearchActivity extends AppCompatActivity {

    /**
     * Supplies the logged-in user's id, which is sent as head_id in searches and as user_id in
     * invitations.
     */
    SessionManager sessionManager;
    EditText etSearch;
    ImageView imgClear;
    /**
     * Hint panel that is hidden once a search succeeds; nothing in this class shows it again.
     */
    LinearLayout lInstruction;
    /**
     * Holds one inflated layout_virtual_invite row per search result and is emptied at the start
     * of each search.
     */
    LinearLayout lContainer;
    String url = Utils.URL + "virtual_family_search.php";
    String urlInvSend = Utils.URL + "virtual_family_invitation_send.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_family_search);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here reports android.R.id.home, which onOptionsItemSelected turns
        // into finish().
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Find Virtual Family");

        etSearch = findViewById(R.id.etSearch);
        imgClear = findViewById(R.id.imgClear);
        lInstruction = findViewById(R.id.lInstruction);
        lContainer = findViewById(R.id.lContainer);

        sessionManager = new SessionManager(this);

        listener();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item closes the screen; every other item is also reported as handled
        // (true) but does nothing.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void listener() {
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
                imgClear.setVisibility(View.GONE);
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is consumed (true) even when the text is blank, so no request
                // is made and the keyboard stays open; other actions return false and get default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchText = etSearch.getText().toString().trim();
                    // Blank or whitespace-only input is skipped, so the server never receives an
                    // empty search_text.
                    if (!searchText.isEmpty()) {
                        search(searchText);
                        Utils.hideKeyboard(VirtualFamilySearchActivity.this);
                    }

                    return true;
                }
                return false;
            }
        });
    }

    private void search(final String searchText) {
        // Cleared before the request is sent, so a failed or non-success search leaves the list
        // empty rather than showing the previous results.
        lContainer.removeAllViews();
        final ProgressDialog progressDialog;
        // The dialog cannot be cancelled, so the screen stays blocked until one of the listeners
        // below dismisses it.
        progressDialog = ProgressDialog.show(this, null, "please wait...", false, false);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    // Element 0 is a status object, not a result; result rows start at index 1, so
                    // an array of length 4 yields three rows.
                    String status = jsonArray.getJSONObject(0).getString("status");
                    if (status.equalsIgnoreCase("success")) {

                        lInstruction.setVisibility(View.GONE);

                        for (int i = 1; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            String vfId = Utils.utfString(jsonObject.getString("vf_id"));
                            String vfName = Utils.utfString(jsonObject.getString("vf_name"));
                            String firstName = Utils.utfString(jsonObject.getString("first_name"));
                            String lastName = Utils.utfString(jsonObject.getString("last_name"));
                            String age = Utils.utfString(jsonObject.getString("age"));
                            String mbl = Utils.utfString(jsonObject.getString("mobile"));
                            String eml = Utils.utfString(jsonObject.getString("email"));
                            try {
                                eml = eml.replaceAll("(\\w{1,3})(\\w+)(@.*)", "$1******$3");
                                mbl = mbl.replaceAll("(\\w{1,6})(\\w+)(.*)", "$1****$3");
                            } catch (Exception ignored) {
                            }
                            // An empty value means no invitation exists yet; pending, already_vf
                            // and rejected each replace the invite button with a colored status
                            // label.
                            final String invStatus = Utils.utfString(jsonObject.getString("inv_status"));

                            // Passed to Glide as-is, without the utfString conversion the text
                            // fields get.
                            String photo = jsonObject.getString("photo");


                            final View lView = View.inflate(VirtualFamilySearchActivity.this, R.layout.layout_virtual_invite, null);
                            TextView tvUserName = lView.findViewById(R.id.tvUserName);
                            TextView tvName = lView.findViewById(R.id.tvName);
                            TextView tvAge = lView.findViewById(R.id.tvAge);
                            TextView tvMobile = lView.findViewById(R.id.tvMobile);
                            TextView tvEmail = lView.findViewById(R.id.tvEmail);
                            ImageView imgUser = lView.findViewById(R.id.imgUser);
                            final TextView tvStatus = lView.findViewById(R.id.tvStatus);
                            final TextView tvInvite = lView.findViewById(R.id.tvInvite);

                            tvUserName.setText(vfName);
                            tvName.setText(firstName + " " + lastName);
                            tvAge.setText("Age: " + age);
                            tvMobile.setText("Mobile: " + mbl);
                            tvEmail.setText("Email: " + eml);

                            Glide.with(VirtualFamilySearchActivity.this).load(photo).into(imgUser);

                            // Only this branch attaches a click handler, so rows with any other
                            // status, including an unrecognized value, have no invite action.
                            if (invStatus.equalsIgnoreCase("")) {
                                tvInvite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Passes this row's own tvInvite so the invitation reply
                                        // changes only this row.
                                        sendInvitation(vfId, tvInvite);
                                    }
                                });
                            } else if (invStatus.equalsIgnoreCase("pending")) {
                                tvStatus.setText("Pending");
                                tvStatus.setTextColor(getResources().getColor(R.color.yellow));
                                tvInvite.setVisibility(View.GONE);
                                tvStatus.setVisibility(View.VISIBLE);
                            } else if (invStatus.equalsIgnoreCase("already_vf")) {
                                tvStatus.setText("Already in your connection");
                                tvStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                                tvInvite.setVisibility(View.GONE);
                                tvStatus.setVisibility(View.VISIBLE);
                            } else if (invStatus.equalsIgnoreCase("rejected")) {
                                tvStatus.setText("Rejected");
                                tvStatus.setTextColor(getResources().getColor(R.color.red));
                                tvInvite.setVisibility(View.GONE);
                                tvStatus.setVisibility(View.VISIBLE);
                            }

                            lContainer.addView(lView);
                        }
                    } else if (status.equalsIgnoreCase("no_hof")) {
                        Toast.makeText(VirtualFamilySearchActivity.this, "You are Family member, Only Head of Family can add Family members.", Toast.LENGTH_LONG).show();
                    } else if (status.equalsIgnoreCase("empty")){
                        Toast.makeText(VirtualFamilySearchActivity.this, "No virtual family from this username", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(VirtualFamilySearchActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(VirtualFamilySearchActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Runs on network failure or an HTTP error status; the progress dialog is
                // dismissed first so the check's output is not hidden behind it.
                Utils.isConnected(VirtualFamilySearchActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("head_id", sessionManager.getId());
                param.put("search_text", searchText);

                return param;
            }
        };

        // Allows one retry after the first attempt, and the backoff multiplier of 1.0 keeps the
        // retry's timeout the same as the first.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(VirtualFamilySearchActivity.this).addToRequestQueue(stringRequest);

    }

    /**
     * Posts an invitation for vfId and restyles tvInvite according to the status the server
     * returns.
     */
    private void sendInvitation(final String vfId, final TextView tvInvite) {
        final ProgressDialog progressDialog;
        progressDialog = ProgressDialog.show(this, null, "please wait...", false, false);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, urlInvSend, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    String status = jsonArray.getJSONObject(0).getString("status");
                    // Each recognized final status detaches the click listener, so the same row
                    // cannot send a second invitation.
                    if (status.equalsIgnoreCase("success")) {
                        tvInvite.setText("Invitation Sent");
                        tvInvite.setTextColor(getResources().getColor(R.color.colorblue));
                        tvInvite.setBackgroundResource(R.color.white);
                        tvInvite.setOnClickListener(null);
                    } else if (status.equalsIgnoreCase("pending")) {
                        tvInvite.setText("Pending");
                        tvInvite.setTextColor(getResources().getColor(R.color.textLightColor));
                        tvInvite.setBackgroundResource(R.color.white);
                        tvInvite.setOnClickListener(null);
                    } else if (status.equalsIgnoreCase("already_vf")) {
                        tvInvite.setText("Already in your connection");
                        tvInvite.setTextColor(getResources().getColor(R.color.colorAccent));
                        tvInvite.setBackgroundResource(R.color.white);
                        tvInvite.setOnClickListener(null);
                    } else if (status.equalsIgnoreCase("rejected")) {
                        tvInvite.setText("Rejected");
                        tvInvite.setTextColor(getResources().getColor(R.color.red));
                        tvInvite.setBackgroundResource(R.color.white);
                        tvInvite.setOnClickListener(null);
                    } else if (status.equalsIgnoreCase("failed")) {
                        Toast.makeText(VirtualFamilySearchActivity.this, "Sorry, something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(VirtualFamilySearchActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.isConnected(VirtualFamilySearchActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                // Unlike search, which sends the id as head_id, this request sends it under the
                // key user_id.
                param.put("user_id", sessionManager.getId());
                param.put("vf_id", vfId);

                return param;
            }
        };

        // Same retry setup as search: one retry with an unchanged timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(VirtualFamilySearchActivity.this).addToRequestQueue(stringRequest);

    }

}
