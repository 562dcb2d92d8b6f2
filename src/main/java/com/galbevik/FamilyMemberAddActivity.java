/*
 * Collects a new family member's details in a form, validates them, and posts them to the backend
 * with the signed-in user's id as head of family. onCreate binds the views and links the
 * country-code picker to the mobile field. listener() attaches the button and radio handlers. The
 * submit handler runs checkForm(), which copies every input into fields, before submitForm(),
 * whose request parameters read those same fields. A "success" reply stores user type "HOF" in the
 * session, returns result code 2 and closes the screen. A network error starts a background host
 * lookup, and a failed lookup shows a dialog whose reload button repeats the submit click.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import com.hbb20.CountryCodePicker;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyMemberAddActivity extends AppCompatActivity{
    private EditText etUserName,etFirstName,etPassport,etAge,etMobile,etEmail;
    private Button btnSearch,btnSubmit;
    private RadioGroup rGroupGender;

    private CountryCodePicker countryCodePicker;

    /**
     * Form values copied in by checkForm() and read by the request's getParams(). gender is set
     * only by the radio listener, so it stays empty until a button is picked, which checkForm()
     * rejects. lastName is reset to empty on every check and is sent that way.
     */
    private  String userName="", firstName="",lastName="",passport="",age="",mobile="",mobNumber="",
            mobCountryCode="",email="",gender="";

    SessionManager sessionManager;
    /**
     * Every submit posts to this endpoint, built from the shared base URL in Utils.
     */
    String url=Utils.URL+"family_member_add.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member_add);
        sessionManager = new SessionManager(this);

        //###################### TOP HEADER WITH BACK BUTTON #####################
        Toolbar toolbar=findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle=toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Add Family Members");

        //################### CATCHING VIEWS ###################################
        etUserName = findViewById(R.id.etUserName);
        etFirstName = findViewById(R.id.etFirstName);
        etPassport = findViewById(R.id.etPassport);
        etAge = findViewById(R.id.etAge);
        etMobile = findViewById(R.id.etMobile);
        etEmail = findViewById(R.id.etEmail);
        btnSearch = findViewById(R.id.btnSearch);
        btnSubmit = findViewById(R.id.btnAdd);
        countryCodePicker = findViewById(R.id.countryCodePicker);
        rGroupGender = findViewById(R.id.rGroupGender);

        // The picker reads the typed number from etMobile, which getFullNumberWithPlus() and
        // isValidFullNumber() in checkForm() rely on.
        countryCodePicker.registerCarrierNumberEditText(etMobile);//for mobile number validation

        listener();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // The up arrow finishes without calling setResult, so the caller gets the default
        // cancelled result. Returning true for every item consumes all menu selections.
        if (item.getItemId()==android.R.id.home) {
            finish();//go back to previous activity
        }
        return true;
    }

    private void listener() {

        //##################### REDIRECT TO SEARCH FAMILY MEMBER ACTIVITY #################
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the search
                // screen, so a setResult(2) there reaches whoever opened this form. finish()
                // removes the form from the back stack.
                startActivity(new Intent(FamilyMemberAddActivity.this,FamilyMemberSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                finish();
            }
        });

        //Add/Submit button listener
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation has to pass before anything is sent, and it also refreshes the fields
                // that getParams() reads.
                if (checkForm()){
                    submitForm();
                }
            }
        });

        //Radio button listener
        rGroupGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Reads the checked id from the group instead of the callback argument. An id
                // other than the two buttons leaves gender unchanged.
                switch (rGroupGender.getCheckedRadioButtonId()){
                    case R.id.rbMale:
                        gender="Male";
                        break;
                    case R.id.rbFemale:
                        gender="Female";
                        break;
                }
            }
        });
    }

    //############ CHECK ALL VALIDATIONS ###################
    private boolean checkForm() {
        // Values are captured before any check, so they are current even when validation fails
        // partway.
        userName=etUserName.getText().toString().trim();
        firstName=etFirstName.getText().toString().trim();
        lastName="";
        passport=etPassport.getText().toString().trim();
        age=etAge.getText().toString().trim();
        mobile=countryCodePicker.getFullNumberWithPlus();//with country code
        mobNumber=etMobile.getText().toString().trim();
        // Spaces are stripped from the local part only, so "912 34 567" is sent as mob_number
        // "91234567".
        mobNumber=mobNumber.replace(" ","");
        mobCountryCode=countryCodePicker.getSelectedCountryCode();//only country code value
        email=etEmail.getText().toString().trim();

        // Checks run in a fixed order and stop at the first failure, so only one message shows.
        // For example, a blank user name and a blank email produce only "Please enter user name".
        // Passport is never checked and may be empty.
        if (userName.isEmpty()){
            Utils.showSnackBar(this,"Please enter user name");
            return false;
        }else if (firstName.isEmpty()){
            Utils.showSnackBar(this,"Please enter Full name");
            return false;
        }
        else if (age.isEmpty()){
            Utils.showSnackBar(this,"Please enter age");
            return false;
        }else if (gender.isEmpty()){
            Utils.showSnackBar(this,"Please select gender");
            // A RadioGroup can't normally take focus in touch mode. Enabling it lets
            // requestFocus() bring the gender choice into view.
            rGroupGender.setFocusableInTouchMode(true);
            rGroupGender.requestFocus();
            return false;
        }else if (mobile.isEmpty()){
            Utils.showSnackBar(this,"Please enter mobile number");
            return false;
        }else if (!countryCodePicker.isValidFullNumber()){
            Utils.showSnackBar(this,"Invalid mobile number");
            return false;
        }else if (email.isEmpty()){
            Utils.showSnackBar(this,"Please enter email");
            return false;
        }else if (!Utils.isValidEmail(email)){
            Utils.showSnackBar(this,"Invalid email address");
            return false;
        }
        return true;
    }


    /**
     * Sends the new family member to the backend; on success marks the
     * current user as head of family, sets result 2 and finishes.
     **/
    private void submitForm() {

        // The dialog can't be cancelled, which keeps the user from resubmitting while the request
        // is pending. Both the success and error listeners dismiss it.
        ProgressDialog progressDialog = ProgressDialog.show(FamilyMemberAddActivity.this, null, "processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    // The reply must be a JSON array whose first object has a "status" key. Bad
                    // JSON, an empty array or a missing key drops to the catch block and its
                    // generic message.
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("success")) {

                        // The session now records the current user as head of family. Screens that
                        // read the user type see this change straight away.
                        sessionManager.setUserType("HOF");
                        Toast.makeText(FamilyMemberAddActivity.this,"Member Added",Toast.LENGTH_SHORT).show();
                        Intent mIntent = new Intent();
                        // Result code 2 tells the caller that a member was added. The empty intent
                        // carries no data.
                        setResult(2, mIntent);
                        finish();
                    }else if (status.equalsIgnoreCase("user_name_found")){
                        // The duplicate statuses each get their own message and keep the form
                        // open, so the user can correct the field and resubmit.
                        Utils.showSnackBar(FamilyMemberAddActivity.this, "Username already taken");
                    }else if (status.equalsIgnoreCase("email_found")){
                        Utils.showSnackBar(FamilyMemberAddActivity.this, "Email already in our database");
                    }else if (status.equalsIgnoreCase("mobile_found")){
                        Utils.showSnackBar(FamilyMemberAddActivity.this, "Mobile number already in our database");
                    }else{
                        Utils.showSnackBar(FamilyMemberAddActivity.this, "Sorry, something went wrong");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(FamilyMemberAddActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // On a request error the user sees only the outcome of the connectivity lookup; no
                // dialog appears unless the lookup fails.
                isConnected(FamilyMemberAddActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the POST body, so it reads whatever the fields
                // hold at that moment. priority is always sent as "0".
                Map<String, String> params = new HashMap<>();
                params.put("head_id", sessionManager.getId());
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
                params.put("priority","0");
                return params;
            }
        };
        // The timeout comes from Utils, with one retry and a backoff multiplier of 1.0, so the
        // retry uses the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        // The request goes onto the queue held by MySingleton, which Volley processes off the main
        // thread and whose callbacks return on the main thread.
        MySingleton.getInstance(FamilyMemberAddActivity.this).addToRequestQueue(stringRequest);
    }

    //###################### CHECK INTERNET CONNECTION #######################
    public void isConnected(Context context){

        // The lookup runs in an AsyncTask because network name resolution isn't allowed on the
        // main thread. Any exception there yields false.
        class RetrieveTask extends AsyncTask<String,Void,Boolean> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    InetAddress inetAddress = InetAddress.getByName("google.com");
                    Log.d("devlog", inetAddress.toString());
                    Utils.showSnackBar(context,"Sorry, something went wrong");
                    return (!inetAddress.equals(""));
                } catch (Exception e){
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // onPostExecute runs on the main thread, so it can show the dialog directly.
                if (!aBoolean){
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    //################### SHOW NO INTERNET DIALOG ###########################
    public void ShowNoInternetDialog(Context context){

        // The layout is inflated with no parent because the dialog supplies its own container.
        View vDialog = LayoutInflater.from(context).inflate(R.layout.layout_no_internet,null,false);
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setView(vDialog);
        final AlertDialog alertDialog=builder.create();
        TextView tvClose=vDialog.findViewById(R.id.tvClose);
        TextView tvReload=vDialog.findViewById(R.id.tvReload);

        //close button
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        //reload button
        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Reload replays the submit button's handler, so checkForm() runs again on the
                // current inputs before a new request.
                btnSubmit.callOnClick();
            }
        });

        // A touch outside the dialog won't dismiss it, so the user has to choose Close or Reload.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    //################## NO INTERNET DIALOG ENDS ##########################
}
