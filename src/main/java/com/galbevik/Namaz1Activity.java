/*
 * Shows the five daily prayer times for the saved home city and which prayer comes next, using a
 * prayer-times web service and a calculation method chosen with a radio group. onCreate reads the
 * home city and the saved method from SessionManager, restores the radio selection and starts a
 * fetch. A later radio change stores a new method code and fetches again. JSONFetch shows a
 * progress dialog, sends a Volley GET request, and on success fills the five TextViews. It then
 * works out the next prayer by comparing the clock reading taken on create, as an hh.mm number,
 * with each prayer time.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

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

public class Namaz1Activity extends AppCompatActivity {

    private TextView tvCity;
    private TextView tvNamaz1;
    private TextView tvNamaz2;
    private TextView tvNamaz3;
    private TextView tvNamaz4;
    private TextView tvNamaz5;
    /**
     * Receives "Next Namaz" followed by the prayer name and its time, but only when a comparison
     * in JSONFetch has set home_namaz.
     */
    private TextView tvNextNamaz;
    private TextView textView1;
    private TextView textView2;

    /**
     * Replaced by each call to JSONFetch, so onDestroy can only dismiss the dialog from the most
     * recent fetch.
     */
    private ProgressDialog dialog;
    private RadioGroup radioGroup;

    private SessionManager sessionManager;

    /**
     * Read once when the activity is constructed, so current_time does not move forward while the
     * activity stays open, even across later radio-driven fetches.
     */
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    String month = "";
    String year = "";
    String date = "";
    String current_time = "";
    /**
     * Starts empty and is never cleared, so a fetch in which no comparison matches leaves the
     * previous fetch's result on screen.
     */
    String home_namaz = "";
    String home_today = "";
    String home_city = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_namaz1);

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
        month = String.valueOf(calendar.get(Calendar.MONTH)+1);
        year = String.valueOf(calendar.get(Calendar.YEAR));
        date = String.valueOf(calendar.get(Calendar.DATE));
        // This is a 12-hour clock with an AM/PM marker, in English whatever the device's locale,
        // e.g. 1:05 in the afternoon becomes "01.05 PM". The first five characters are later
        // parsed as a number, so that becomes 1.05.
        current_time = new SimpleDateFormat("hh.mm a", Locale.ENGLISH).format(calendar.getTime());

        radioGroup = findViewById(R.id.radioGroup);
        // The listener is attached only after the saved method is restored below, so the check()
        // calls below do not fire it. Only the fetch below runs on start.
        radioGroup.clearCheck();

        // The returned city must be non-null; an empty string skips both the city label and the
        // fetch.
        home_city = sessionManager.getHomeCity();
        if (!home_city.equalsIgnoreCase("")) {
            tvCity.setText(home_city);
            String namaz_method = sessionManager.getNamazMethod();
            // Method code "3" maps to radioButton1 and "2" to radioButton2; any other stored code
            // checks neither button but is still sent to the service unchanged.
            if (namaz_method.equals("3")) {
                radioGroup.check(R.id.radioButton1);
            }
            else if (namaz_method.equals("2")) {
                radioGroup.check(R.id.radioButton2);
            }

            JSONFetch(home_city, namaz_method);
        }


        // The button's text selects the code: "Hanafi" stores "3" and "Shafi" stores "2". Any
        // other text leaves the stored code unchanged, and that stored code is then re-read and
        // fetched again with the city read on create.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                // If the radiobutton that has changed in check state is now checked...

                if (checkedRadioButton != null && checkedId > -1) {

                    String namaz_method;
                    if (checkedRadioButton.getText().toString().equals("Hanafi")) {
                        sessionManager.setNamazMethod("3");
                    }

                    else if(checkedRadioButton.getText().toString().equals("Shafi")) {
                        sessionManager.setNamazMethod("2");
                    }

                    namaz_method = sessionManager.getNamazMethod();
                    JSONFetch( home_city,   namaz_method);
                }

            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled; only the home/up item closes the activity.
        int id = item.getItemId();
        if (id == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissing before the activity is torn down keeps a dialog that is still showing from
        // outliving its window.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }


    //Get Complete Namaz Time List
    private void JSONFetch(final String city, final String namaz_method) {
        // A new dialog is created on every call, and each response or error dismisses the dialog
        // from its own call.
        dialog = new ProgressDialog(this);
        dialog.setMessage("fetching details...");
        dialog.show();

        // The city is percent-encoded because it can hold spaces or non-Latin letters; the method
        // code is appended as stored.
        String Url = "https://muslimsalat.com/"+Uri.encode(city)+".json?key=YOUR_API_KEY&method="+namaz_method;
        // the API key is masked before logging
        Log.e("Kelmo Namaz :",Url.replaceAll("key=[^&]*", "key=***"));

        // Volley delivers both callbacks on the main thread, so the views can be updated directly
        // inside them.
        StringRequest request = new StringRequest(Request.Method.GET, Url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                try{
                    // Wrapping the body in brackets lets it parse as a one-element array whose
                    // element 0 is the response object; a body that is not a JSON object ends in
                    // the JSONException catch.
                    String x_response = "["+ response +"]";
                    JSONArray jsonArray = new JSONArray(x_response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status_code");
                    // The items value is read as a string and parsed again as an array; only its
                    // first entry is used.
                    String namaz_name = jsonObject.getString("items");
                    Log.e("Kelmo Code ",status);

                    JSONArray namaz_obj = new JSONArray(namaz_name);
                    String namaz1 = namaz_obj.getJSONObject(0).getString("fajr");
                    String namaz2 = namaz_obj.getJSONObject(0).getString("dhuhr");
                    String namaz3 = namaz_obj.getJSONObject(0).getString("asr");
                    String namaz4 = namaz_obj.getJSONObject(0).getString("maghrib");
                    String namaz5 = namaz_obj.getJSONObject(0).getString("isha");

                    tvNamaz1.setText(namaz1);
                    tvNamaz2.setText(namaz2);
                    tvNamaz3.setText(namaz3);
                    tvNamaz4.setText(namaz4);
                    tvNamaz5.setText(namaz5);

                    // Each time must have at least five characters; the hour and minute become a
                    // decimal, e.g. "04:35" becomes "04.35" and then 4.35. Minutes become
                    // hundredths, but ordering still holds with two-digit minutes: 4.35 < 4.59 <
                    // 5.00.
                    String namaz_name1 = namaz1.substring(0,5).replace(":",".");
                    String namaz_name2 = namaz2.substring(0,5).replace(":",".");
                    String namaz_name3 = namaz3.substring(0,5).replace(":",".");
                    String namaz_name4 = namaz4.substring(0,5).replace(":",".");
                    String namaz_name5 = namaz5.substring(0,5).replace(":",".");

                    // A local copy of the time taken on create, so that each fetch, such as after a
                    // radio change, finds its AM/PM marker again.
                    String current_time = Namaz1Activity.this.current_time;
                    if (current_time.contains("AM")) {

                        // current_time is overwritten here without its marker, so the PM check
                        // below is false after this branch.
                        current_time =  current_time.substring(0,5);
                        // The 12 o'clock hour after midnight is shifted down, e.g. "12.30" becomes
                        // about 0.30, so it sorts before any morning Fajr time.
                        if (Double.valueOf(current_time) >= 12.00 && Double.valueOf(current_time) < 13.00) {
                            double tempTime = Double.valueOf(current_time) - 12;
                            current_time = String.valueOf(tempTime);
                        }

                        // Before Fajr in the morning, Fajr is next. From Fajr until noon, Dhuhr is.
                        if (Double.valueOf(current_time) < Double.valueOf(namaz_name1)) {
                            home_namaz = "Fajr " + namaz_obj.getJSONObject(0).getString("fajr");
                        } else {
                            home_namaz = "Dhuhr " + namaz_obj.getJSONObject(0).getString("dhuhr");
                        }
                    }

                    // This branch runs only when the creation time carried PM, because the AM
                    // branch removes the marker from the local copy.
                    if (current_time.contains("PM")) {
                        current_time =  current_time.substring(0,5);

                        // In the noon hour, both now and Dhuhr are shifted down by 12. For
                        // example, at 12.05 PM with Dhuhr at 12.15, the values are about 0.05 and
                        // 0.15, so Dhuhr is still next.
                        if (Double.valueOf(current_time) >= 12.00 && Double.valueOf(current_time) < 13.00) {
                            double tempTime = Double.valueOf(current_time) - 12;
                            double tempTime2 = Double.valueOf(namaz_name2) - 12;

                            current_time = String.valueOf(tempTime);

                            String tempTime2_String = String.valueOf(tempTime2);


                            if (Double.valueOf(tempTime2_String) >= Double.valueOf(current_time)) {
                                home_namaz = "Dhuhr " + namaz_obj.getJSONObject(0).getString("dhuhr");
                            } else {

                                if (Double.valueOf(current_time) > Double.valueOf(tempTime2_String) && Double.valueOf(current_time) < Double.valueOf(namaz_name3)) {
                                    home_namaz = "Asr " + namaz_obj.getJSONObject(0).getString("asr");
                                }

                                if (Double.valueOf(current_time) > Double.valueOf(namaz_name3) && Double.valueOf(current_time) < Double.valueOf(namaz_name4)) {
                                    home_namaz = "Maghrib " + namaz_obj.getJSONObject(0).getString("maghrib");
                                }


                                if (Double.valueOf(current_time) > Double.valueOf(namaz_name4) && Double.valueOf(current_time) < Double.valueOf(namaz_name5)) {
                                    home_namaz = "Isha " + namaz_obj.getJSONObject(0).getString("isha");
                                }

                                // Past Isha, this noon-hour path keeps Isha as the next prayer,
                                // the same as the interval check above.
                                if (Double.valueOf(current_time) > Double.valueOf(namaz_name5)) {
                                    home_namaz = "Isha " + namaz_obj.getJSONObject(0).getString("isha");
                                }

                            }


                        } else {

                            // Outside the noon hour, a Dhuhr time of 12 or later is brought onto
                            // the 12-hour scale, e.g. 13.10 becomes about 1.10, before it is
                            // compared with the PM clock.
                            if (Double.valueOf(namaz_name2) >= 12.00) {
                                namaz_name2 = String.valueOf(Double.valueOf(namaz_name2) - 12);
                            }

                            // These checks are independent, and a later match overwrites an
                            // earlier one; a time equal to a prayer time matches none of the
                            // strict comparisons and keeps the previous home_namaz.
                            if (Double.valueOf(current_time) < Double.valueOf(namaz_name2)) {
                                home_namaz = "Dhuhr " + namaz_obj.getJSONObject(0).getString("dhuhr");
                            }

                            if (Double.valueOf(current_time) > Double.valueOf(namaz_name2) && Double.valueOf(current_time) < Double.valueOf(namaz_name3)) {
                                home_namaz = "Asr " + namaz_obj.getJSONObject(0).getString("asr");
                            }

                            if (Double.valueOf(current_time) > Double.valueOf(namaz_name3) && Double.valueOf(current_time) < Double.valueOf(namaz_name4)) {
                                home_namaz = "Maghrib " + namaz_obj.getJSONObject(0).getString("maghrib");
                            }


                            if (Double.valueOf(current_time) > Double.valueOf(namaz_name4) && Double.valueOf(current_time) < Double.valueOf(namaz_name5)) {
                                home_namaz = "Isha " + namaz_obj.getJSONObject(0).getString("isha");
                            }

                            // Past Isha, the next prayer is Fajr, except at exactly 12.00.
                            if (Double.valueOf(current_time) > Double.valueOf(namaz_name5) && Double.valueOf(current_time) != 12.00) {

                                home_namaz = "Fajr " + namaz_obj.getJSONObject(0).getString("fajr");

                            }



                        }


                    }

                    // The label is left untouched until some branch in this or an earlier fetch
                    // has set a value.
                    if (!home_namaz.equals("")) {
                        tvNextNamaz.setText("Next Namaz\n"+home_namaz);
                    }

                }catch (JSONException e){
                    // Parse errors are only logged; the dialog was already dismissed at the top of
                    // onResponse, so it cannot stay on screen.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The return value of Utils.isConnected is not used; the call is made only for its
                // effect.
                dialog.dismiss();
                Utils.isConnected(Namaz1Activity.this);
                error.printStackTrace();
            }
        });

        // The request runs asynchronously, so JSONFetch returns at once while the dialog stays up
        // until a callback dismisses it.
        MySingleton.getInstance(Namaz1Activity.this).addToRequestQueue(request);

    }

}
