/*
 * Collects the registration form, validates it field by field in checkForm, and sends a POST
 * through the shared Volley queue only when that check passes. Field values live in the String
 * fields: checkForm refreshes them from the views, and getParams reads them when Volley builds the
 * body. Gender is the exception, since only the radio group listener sets it, and it stays empty
 * until a button is picked. The reply is a JSON array whose first object carries a status, which
 * either starts a session or picks the message to show.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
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
import com.hbb20.CountryCodePicker;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an account with register.php, with the same fields as FamilyMemberAddActivity plus a
 * password, then signs the new user in.
 */
public class RegisterActivity extends AppCompatActivity {
    private EditText etUserName, etFirstName, etPassport, etAge, etMobile, etEmail, etPassword;
    private Button btnRegister;
    private RadioGroup rGroupGender;

    private CountryCodePicker countryCodePicker;

    /**
     * These fields start as empty strings so the isEmpty checks work before any input. Gender
     * keeps its value across failed checks because checkForm never resets it.
     */
    private String userName = "", firstName = "", lastName = "", passport = "", age = "", mobile = "", mobNumber = "",
            mobCountryCode = "", email = "", gender = "", password = "";

    /**
     * The endpoint is built from the base URL in Utils.
     */
    String url = Utils.URL + "register.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //###################### TOP HEADER WITH BACK BUTTON #####################
        Toolbar toolbar = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Register");

        //################### CATCHING VIEWS ###################################
        etUserName = (EditText) findViewById(R.id.etUserName);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etPassport = (EditText) findViewById(R.id.etPassport);
        etAge = (EditText) findViewById(R.id.etAge);
        etMobile = (EditText) findViewById(R.id.etMobile);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.countryCodePicker);
        rGroupGender = (RadioGroup) findViewById(R.id.rGroupGender);

        // Binds the picker to the mobile field, so isValidFullNumber and getFullNumberWithPlus
        // read this field's digits together with the selected country code.
        countryCodePicker.registerCarrierNumberEditText(etMobile);//for mobile number validation

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A request is made only when every check passes. Otherwise checkForm has already
                // shown the reason in a snackbar.
                if (checkForm()) {
                    submitForm();
                }
            }
        });

        rGroupGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id other than the two gender buttons leaves gender at its previous value.
                switch (rGroupGender.getCheckedRadioButtonId()) {
                    case R.id.rbMale:
                        gender = "Male";
                        break;
                    case R.id.rbFemale:
                        gender = "Female";
                        break;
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

    //############ CHECK ALL VALIDATIONS ###################
    private boolean checkForm() {
        // Copies every input into the fields first, so getParams later sends these exact values.
        // It then checks them in a fixed order and stops at the first failure with a single
        // snackbar. Passport is read but never checked, so it may be sent empty.
        userName = etUserName.getText().toString().trim();
        firstName = etFirstName.getText().toString().trim();
        // This form has no last-name field, so last_name is always sent as an empty string.
        lastName = "";
        passport = etPassport.getText().toString().trim();
        age = etAge.getText().toString().trim();
        mobile = countryCodePicker.getFullNumberWithPlus();//with country code
        // Spaces are stripped from the typed number, so '7700 900123' becomes mobNumber
        // '7700900123', while mobile holds the full number with '+' and country code.
        mobNumber = etMobile.getText().toString().trim().replace(" ", "");
        mobCountryCode = countryCodePicker.getSelectedCountryCode();//only country code value
        email = etEmail.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces become part of it. Only a
        // completely empty string fails the check below.
        password = etPassword.getText().toString();

        if (userName.isEmpty()) {
            Utils.showSnackBar(this, "Please enter user name");
            return false;
        } else if (firstName.isEmpty()) {
            Utils.showSnackBar(this, "Please enter Full name");
            return false;
        } else if (age.isEmpty()) {
            Utils.showSnackBar(this, "Please enter age");
            return false;
        } else if (gender.isEmpty()) {
            Utils.showSnackBar(this, "Please select gender");
            return false;
        } else if (mobNumber.isEmpty()) {
            Utils.showSnackBar(this, "Please enter mobile number");
            return false;
        } else if (!countryCodePicker.isValidFullNumber()) {
            Utils.showSnackBar(this, "Invalid mobile number");
            return false;
        } else if (email.isEmpty()) {
            Utils.showSnackBar(this, "Please enter email");
            return false;
        } else if (!Utils.isValidEmail(email)) {
            Utils.showSnackBar(this, "Invalid email address");
            return false;
        } else if (password.isEmpty()) {
            Utils.showSnackBar(this, "Please enter password");
            return false;
        }
        return true;
    }

    private void submitForm() {
        // The dialog cannot be cancelled, so it blocks further taps until the response or error
        // listener dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(RegisterActivity.this, null, "processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    // Only the first array element is read. An empty array or a non-JSON body
                    // throws and falls to the catch below.
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    String status = jsonObject.getString("status");
                    // Statuses are compared ignoring case, and any status not listed here gets the
                    // generic message.
                    if (status.equalsIgnoreCase("success")) {
                        // The whole first response object is passed to LoginActivity.startSession.
                        LoginActivity.startSession(RegisterActivity.this, jsonObject);
                    } else if (status.equalsIgnoreCase("user_name_found")) {
                        Utils.showSnackBar(RegisterActivity.this, "Username already taken");
                    } else if (status.equalsIgnoreCase("email_found")) {
                        Utils.showSnackBar(RegisterActivity.this, "Email already in our database");
                    } else if (status.equalsIgnoreCase("mobile_found")) {
                        Utils.showSnackBar(RegisterActivity.this, "Mobile number already in our database");
                    } else {
                        Utils.showSnackBar(RegisterActivity.this, "Sorry, something went wrong");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(RegisterActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // The error path calls Utils.isConnected and prints the trace, and shows no
                // message of its own.
                Utils.isConnected(RegisterActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // All eleven keys are always sent, with unfilled ones as empty strings.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("first_name", firstName);
                params.put("last_name", lastName);
                params.put("passport", passport);
                params.put("age", age);
                params.put("email", email);
                params.put("mobile", mobile);
                params.put("mob_number", mobNumber);
                params.put("mob_country_code", mobCountryCode);
                params.put("gender", gender);
                params.put("password", password);
                return params;
            }
        };
        // Allows one retry after the first timeout, and Volley grows that retry's timeout by the
        // 1.0 multiplier, to twice the first.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        // Nothing is sent until the request is added to the queue from MySingleton.
        MySingleton.getInstance(RegisterActivity.this).addToRequestQueue(stringRequest);
    }
}
