/*
 * Lets the signed-in user search for other users and send a request to add one of them to their
 * family. The keyboard's search action calls search(). search() clears the result list, posts the
 * term with the user's id, and inflates one card per returned user. Each card masks the email and
 * mobile, and its add button is disabled when the user's status isn't "available". The add button
 * calls addMember(), which posts the head and member ids and turns the button into a "Request
 * Sent" label. On success it also sets result code 2, which reaches the original caller when this
 * screen was opened with a forwarded result. Search network errors run a host lookup, and a failed
 * lookup opens a no-internet dialog whose reload repeats the current search.
 */
package com.galbevik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bumptech.glide.Glide;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyMemberSearchActivity extends AppCompatActivity{

    /**
     * lInstruction is hidden after the first successful search, and lContainer holds the result
     * cards.
     */
    EditText etSearch;
    ImageView imgClear;
    LinearLayout lInstruction,lContainer;

    /**
     * urlSearch serves search() and urlAdd serves addMember(). Both are built from the shared base
     * URL.
     */
    String urlSearch=Utils.URL+"family_member_search.php";
    String urlAdd=Utils.URL+"family_member_search_add.php";
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member_search);

        //############## TOP HEADER WITH TITLE AND BACK BUTTON ########
        Toolbar toolbar=findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle=toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Find Member");

        //################ CATCHING VIEWS #############################
        etSearch=findViewById(R.id.etSearch);
        imgClear=findViewById(R.id.imgClear);
        lInstruction=findViewById(R.id.lInstruction);
        lContainer=findViewById(R.id.lContainer);

        sessionManager=new SessionManager(this);
        listener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen and leaves any result already set by addMember() in
        // place.
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return true;
    }

    //###################### LISTENERS ########################
    private void listener(){

        //############### CLEAR SEARCH TEXT ###############
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the text is cleared and the clear icon hidden. Cards from the last search
                // stay on screen.
                etSearch.setText("");
                imgClear.setVisibility(View.GONE);
            }
        });

        //############### SEARCH EDIT TEXT LISTENER ###################
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. It is consumed even when the
                // trimmed text is empty, in which case nothing is sent. Other actions return false
                // so their default handling still runs.
                if (actionId== EditorInfo.IME_ACTION_SEARCH){
                    String searchText=etSearch.getText().toString().trim();
                    if (!searchText.isEmpty()){
                        search(searchText);
                        Utils.hideKeyboard(FamilyMemberSearchActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    //###################### SEARCH USER ###########################
    private void search(String searchText) {

        // Old cards are removed before the request, so results from two searches never mix, and
        // the list stays empty if the request fails.
        lContainer.removeAllViews();
        // This dialog also can't be cancelled. Both response paths dismiss it.
        ProgressDialog progressDialog=ProgressDialog.show(this,null,"please wait...",false,false);
        StringRequest stringRequest=new StringRequest(Request.Method.POST, urlSearch, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("response",response);
                progressDialog.dismiss();

                try {
                    // Element 0 holds the overall status, and each later element is one user. With
                    // a four-element array the loop draws three cards.
                    JSONArray jsonArray=new JSONArray(response);
                    JSONObject jsonObject=jsonArray.getJSONObject(0);
                    String status=jsonObject.getString("status");
                    if (status.equalsIgnoreCase("success")){
                        lInstruction.setVisibility(View.GONE);

                        for (int i = 1; i <jsonArray.length() ; i++) {

                            jsonObject=jsonArray.getJSONObject(i);
                            // Text fields go through Utils.utfString before display, but photo and
                            // status are used as received.
                            final String user_id = Utils.utfString(jsonObject.getString("user_id"));
                            final String username = Utils.utfString(jsonObject.getString("username"));
                            final String fname = Utils.utfString(jsonObject.getString("first_name"));
                            final String lname = Utils.utfString(jsonObject.getString("last_name"));
                            String age = Utils.utfString(jsonObject.getString("age"));
                            String mobile = Utils.utfString(jsonObject.getString("mobile"));
                            String email = Utils.utfString(jsonObject.getString("email"));
                            try {
                                email=email.replaceAll("(\\w{1,3})(\\w+)(@.*)", "$1******$3");
                                // The mobile keeps up to six word characters and replaces the rest
                                // of that run with four stars, whatever its length. "+4791234567"
                                // becomes "+479123****" because "+" isn't a word character and is
                                // left in place.
                                mobile=mobile.replaceAll("(\\w{1,6})(\\w+)(.*)", "$1****$3");
                            }catch (Exception e){}

                            final String gender = Utils.utfString(jsonObject.getString("gender"));
                            final String photo=jsonObject.getString("photo");
                            final String status1=jsonObject.getString("status");

                            // Each card is inflated with no parent and attached to lContainer at
                            // the end of the loop iteration.
                            View v= View.inflate(FamilyMemberSearchActivity.this,R.layout.layout_family_member_add,null);
                            TextView tvUserName=v.findViewById(R.id.tvUserName);
                            TextView tvName=v.findViewById(R.id.tvName);
                            TextView tvAge=v.findViewById(R.id.tvAge);
                            TextView tvMobile=v.findViewById(R.id.tvMobile);
                            TextView tvEmail=v.findViewById(R.id.tvEmail);
                            ImageView imgUser=v.findViewById(R.id.imgUser);
                            final ImageView imgInfo=v.findViewById(R.id.imgInfo);
                            final TextView tvAdd=v.findViewById(R.id.tvAdd);

                            tvUserName.setText(username);
                            tvName.setText(fname+" "+lname);
                            tvAge.setText("Age: "+age);
                            tvMobile.setText("Mobile: "+mobile);
                            tvEmail.setText("Email: "+email);
                            Glide.with(FamilyMemberSearchActivity.this)
                                    .load(photo)
                                    .into(imgUser);

                            //Click add button to add user to family
                            tvAdd.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addMember(user_id,tvAdd);
                                }
                            });

                            //################ BLOCK MEMBERS ########################
                            if (!status1.equalsIgnoreCase("available")){
                                imgInfo.setVisibility(View.VISIBLE);
                                tvAdd.setClickable(false);
                                tvAdd.setFocusable(false);
                                tvAdd.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg_rounded_corners_grey));
                            }

                            imgInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Any gender other than "Male" (ignoring case) gets "her".
                                    String pronoun=gender.equalsIgnoreCase("Male")?"him":"her";
                                    String message="";
                                    // Only "hof" and "user" have explanations. Any other blocked
                                    // status opens the dialog with an empty message.
                                    if (status1.equalsIgnoreCase("hof")){
                                        message = fname+" "+lname+" is Head of family " +
                                                ", so you can't add "+pronoun+" as a member.";
                                    }else if (status1.equalsIgnoreCase("user")){
                                        message=fname+" "+lname+" is already family member of another " +
                                                "family. If you still want to add "+pronoun+" as a family member " +
                                                "please ask to remove "+pronoun+"self from current family.";
                                    }
                                    AlertDialog.Builder builder=new AlertDialog.Builder(FamilyMemberSearchActivity.this);
                                    builder.setTitle("");
                                    builder.setMessage(message);
                                    // The Ok button needs no action because a dialog button
                                    // dismisses the dialog by default.
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                                    AlertDialog dialog=builder.create();
                                    dialog.show();
                                }
                            });
                            //################ BLOCK MEMBERS ENDS ########################

                            lContainer.addView(v);
                        }

                    }else if (status.equalsIgnoreCase("empty")){
                        // "empty" means no user matched the term. The instruction panel stays as
                        // it was.
                        Utils.showSnackBar(FamilyMemberSearchActivity.this,"Username does not exists.");
                    }else {
                        Utils.showSnackBar(FamilyMemberSearchActivity.this,"Sorry, something went wrong");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Search failures go through the connectivity check, which shows the no-internet
                // dialog if the lookup fails.
                isConnected(FamilyMemberSearchActivity.this);
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map=new HashMap<>();
                // The searcher's id is sent with the term along with the search text.
                map.put("search_text",searchText);
                map.put("user_id",sessionManager.getId());
                return map;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1.0f));
        MySingleton.getInstance(FamilyMemberSearchActivity.this).addToRequestQueue(stringRequest);
    }

    //##################### ADD MEMBER ##########################
    private void addMember(String user_id, final TextView tvAdd) {

        // The dialog stays up until the add request succeeds or fails, which blocks taps on other
        // cards meanwhile.
        ProgressDialog progressDialog=ProgressDialog.show(this,null,"please wait...",false,false);
        StringRequest stringRequest=new StringRequest(Request.Method.POST, urlAdd, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("response",response);
                progressDialog.dismiss();

                try {
                    JSONArray jsonArray=new JSONArray(response);
                    JSONObject jsonObject=jsonArray.getJSONObject(0);
                    String status=jsonObject.getString("status");
                    if (status.equalsIgnoreCase("success")){
                        // The button becomes a plain "Request Sent" label and loses its listener,
                        // so the same user can't be sent twice from this card.
                        tvAdd.setText("Request Sent");
                        tvAdd.setTextColor(getResources().getColor(R.color.colorblue));
                        tvAdd.setBackgroundResource(R.color.white);
                        tvAdd.setOnClickListener(null);
                        Intent mIntent = new Intent();
                        // setResult doesn't finish the screen. Code 2 reaches the caller when the
                        // user leaves, and more adds can follow before then.
                        setResult(2, mIntent);
                    }else if (status.equalsIgnoreCase("exists")){
                        // "exists" means a request was already pending. The card shows the same
                        // label but no result is set. Any other status leaves the button
                        // unchanged.
                        tvAdd.setText("Request Sent");
                        tvAdd.setTextColor(getResources().getColor(R.color.colorblue));
                        tvAdd.setBackgroundResource(R.color.white);
                        tvAdd.setOnClickListener(null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Utils.showSnackBar(FamilyMemberSearchActivity.this,"Sorry, something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Add failures show a generic message and skip the connectivity lookup used by
                // search.
                Utils.showSnackBar(FamilyMemberSearchActivity.this,"Sorry, something went wrong");
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map=new HashMap<>();
                map.put("head_id",sessionManager.getId());
                map.put("user_id",user_id);
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    //###################### CHECK INTERNET CONNECTION #######################
    public void isConnected(Context context){

        // The host lookup has to run off the main thread. An exception gives false, and
        // onPostExecute then opens the dialog on the main thread.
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
                    Utils.showSnackBar(context, "Sorry, something went wrong");
                    return (!inetAddress.equals(""));
                } catch (Exception e){
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (!aBoolean){
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    //################### SHOW NO INTERNET DIALOG ###########################
    public void ShowNoInternetDialog(Context context){

        // The dialog uses the AndroidX AlertDialog, while the info dialog above uses the platform
        // one.
        View vDialog = LayoutInflater.from(context).inflate(R.layout.layout_no_internet,null,false);
        androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(vDialog);
        final androidx.appcompat.app.AlertDialog alertDialog=builder.create();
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
                // Reload reruns the search with the field's current text. If that text is now
                // empty, the dialog just closes.
                String searchText=etSearch.getText().toString().trim();
                if (!searchText.isEmpty()){
                    search(searchText);
                    Utils.hideKeyboard(FamilyMemberSearchActivity.this);
                }
            }
        });

        // Touches outside the dialog are ignored, so Close or Reload must be chosen.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    //################## NO INTERNET DIALOG ENDS ##########################
}
