/*
 * Lists online-doctor plans from the server, sends the chosen plan to PaymentPageActivity, and
 * after a successful payment posts the order with the payment's transaction id. onCreate reads the
 * caller's mobile extras and calls getData(), which inflates one row per plan after the status
 * element. Tapping a row stores planId and plan_amount in fields and starts payment with request
 * code 1. onActivityResult passes the returned trans_id to order(), whose parameters read those
 * fields together with the mobile numbers. A success reply shows a confirmation dialog whose
 * button opens a store listing and finishes the activity.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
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
import com.galbevik.Model.DoctorPlan;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineDoctorPlanActivity extends AppCompatActivity {


    String urlDocPlan = Utils.URL + "online_doctor_plan.php";
    String urlOrder = Utils.URL + "online_doctor_order.php";

    LinearLayout lContainer;

    /**
     * Copied from the launching intent and sent unchanged with the order; also kept across
     * instance state.
     */
    String mobileCountryCode, mobileNumber, mobileFull;
    /**
     * Set when a row is tapped and read later by order(), which runs only after the payment screen
     * returns. planId goes into the request, and plan_amount goes into the confirmation text.
     */
    String plan_amount, planId;

    SessionManager sessionManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_doctor_plan);


        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);

        tvTitle.setText("Select Plan");


        lContainer = findViewById(R.id.lContainer);

        // The activity expects to be started with the three mobile extras below.
        Bundle getBundle = getIntent().getExtras();

        mobileCountryCode = getBundle.getString("mobile_country_code");
        mobileNumber = getBundle.getString("mobile_number");
        mobileFull = getBundle.getString("mobile_full_number");

        sessionManager = new SessionManager(this);

        getData();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }


    private void getData() {
        // Clears earlier rows so a repeated load does not duplicate plans.
        lContainer.removeAllViews();

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlDocPlan, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {


                    JSONArray mainArray = new JSONArray(response);
                    JSONObject mainObject = mainArray.getJSONObject(0);
                    String status = mainObject.getString("status");

                    if (status.equalsIgnoreCase("success")) {

                        // Element 0 is the status header and plans start at index 1. For example,
                        // an array of length 4 yields three rows, and a "success" reply holding
                        // only the header shows none.
                        if (mainArray.length() > 1) {
                            for (int i = 1; i < mainArray.length(); i++) {
                                JSONObject jsonObject = mainArray.getJSONObject(i);
                                String pid = Utils.utfString(jsonObject.getString("pid"));
                                String plan_name = Utils.utfString(jsonObject.getString("plan_name"));
                                String price = Utils.utfString(jsonObject.getString("price"));
                                String validity = Utils.utfString(jsonObject.getString("validity"));
                                String details = Utils.utfString(jsonObject.getString("details"));

                                // A fresh instance per iteration is captured by this row's
                                // listener, so each row pays for its own plan rather than the last
                                // one in the loop.
                                DoctorPlan doctorPlan = new DoctorPlan(pid, plan_name, price, validity, details);
                                View view = View.inflate(OnlineDoctorPlanActivity.this, R.layout.layout_doctor_plan, null);

                                TextView tvName = view.findViewById(R.id.tvName);
                                TextView tvDetails = view.findViewById(R.id.tvDetails);
                                TextView tvPrice = view.findViewById(R.id.tvPrice);
                                TextView tvValidity = view.findViewById(R.id.tvValidity);

                                tvName.setText(plan_name);
                                tvDetails.setText(details);
                                // For example price "499" shows as "₹ 499", and validity "3" below
                                // shows as "3 Month".
                                tvPrice.setText("\u20B9 " + price);
                                tvValidity.setText(validity + " Month");

                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // Kept in fields because the order request is sent later,
                                        // from onActivityResult, not from this listener.
                                        planId = doctorPlan.getPid();
                                        plan_amount = doctorPlan.getPrice();

                                        Intent intent = new Intent(OnlineDoctorPlanActivity.this, PaymentPageActivity.class);
                                        // For example plan "Basic" and user id "42" give "Online
                                        // Doctor Basic refuid: 42".
                                        intent.putExtra("details", "Online Doctor " + doctorPlan.getPname() + " refuid: " + sessionManager.getId());
                                        intent.putExtra("amount", doctorPlan.getPrice());
                                        intent.putExtra("amount_currency", "INR");
                                        intent.putExtra("transaction_code", "online_doctor");
                                        // Request code 1 is the only code onActivityResult acts
                                        // on.
                                        startActivityForResult(intent, 1);
                                    }
                                });

                                lContainer.addView(view);
                            }
                        }


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                // Called on network failure after the dialog is closed; the plan list stays empty.
                Utils.isConnected(OnlineDoctorPlanActivity.this);
                error.printStackTrace();

            }
        });

        int socketTime = Utils.VOLLEY_RETRY_TIME;
        RetryPolicy policy = new DefaultRetryPolicy(socketTime, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply for request code 1 places the order; a cancelled payment leaves
        // the user on the plan list.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                Bundle getBundle = data.getExtras();
                // The payment screen is expected to return the transaction id under "trans_id".
                String transMainId = getBundle.getString("trans_id");

                order(transMainId);
            }
        }
    }


    private void order(final String transMainId) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlOrder, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("response", response);
                try {
                    // An empty body or an empty array closes the dialog with nothing else shown.
                    if (!response.isEmpty()) {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String status = jsonObject.getString("status");

                            if (status.equalsIgnoreCase("success")) {
                                String msg = jsonObject.getString("message");
                                // The dialog text is built here from plan_amount, for example
                                // "499" gives "Thank you for the payment of ₹ 499 . Your plan will
                                // be activated within 48 hours.".
                                String message = "Thank you for the payment of \u20B9 " + plan_amount + " . Your plan will be activated within 48 hours.";

                                AlertDialog.Builder builder = new AlertDialog.Builder(OnlineDoctorPlanActivity.this);
                                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                View view = inflater.inflate(R.layout.layout_dialog_green_done, null);

                                TextView tvTitle = view.findViewById(R.id.tvTitle);
                                TextView tvMessage = view.findViewById(R.id.tvMessage);
                                Button btnDone = view.findViewById(R.id.btnDone);

                                tvTitle.setText("Order Confirmation");
                                tvMessage.setText(message);


                                builder.setView(view);
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                                // Non-cancelable, so btnDone is the only way out, and it finishes
                                // the activity.
                                dialog.setCancelable(false);


                                btnDone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();

                                        try {
                                            Uri uri = Uri.parse("market://details?id=com.mfine");
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            int flags = 0x0;
                                            flags = flags | Intent.FLAG_ACTIVITY_NO_HISTORY;
                                            flags = flags | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                                            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                                            intent.addFlags(flags);
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anfe) {
                                            // Play Store app missing, fall back to the web store
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.mfine")));
                                        }


                                        // Finishes after starting the store screen, so this
                                        // activity is gone when the user comes back.
                                        finish();
                                    }
                                });


                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed reply gets the same snack bar as a network error.
                    Utils.showSnackBar(OnlineDoctorPlanActivity.this, "Sorry, something went wrong");
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                Utils.showSnackBar(OnlineDoctorPlanActivity.this, "Sorry, something went wrong");

                Utils.isConnected(OnlineDoctorPlanActivity.this);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("user_id", sessionManager.getId());
                parameters.put("mobile_country_code", mobileCountryCode);
                parameters.put("mobile_number", mobileNumber);
                parameters.put("mobile_full_number", mobileFull);
                // planId comes from the tapped row, or from saved state if the activity was
                // recreated during payment.
                parameters.put("planId", planId);
                // The payment screen's transaction id ties this order to the completed payment.
                parameters.put("transMainId", transMainId);

                return parameters;
            }
        };

        int socketTime = Utils.VOLLEY_RETRY_TIME;
        RetryPolicy policy = new DefaultRetryPolicy(socketTime, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved so the order can still be built after the activity is recreated while the payment
        // screen is open.
        savedInstanceState.putString("mobile_country_code", mobileCountryCode);
        savedInstanceState.putString("mobile_number", mobileNumber);
        savedInstanceState.putString("mobile_full_number", mobileFull);
        // Stored under "plan_id", which differs from the field name; the restore below uses the
        // same key.
        savedInstanceState.putString("plan_id", planId);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onStart and before onActivityResult is delivered, so planId is back in place
        // before order() reads it.
        mobileCountryCode = savedInstanceState.getString("mobile_country_code");
        mobileNumber = savedInstanceState.getString("mobile_number");
        mobileFull = savedInstanceState.getString("mobile_full_number");
        planId = savedInstanceState.getString("plan_id");

    }
}
