/*
 * Shows the signed-in user's animal sacrifice orders as cards, with one row per sacrifice and a
 * status badge on each row. onCreate wires the views and listeners and starts an image fetch whose
 * result is kept in img_url. onResume and swipe-to-refresh both call get(), which posts the
 * session user id and rebuilds lContainer from the reply. Tapping an actionable badge calls
 * taskDone(), and on success the activity relaunches itself so the list is fetched again. Every
 * server reply is read as a JSON array whose first element holds a status and whose later elements
 * hold the data.
 */
package com.galbevik;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimalSacListActivity extends AppCompatActivity {
    /**
     * All endpoints are built on Utils.URL. img_url starts empty and is only filled by
     * getAnimalImage; the how-it-works link treats the empty value as "not fetched yet".
     */
    String urlData=Utils.URL+"animal_sac_order_list.php",

            urlTaskDone=Utils.URL+"animal_task_done.php",
            urlimage=Utils.URL+"animal_sacrifice_image.php",img_url="";

    LinearLayout lContainer;
    SwipeRefreshLayout swipeRefreshLayout;
    SessionManager sessionManager;
    Button btnSubmit;
    private TextView tvHowitWorks;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animal_sac_list);

        Toolbar topHeader = findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Animal Sacrifice");

        lContainer = findViewById(R.id.lContainer);
        swipeRefreshLayout= findViewById(R.id.swipeRefreshLayout);
        btnSubmit= findViewById(R.id.btnSubmit);
        tvHowitWorks=findViewById(R.id.tvHowItWorks);
        // OR-ing in UNDERLINE_TEXT_FLAG adds the underline without dropping the flags the view
        // already has.
        tvHowitWorks.setPaintFlags(tvHowitWorks.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        sessionManager = new SessionManager(this);

        // This must run after the views above are looked up, or the listeners would be set on
        // null. The image is requested once here so img_url is usually ready before the first tap.
        listener();
        getAnimalImage();

    }

    /**
     * Fetching here rather than in onCreate reloads the list each time the screen comes back into
     * view, for example after returning from AnimalSacActivity. Because onResume follows onCreate,
     * it also covers the first launch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        get();
    }

    private void listener() {

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AnimalSacListActivity.this, AnimalSacActivity.class);
                startActivity(intent);
            }
        });

        tvHowitWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the startup fetch has not answered or has failed, a tap only requests the
                // image again and shows nothing. A later tap opens the viewer once img_url is set.
                if(img_url.isEmpty()){
                    getAnimalImage();
                }
                else {
                    Intent intent=new Intent(AnimalSacListActivity.this,PhotoViewActivity.class);
                    intent.putExtra("img_uri",img_url);
                    startActivity(intent);
                }

            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                get();
            }
        });
    }

    /**
     * Returns true for every item, so all menu selections are consumed here; only the home item
     * closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    //Get All Data
    private void get() {
        // The spinner is turned on for both the pull gesture and the onResume call, and both
        // response listeners turn it off again.
        swipeRefreshLayout.setRefreshing(true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);
                swipeRefreshLayout.setRefreshing(false);

                try {
                    JSONArray array = new JSONArray(response);
                    // Element 0 carries the status. On any other status the current list stays on
                    // screen. An empty array makes getJSONObject(0) throw, which the catch below
                    // absorbs.
                    if(array.getJSONObject(0).getString("status").equalsIgnoreCase("success")){
                        // Clearing only after a success reply keeps the old list visible when a
                        // refresh fails. Without this step each refresh would append a second copy
                        // of every card.
                        lContainer.removeAllViews();
                        // Starts at 1 to skip the status object; each later element is one order,
                        // and cards are added in server order.
                        for(int i=1;i<array.length();i++){
                            JSONObject object=array.getJSONObject(i);

                            Utils.utfString(object.getString("sac_main_id"));
                            final String date=Utils.utfString(object.getString("created"));
                            String order_id = Utils.utfString(object.getString("order_id"));
                            JSONArray sacArray=object.getJSONArray("sac_details");

                            // Each card is inflated with no parent and attached to lContainer only
                            // after all its rows are added.
                            View mainView=View.inflate(AnimalSacListActivity.this,R.layout.layout_animal_sac_list_main,null);
                            final LinearLayout lChild=mainView.findViewById(R.id.lChild);
                            final TextView tvTime=mainView.findViewById(R.id.tvTime);
                            TextView tvOrderId=mainView.findViewById(R.id.tvOrderId);
                            tvOrderId.setText("Order ID : "+order_id);
                            tvTime.setText(Utils.getTimeZoneTime(date));

                            // Each sac_details entry becomes one row inside this order's card;
                            // every listed key must be present, or getString throws and building
                            // stops.
                            for(int j=0;j<sacArray.length();j++){
                                JSONObject details=sacArray.getJSONObject(j);
                                final String sac_id=Utils.utfString(details.getString("sac_id"));
                                final String sac_name=Utils.utfString(details.getString("sac_name"));
                                String purpose=Utils.utfString(details.getString("sac_purpose"));
                                String sacrifice_date=Utils.utfString(details.getString("sac_date"));
                                String sac_animal=Utils.utfString(details.getString("sac_animal"));
                                String done_payment=Utils.utfString(details.getString("done_payment"));
                                String done_sms=Utils.utfString(details.getString("done_sms"));
                                final String done_task=Utils.utfString(details.getString("done_task"));
                                String done_sacrifice=Utils.utfString(details.getString("done_sacrifice"));

                                View childView=View.inflate(AnimalSacListActivity.this,R.layout.layout_animal_sac_list,null);
                                final TextView tvName=childView.findViewById(R.id.tvName);
                                TextView tvPurpose=childView.findViewById(R.id.tvPurpose);
                                TextView tvDate=childView.findViewById(R.id.tvSacDate);
                                TextView tvAnimal=childView.findViewById(R.id.tvAnimal);
                                final TextView tvTaskDone=childView.findViewById(R.id.tvTaskDone);

                                // sac_date must be in yyyy-MM-dd form and is read and shown as
                                // midnight UTC, so the date stays that calendar day in any zone.
                                // A ParseException jumps to the catch and stops building the
                                // remaining rows.
                                @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date sacDate = format.parse(sacrifice_date);

                                SimpleDateFormat outputDateFormat;
                                // Shows the parsed day as a two-digit day, an English short month
                                // name and a four-digit year, also in UTC so the day matches the
                                // input.
                                outputDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                outputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                String output = outputDateFormat.format(sacDate);

                                tvName.setText(sac_name);
                                tvPurpose.setText("Purpose: "+purpose);
                                tvDate.setText("Sacrifice Date: "+output);
                                tvAnimal.setText("Sacrifice Animal: "+sac_animal);

                                // All three cases need done_payment and done_sms equal to "1".
                                // Task 0 with sacrifice 0 gives a tappable badge with its layout
                                // text. Task 1 with sacrifice 0 gives "Notified" in yellow. Task 1
                                // with sacrifice 1 gives "Sacrifice Done" in green. Any other
                                // combination leaves the badge as the layout defines it. The flags
                                // are compared as the strings "1" and "0".
                                if(done_payment.equalsIgnoreCase("1")&&done_sms.equalsIgnoreCase("1")&&
                                        done_task.equalsIgnoreCase("0")&&done_sacrifice.equalsIgnoreCase("0")){
                                    tvTaskDone.setVisibility(View.VISIBLE);
                                    tvTaskDone.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // sac_id is captured per row, so each badge sends its
                                            // own row's id.
                                            taskDone(sac_id);
                                        }
                                    });
                                }
                                else if(done_payment.equalsIgnoreCase("1")&&done_sms.equalsIgnoreCase("1")&&
                                        done_task.equalsIgnoreCase("1")&&done_sacrifice.equalsIgnoreCase("0")){
                                    // This badge and the one below get no click listener, so only
                                    // the first state can trigger taskDone.
                                    tvTaskDone.setVisibility(View.VISIBLE);
                                    tvTaskDone.setText("Notified");
                                    tvTaskDone.setTextColor(getResources().getColor(R.color.yellow));
                                    tvTaskDone.setBackgroundResource(R.color.white);
                                }
                                else if(done_payment.equalsIgnoreCase("1")&&done_sms.equalsIgnoreCase("1")&&
                                        done_task.equalsIgnoreCase("1")&&done_sacrifice.equalsIgnoreCase("1")){
                                    tvTaskDone.setVisibility(View.VISIBLE);
                                    tvTaskDone.setText("Sacrifice Done");
                                    tvTaskDone.setTextColor(getResources().getColor(R.color.darkGreen));
                                    tvTaskDone.setBackgroundResource(R.color.white);
                                }
                                lChild.addView(childView);
                            }

                            lContainer.addView(mainView);
                        }

                    }
                } catch (Exception e) {
                    // Any JSON or date-parse error ends the loop. Cards already added stay on
                    // screen, and the rest are not shown.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stopping the spinner here lets the user pull to refresh again after a network
                // failure.
                swipeRefreshLayout.setRefreshing(false);
                Utils.isConnected(AnimalSacListActivity.this);
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<>();
                // The list is requested per user, using the id kept by SessionManager.
                params.put("user_id",sessionManager.getId());
                return params;
            }
        };

        // Each attempt waits Utils.VOLLEY_RETRY_TIME milliseconds, and one retry is allowed. With
        // a multiplier of 1.0, Volley doubles the timeout for the retry; for example, 10000 ms
        // becomes 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);

    }

    //task done
    private void taskDone(final String mAnimalSacId) {
        // The dialog cannot be cancelled, which blocks further badge taps until one of the
        // listeners dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlTaskDone, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("response",response);
                try{
                    // An empty body, or a non-success status, closes the dialog with no message
                    // and leaves the list unchanged.
                    if(!response.isEmpty()){
                        JSONArray array = new JSONArray(response);
                        if(array.length()>0&&array.getJSONObject(0).getString("status").equalsIgnoreCase("success")){
                            // Relaunching with this activity's own intent, then finishing,
                            // rebuilds the screen and fetches the updated flags. The new instance
                            // is started before this one closes.
                            startActivity(getIntent());
                            finish();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Utils.showSnackBar(AnimalSacListActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                Utils.showSnackBar(AnimalSacListActivity.this, "Sorry, something went wrong");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<>();
                // Only the tapped row's sacrifice id is sent, under the key animal_sac_id.
                params.put("animal_sac_id",mAnimalSacId);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);

    }

    //get animal image
    private void getAnimalImage() {
        // Runs silently, with no spinner or dialog; the user only sees the result through the
        // how-it-works link.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlimage, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response",response);

                try {
                    JSONArray array = new JSONArray(response);
                    // On a non-success status img_url stays empty, so the next tap on the link
                    // requests the image again.
                    if(array.getJSONObject(0).getString("status").equalsIgnoreCase("success")){
                        for(int i=1;i<array.length();i++){
                            JSONObject object=array.getJSONObject(i);

                            // Each data element overwrites img_url, so the last element's image is
                            // the one shown.
                            img_url=object.getString("image");
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.isConnected(AnimalSacListActivity.this);
                error.printStackTrace();
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);

    }


}
