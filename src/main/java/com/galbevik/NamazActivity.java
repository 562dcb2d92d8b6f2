/*
 * Shows the five daily prayer times for the saved home city and the next prayer, from a monthly
 * calendar web service queried by address with a fixed method. onCreate takes the month, year, day
 * of month and a 24-hour time number from one Calendar read at construction, then calls JSONFetch
 * if a home city is saved. JSONFetch requests the whole month and picks today's entry by
 * day-of-month index. It fills the TextViews and runs a chain of comparisons, where each later
 * match overwrites home_namaz. After Isha, Fajr is read from the next day's entry.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NamazActivity extends AppCompatActivity {

    private TextView tvCity;
    private TextView tvNamaz1;
    private TextView tvNamaz2;
    private TextView tvNamaz3;
    private TextView tvNamaz4;
    private TextView tvNamaz5;
    private TextView tvNextNamaz;


    private ProgressDialog dialog;

    private SessionManager sessionManager;

    /**
     * Read once at construction; month, year, date and current_time all come from this single
     * reading.
     */
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    String month = "";
    String year = "";
    String date = "";
    String current_time = "";
    /**
     * Shown as is when no comparison matches, e.g. at exactly 00.00, which is neither after Fajr
     * nor before it.
     */
    String home_namaz = "Namaz";
    String home_today = "";
    String home_city = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_namaz);

        Toolbar myToolbar = findViewById(R.id.topHeader);
        TextView tvTitle =  myToolbar.findViewById(R.id.tvTitle);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        tvTitle.setText("Namaz Timing");

        sessionManager = new SessionManager(this);


        tvNamaz1 = findViewById(R.id.tvNamaz1);
        tvNamaz2 = findViewById(R.id.tvNamaz2);
        tvNamaz3 = findViewById(R.id.tvNamaz3);
        tvNamaz4 = findViewById(R.id.tvNamaz4);
        tvNamaz5 = findViewById(R.id.tvNamaz5);
        tvCity = findViewById(R.id.tvCity);

        tvNextNamaz = findViewById(R.id.tvNextNamaz);


        month = String.valueOf(calendar.get(Calendar.MONTH));
        // Calendar.MONTH is zero-based, and the API expects 1–12. The value set just above is
        // replaced here.
        month = String.valueOf(calendar.get(Calendar.MONTH)+1);
        year = String.valueOf(calendar.get(Calendar.YEAR));
        date = String.valueOf(calendar.get(Calendar.DATE));
        // This is a 24-hour clock in ASCII digits whatever the device's locale, e.g. 18:05 becomes
        // "18.05" and compares as 18.05.
        current_time = new SimpleDateFormat("HH.mm", Locale.ENGLISH).format(calendar.getTime());

        home_city = sessionManager.getHomeCity();
        // The toast appears even when the city is empty, in which case no fetch follows.
        Toast.makeText(this,home_city,Toast.LENGTH_SHORT).show();
        if (!home_city.equalsIgnoreCase("")) {
            tvCity.setText(home_city);
            JSONFetch(home_city);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the last fetch's dialog so that it does not outlive the activity's window.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }


    //Get Complete Namaz Time List
    private void JSONFetch(final String city) {
        // Each fetch gets its own dialog, which is dismissed by that fetch's response or error
        // callback.
        dialog = new ProgressDialog(this);
        dialog.setMessage("fetching details...");
        dialog.show();

        // Month and year come from the calendar taken when the activity was created; the city is
        // encoded, as it can hold spaces or non-Latin letters.
        String Url = "http://api.aladhan.com/v1/calendarByAddress?address="+Uri.encode(city)+"&method=4&month="+month+"&year="+year;
        Log.e("Kelmo Namaz :",Url);

        StringRequest request = new StringRequest(Request.Method.GET, Url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                try{
                    // The bracket wrap turns the response object into element 0 of a one-element
                    // array; a non-object body ends in the JSONException catch.
                    String x_response = "["+ response +"]";
                    JSONArray jsonArray = new JSONArray(x_response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");
                    // The data value is read as a string and parsed again; it holds one entry per
                    // day of the requested month.
                    String namaz_name = jsonObject.getString("data");
                    Log.e("Kelmo Code ",status);

                    JSONArray timings =  new JSONArray(namaz_name);
                    // The day of month minus one indexes today's entry, e.g. the 15th reads index
                    // 14; its timings object is wrapped again so it can be read as element 0.
                    namaz_name = "["+ timings.getJSONObject(Integer.valueOf(date)-1).get("timings").toString() +"]";
                    Log.e("Kelmo namaz_name ",namaz_name);
                    JSONArray namaz_obj = new JSONArray(namaz_name);
                    String namaz1 = namaz_obj.getJSONObject(0).getString("Fajr");
                    String namaz2 = namaz_obj.getJSONObject(0).getString("Dhuhr");
                    String namaz3 = namaz_obj.getJSONObject(0).getString("Asr");
                    String namaz4 = namaz_obj.getJSONObject(0).getString("Maghrib");
                    String namaz5 = namaz_obj.getJSONObject(0).getString("Isha");

                    tvNamaz1.setText(namaz1);
                    tvNamaz2.setText(namaz2);
                    tvNamaz3.setText(namaz3);
                    tvNamaz4.setText(namaz4);
                    tvNamaz5.setText(namaz5);

                    // The first five characters, hour and minute, become a decimal, e.g. "05:12"
                    // becomes 5.12; any text after them is dropped.
                    String namaz_name1 = namaz1.substring(0,5).replace(":",".");
                    String namaz_name2 = namaz2.substring(0,5).replace(":",".");
                    String namaz_name3 = namaz3.substring(0,5).replace(":",".");
                    String namaz_name4 = namaz4.substring(0,5).replace(":",".");
                    String namaz_name5 = namaz5.substring(0,5).replace(":",".");


                    if (Double.valueOf(current_time) > Double.valueOf(namaz_name5) && Double.valueOf(current_time) < Double.valueOf("24.00")) {
                        home_namaz = "Fajr "+namaz_obj.getJSONObject(0).getString("Fajr");
                        // After Isha the next Fajr is tomorrow's, the next entry; the month's last
                        // day has none, so its own Fajr is shown.
                        namaz_name = "["+ timings.getJSONObject(Math.min(Integer.valueOf(date), timings.length()-1)).get("timings").toString() +"]";

                        namaz_obj = new JSONArray(namaz_name);
                        // namaz_obj now points at the next day's timings, so the later checks in
                        // this run compare with that day's Fajr.
                        home_namaz = "Fajr "+namaz_obj.getJSONObject(0).getString("Fajr");

                    }

                    // Before Fajr, Fajr is next. Exactly 00.00 matches neither this check nor the
                    // after-Isha check above.
                    if (Double.valueOf(current_time) < Double.valueOf(namaz_name1) && Double.valueOf(current_time) > Double.valueOf("00.00")) {
                        home_namaz = "Fajr "+namaz_obj.getJSONObject(0).getString("Fajr");
                    }

                    // These checks run in order and each later match overwrites the one before.
                    // For example, at 16.00 with Dhuhr 12.30, Asr 15.45 and Maghrib 18.20, the
                    // result goes Dhuhr, then Asr, then Maghrib, and Maghrib is kept.
                    if (Double.valueOf(current_time) > Double.valueOf(namaz_name1)) {
                        home_namaz = "Dhuhr "+namaz_obj.getJSONObject(0).getString("Dhuhr");
                    }

                    if (Double.valueOf(current_time) > Double.valueOf(namaz_name2)) {
                        home_namaz = "Asr "+namaz_obj.getJSONObject(0).getString("Asr");
                    }

                    if (Double.valueOf(current_time) > Double.valueOf(namaz_name3)) {
                        home_namaz = "Maghrib "+namaz_obj.getJSONObject(0).getString("Maghrib");
                    }


                    if (Double.valueOf(current_time) > Double.valueOf(namaz_name4)) {

                            home_namaz = "Isha "+namaz_obj.getJSONObject(0).getString("Isha");



                            // The Isha assignment above overwrites the Fajr set by the after-Isha
                            // check at the top, so after Isha time Fajr is set again here.
                            if (Double.valueOf(current_time) > Double.valueOf(namaz_name5) && Double.valueOf(current_time) < Double.valueOf("24.00")) {
                                home_namaz = "Fajr "+namaz_obj.getJSONObject(0).getString("Fajr");
                                // Index date is the next day's entry, e.g. the 15th reads index
                                // 15, the 16th.
                                namaz_name = "["+ timings.getJSONObject(Math.min(Integer.valueOf(date), timings.length()-1)).get("timings").toString() +"]";
                                Log.e("Kelmo namaz_name next ",namaz_name);
                                namaz_obj = new JSONArray(namaz_name);
                                home_namaz = "Fajr "+namaz_obj.getJSONObject(0).getString("Fajr");

                            }

                            if (Double.valueOf(current_time) < Double.valueOf(namaz_name1) && Double.valueOf(current_time) > Double.valueOf("00.00")) {
                                home_namaz = "Fajr "+namaz_obj.getJSONObject(0).getString("Fajr");
                            }



                    }

                    // Unlike the radio-based screen, the label is always written, so the "Namaz"
                    // default is shown when nothing matched.
                    tvNextNamaz.setText("Next Namaz\n"+home_namaz);

                }catch (JSONException e){
                    // Parse errors are only logged; the dialog was dismissed at the start of
                    // onResponse.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // The return value of Utils.isConnected is not used; the call is made only for its
                // effect.
                Utils.isConnected(NamazActivity.this);
                error.printStackTrace();
            }
        });

            // The request is queued asynchronously, so JSONFetch returns with the dialog still
            // showing.
            MySingleton.getInstance(NamazActivity.this).addToRequestQueue(request);

    }

}
