/*
 * Runs a payment in two steps. The Pay button asks the gateway to charge the amount, then record()
 * posts the transaction with the gateway's id to transaction_add.php. gateway_id carries the state
 * between the steps and survives recreation through the saved instance state. Only a success
 * status from the server sets RESULT_OK and finishes; every other outcome leaves the page open for
 * another tap.
 */
package com.galbevik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import paygate.PaymentGateway;

/**
 * Shows what is paid for and takes the payment through the payment gateway. A paid payment is
 * recorded with transaction_add.php and its trans_id goes back to the caller with RESULT_OK; an
 * unpaid one is told to the user and the page stays open.
 * Extras in (all String): details, amount, amount_currency, transaction_code.
 */
public class PaymentPageActivity extends AppCompatActivity {

    TextView tvDetails, tvAmount;
    Button btnPay;
    SessionManager sessionManager;

    String details, amount, amount_currency, transaction_code;
    // set once the gateway has taken the payment, so a retry records it without paying again
    String gateway_id;
    String urlTransaction = Utils.URL + "transaction_add.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_page);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Payment");

        sessionManager = new SessionManager(this);

        // getExtras is used without a null check, so the caller must supply an extras bundle; a
        // missing key only gives a null string.
        Bundle bundle = getIntent().getExtras();
        details = bundle.getString("details");
        amount = bundle.getString("amount");
        amount_currency = bundle.getString("amount_currency");
        transaction_code = bundle.getString("transaction_code");

        // savedInstanceState is null on a fresh start; after recreation it restores a gateway id
        // that was already obtained.
        if (savedInstanceState != null) {
            gateway_id = savedInstanceState.getString("gateway_id");
        }

        tvDetails = findViewById(R.id.tvDetails);
        tvAmount = findViewById(R.id.tvAmount);
        btnPay = findViewById(R.id.btnPay);
        tvDetails.setText(details);
        // For example, a currency of USD and an amount of 150 show as "USD 150".
        tvAmount.setText(amount_currency + " " + amount);

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gateway is called only while no id is held; a null return leaves gateway_id
                // null, so the next tap tries to pay again.
                if (gateway_id == null) {
                    gateway_id = PaymentGateway.pay(amount, amount_currency);
                }
                if (gateway_id == null) {
                    Utils.showSnackBar(PaymentPageActivity.this, "Payment not completed, nothing was charged");
                } else {
                    // Reached right after a successful payment and on any later tap while an id is
                    // held.
                    record();
                }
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id, which may be null, so onCreate can restore it.
        outState.putString("gateway_id", gateway_id);
    }

    private void record() {
        // The dialog is modal and not cancelable, so the Pay button cannot be tapped again until a
        // callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, urlTransaction, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("response", response);
                try {
                    // Reads the first object of a JSON array reply; a parse error is handled like
                    // a non-success status, and gateway_id stays set.
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        Intent data = new Intent();
                        // trans_id comes from the server's reply, not from the gateway.
                        data.putExtra("trans_id", jsonObject.getString("trans_id"));
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    } else {
                        Utils.showSnackBar(PaymentPageActivity.this, "Sorry, something went wrong");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(PaymentPageActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After a network error the id is kept, so the next tap only repeats record().
                progressDialog.dismiss();
                error.printStackTrace();
                Utils.isConnected(PaymentPageActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // user_id is read from the session at the moment Volley builds the body.
                params.put("user_id", sessionManager.getId());
                params.put("details", details);
                params.put("amount", amount);
                params.put("amount_currency", amount_currency);
                params.put("transaction_code", transaction_code);
                params.put("gateway_id", gateway_id);
                return params;
            }
        };
        // The timeout is Utils.VOLLEY_RETRY_TIME milliseconds with one retry and a backoff
        // multiplier of 1, so there are up to two attempts with the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(this).addToRequestQueue(request);
    }
}
