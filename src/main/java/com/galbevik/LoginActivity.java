/*
 * Signs a user in. The button runs checkForm, which copies the trimmed user name and the raw
 * password into fields. Only if both are present does it call login, which posts them to login.php
 * through the shared Volley queue while a modal progress dialog shows. The reply is read as a JSON
 * array, and the status of its first object chooses success, invalid credentials or a generic
 * error; on success that object goes to startSession. startSession is static and takes any
 * Activity, so it depends on nothing in this screen's state.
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs a user in with user name and password against login.php.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText etUserName, etPassword;
    private Button btnLogin;
    /**
     * checkForm fills these and getParams reads them when Volley builds the body, so checkForm
     * must run before login.
     */
    private String userName = "", password = "";
    String url = Utils.URL + "login.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //###################### TOP HEADER WITH BACK BUTTON #####################
        Toolbar toolbar = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Login");

        etUserName = (EditText) findViewById(R.id.etUserName);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkForm()) {
                    login();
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

    private boolean checkForm() {
        // Only the user name is trimmed; the password is sent exactly as typed, spaces included.
        userName = etUserName.getText().toString().trim();
        password = etPassword.getText().toString();
        // The user name is checked first, so when both are empty only the user name message shows.
        if (userName.isEmpty()) {
            Utils.showSnackBar(this, "Please enter user name");
            return false;
        } else if (password.isEmpty()) {
            Utils.showSnackBar(this, "Please enter password");
            return false;
        }
        return true;
    }

    private void login() {
        // The last two arguments make the dialog neither indeterminate nor cancelable, so it stays
        // until the response or error callback dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this, null, "processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    // Expects a JSON array and reads element 0; a body that is not an array, or an
                    // empty array, throws and lands in the catch below.
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    String status = jsonObject.getString("status");
                    // The status comparison ignores case, so "SUCCESS" also counts.
                    if (status.equalsIgnoreCase("success")) {
                        startSession(LoginActivity.this, jsonObject);
                    } else if (status.equalsIgnoreCase("invalid")) {
                        Utils.showSnackBar(LoginActivity.this, "Invalid user name or password");
                    } else {
                        Utils.showSnackBar(LoginActivity.this, "Sorry, something went wrong");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(LoginActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Called only for its side effect; its return value is ignored.
                Utils.isConnected(LoginActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", password);
                return params;
            }
        };
        // The timeout is Utils.VOLLEY_RETRY_TIME milliseconds with one retry and a backoff
        // multiplier of 1.0, so there are up to two attempts with the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(LoginActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Stores the signed-in user that login.php or register.php sent back, uploads the push token
     * and opens the home screen in a new task, so back does not return to the sign-in screens.
     */
    public static void startSession(Activity activity, JSONObject user) throws Exception {
        SessionManager sessionManager = new SessionManager(activity);
        // Every key is read with getString, so a missing key throws JSONException to the caller;
        // in login the catch turns it into the generic error message.
        sessionManager.createLoginSession(user.getString("user_id"), user.getString("booking_id"),
                Utils.utfString(user.getString("user_name")), Utils.utfString(user.getString("first_name")),
                Utils.utfString(user.getString("last_name")), user.getString("gender"),
                Utils.utfString(user.getString("passport")), user.getString("age"), user.getString("mobile"),
                Utils.utfString(user.getString("email")), user.getString("photo"));
        // Any user_type other than HOF, compared ignoring case, is stored as NOTHOF.
        sessionManager.setUserType(user.getString("user_type").equalsIgnoreCase(SessionManager.HOF)
                ? SessionManager.HOF : SessionManager.NOTHOF);
        Utils.sendDeviceId(activity);
        Intent intent = new Intent(activity, HomeActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK; together they drop every existing
        // activity from the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
