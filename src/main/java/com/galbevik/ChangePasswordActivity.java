/*
 * Lets the signed-in user change their password. A button tap runs checkForm, which reads and
 * trims the three fields into instance fields and shows the first failing message; submitForm runs
 * only if every check passes. submitForm posts the user id with the old and new passwords and
 * turns the reply's status into a message, closing the screen 1.5 seconds after a success. On a
 * network error, isConnected looks up a host in the background and, if that fails, shows a dialog
 * whose Reload button clicks the submit button again, so validation and sending are repeated.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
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

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ChangePasswordActivity extends AppCompatActivity {
    EditText etOldPassword,etPassword,etConfPassword;
    Button btnReset;
    String url= Utils.URL+"u_password_change.php";
    SessionManager sessionManager;
    /**
     * Set by checkForm and read by getParams when the request body is built, so checkForm must run
     * before submitForm.
     */
    private String oldPassword,password,confirmPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar topHeader = findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Change Password");

        etOldPassword = findViewById(R.id.etOldPassword);
        etPassword = findViewById(R.id.etPassword);
        etConfPassword = findViewById(R.id.etConfPassword);
        btnReset = findViewById(R.id.btnReset);

        sessionManager=new SessionManager(this);

        listener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void listener() {

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkForm())
                    submitForm();
            }
        });

    }

    /**
     * Trimming means spaces around a password are dropped before checking and sending. Empty
     * fields are checked first, then the new password's length, then the match. For example,
     * "abc12" fails the length check even if both fields agree. Only the new password's length is
     * checked; the match check covers the confirmation.
     */
    private boolean checkForm() {
        oldPassword = etOldPassword.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        confirmPassword = etConfPassword.getText().toString().trim();


        if (oldPassword.isEmpty()) {
            Utils.showSnackBar(this, "Please enter old password");
            return false;
        } else if (password.isEmpty()) {
            Utils.showSnackBar(this, "Please enter password");
            return false;
        } else if (confirmPassword.isEmpty()) {
            Utils.showSnackBar(this, "Please re-enter password");
            return false;
        } else if (password.length() < 6) {
            Utils.showSnackBar(this, "Password must be at least 6 character long");
            return false;
        } else if (!password.equals(confirmPassword)) {
            Utils.showSnackBar(this, "Both password not match");
            return false;
        } else
            return true;
    }

    private void submitForm() {

        // A non-cancellable dialog stops a second submission while one is in flight.
        final ProgressDialog progressDialog=ProgressDialog.show(this,null,"processing...",false,false);

        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                progressDialog.dismiss();
                try
                {
                    JSONArray array=new JSONArray(response);
                    // Element 0's status selects the message. An unknown status or an unreadable
                    // body shows the generic error.
                    String status=array.getJSONObject(0).getString("status");
                    if(status.equalsIgnoreCase("success")){
                        Utils.showSnackBar(ChangePasswordActivity.this, "Password changed successfully");

                        // The 1500 ms delay leaves the success snackbar visible before the screen
                        // closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1500);
                    }
                    else if(status.equalsIgnoreCase("wrong_old_password")){
                        Utils.showSnackBar(ChangePasswordActivity.this, "Wrong old password");
                    }
                    else if(status.equalsIgnoreCase("same_old_password")){
                        Utils.showSnackBar(ChangePasswordActivity.this, "You can't use new password same as old.");
                    }
                    else {
                        Utils.showSnackBar(ChangePasswordActivity.this, "Sorry, something went wrong");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Utils.showSnackBar(ChangePasswordActivity.this, "Sorry, something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Calls this class's own isConnected rather than the Utils one, so the dialog's
                // Reload can click this screen's button.
                isConnected(ChangePasswordActivity.this);
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // The confirmation is not sent; it was only needed by checkForm.
                Map<String,String> params=new HashMap<String,String>();
                params.put("user_id",sessionManager.getId());
                params.put("old_password",oldPassword);
                params.put("new_password",password);

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    public void isConnected(final Context context){
        // The host lookup runs in doInBackground, away from the main thread. Any exception counts
        // as no connection.
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... s) {
                try {
                    InetAddress ipAddr = InetAddress.getByName("google.com");
                    Log.d("tester",ipAddr.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");

                    return !ipAddr.equals("");

                } catch (Exception e) {
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean isConnectedToServer) {

                if(!isConnectedToServer){
                    ShowNoInternetDialog(context);
                }
            }

        }

        // A new task is created for each call, because an AsyncTask instance can be executed only
        // once.
        RetrieveTask retrieveTask = new RetrieveTask();
        retrieveTask.execute();

    }

    //No internet Dialog
    public void ShowNoInternetDialog(final Context context) {
        // Inflated with no parent because the dialog supplies the window the view is shown in.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        TextView tvClose = dialogView.findViewById(R.id.tvClose);
        TextView tvReload = dialogView.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Re-clicking the button runs checkForm on the current field contents before
                // resubmitting, so any edits made in the meantime are checked again.
                btnReset.callOnClick();
            }
        });

        // Touches outside the dialog are ignored, so it closes only through Close, Reload or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }
}
