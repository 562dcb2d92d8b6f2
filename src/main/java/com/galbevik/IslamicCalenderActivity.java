/*
 * Shows one Hijri month as a grid of day cells. Each cell shows the Hijri day number, the matching
 * Gregorian day with its short month name, and a colour that marks holidays. onCreate binds the
 * views and reads the home city and the stored Hijri month and year from the session, then calls
 * JSONFetch. JSONFetch downloads the month's days, pads them so the first day sits under its
 * weekday, and writes them into the cells. After each render a GetTodayDate task requests the
 * current Gregorian month for the home city, finds today's Hijri day in the padded list and stores
 * its index in today_pos; setToday shades that cell only while is_month is zero. The arrow buttons
 * step hijri_month and hijri_year and fetch again, and ClearToday removes the previous shading
 * before each new render.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.galbevik.Model.Holiday;
import com.galbevik.Model.ICalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are read and written by onCreate, the two arrow click handlers, and the response
 * callbacks of JSONFetch and GetTodayDate, so a value such as today_pos reflects whichever of
 * those ran last.
 */
public class IslamicCalenderActivity extends AppCompatActivity {

    /**
     * Hijri day labels of the 37 grid cells, numbered in grid order. JSONFetch writes tvDate1 to
     * tvDate36 from the padded day list, then finds the same views again by name to recolour them
     * for holidays.
     */
    private TextView tvDate1,tvDate2,tvDate3,tvDate4,tvDate5,tvDate6,tvDate7,tvDate8,tvDate9,tvDate10,tvDate11,tvDate12,tvDate13,tvDate14,tvDate15,tvDate16,tvDate17,tvDate18,tvDate19,tvDate20,tvDate21,tvDate22,tvDate23,tvDate24,tvDate25,tvDate26,tvDate27,tvDate28,tvDate29,tvDate30,tvDate31,tvDate32,tvDate33,tvDate34,tvDate35,tvDate36,tvDate37;
    /**
     * Background containers of the same 37 cells. setToday and ClearToday change only the
     * background colour of the single container chosen by today_pos.
     */
    private LinearLayout llDate1,llDate2,llDate3,llDate4,llDate5,llDate6,llDate7,llDate8,llDate9,llDate10,llDate11,llDate12,llDate13,llDate14,llDate15,llDate16,llDate17,llDate18,llDate19,llDate20,llDate21,llDate22,llDate23,llDate24,llDate25,llDate26,llDate27,llDate28,llDate29,llDate30,llDate31,llDate32,llDate33,llDate34,llDate35,llDate36,llDate37;
    /**
     * Gregorian labels of the same cells. Each gets the Gregorian day and the three-letter month
     * joined by a space, so a padding cell shows a lone space.
     */
    private TextView tvIDate1,tvIDate2,tvIDate3,tvIDate4,tvIDate5,tvIDate6,tvIDate7,tvIDate8,tvIDate9,tvIDate10,tvIDate11,tvIDate12,tvIDate13,tvIDate14,tvIDate15,tvIDate16,tvIDate17,tvIDate18,tvIDate19,tvIDate20,tvIDate21,tvIDate22,tvIDate23,tvIDate24,tvIDate25,tvIDate26,tvIDate27,tvIDate28,tvIDate29,tvIDate30,tvIDate31,tvIDate32,tvIDate33,tvIDate34,tvIDate35,tvIDate36,tvIDate37;

    /**
     * tvMonth and tvYear show the Hijri month name and year from the response. tvMonth1 and
     * tvMonth2 show the Gregorian month and year of the first and last day, which together read as
     * a range.
     */
    private TextView tvYear,tvMonth,tvMonth1,tvMonth2;
    private RelativeLayout imgPrevious,imgNext;
    /**
     * year and month are the current Gregorian year and month number; they are set once in
     * onCreate and used only in the GetTodayDate request. hijri_year and hijri_month name the
     * Hijri month on screen as decimal strings, and the arrow handlers change them. An empty Hijri
     * value blocks every fetch.
     */
    private String year = "", month = "",hijri_year = "", hijri_month = "";
    /**
     * Display list rebuilt on each response: leading blanks, then the month's days, then trailing
     * blanks. Index i goes to cell i+1.
     */
    private ArrayList<ICalendar> allDays;
    /**
     * The month's days in response order, without padding. It is filled first and then copied into
     * allDays between the blanks.
     */
    private ArrayList<ICalendar> allDays_1;
    private ArrayList<Holiday> holidays;
    /**
     * Progress dialog of the latest fetch. JSONFetch replaces it on each call; its response or
     * error callback dismisses it, and so does onDestroy.
     */
    private ProgressDialog dialog;
    /**
     * Source of the home city and the stored Hijri month and year read in onCreate.
     */
    private SessionManager sessionManager;

    /**
     * Read once when the activity is created, in the device's default time zone. Stepping to
     * another month never changes it.
     */
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    /**
     * date is today's day of the month as a string. GetTodayDate uses date minus one as an index
     * into its list of days.
     */
    String date = "", current_time = "";
    /**
     * Net number of months stepped away from the month loaded at start. Next adds one and previous
     * subtracts one, so going forward and then back returns it to zero. Today's cell is shaded
     * only at zero.
     */
    private int is_month;
    /**
     * home_city comes from the session and is URL-encoded into the GetTodayDate request. today_pos
     * is the index in allDays of today's Hijri day as a decimal string, or empty when no index is
     * known.
     */
    private String home_city = "",today_pos = "";
    /**
     * Binds every view, attaches the arrow listeners, then reads the Gregorian date and the
     * session values. The first fetch starts only when all three session values are present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_islamic_calender);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow shown here is handled in onOptionsItemSelected, where it closes the
        // activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Calender");

        // Each view is looked up once and kept in its field. The IDs tvDate1 to tvDate37 must
        // exist in activity_islamic_calender, and the holiday colouring looks up tvDate1 to
        // tvDate36 again by name.
        tvDate1 = findViewById(R.id.tvDate1);
        tvDate2 = findViewById(R.id.tvDate2);
        tvDate3 = findViewById(R.id.tvDate3);
        tvDate4 = findViewById(R.id.tvDate4);
        tvDate5 = findViewById(R.id.tvDate5);
        tvDate6 = findViewById(R.id.tvDate6);
        tvDate7 = findViewById(R.id.tvDate7);
        tvDate8 = findViewById(R.id.tvDate8);
        tvDate9 = findViewById(R.id.tvDate9);
        tvDate10 = findViewById(R.id.tvDate10);
        tvDate11 = findViewById(R.id.tvDate11);
        tvDate12 = findViewById(R.id.tvDate12);
        tvDate13 = findViewById(R.id.tvDate13);
        tvDate14 = findViewById(R.id.tvDate14);
        tvDate15 = findViewById(R.id.tvDate15);
        tvDate16 = findViewById(R.id.tvDate16);
        tvDate17 = findViewById(R.id.tvDate17);
        tvDate18 = findViewById(R.id.tvDate18);
        tvDate19 = findViewById(R.id.tvDate19);
        tvDate20 = findViewById(R.id.tvDate20);
        tvDate21 = findViewById(R.id.tvDate21);
        tvDate22 = findViewById(R.id.tvDate22);
        tvDate23 = findViewById(R.id.tvDate23);
        tvDate24 = findViewById(R.id.tvDate24);
        tvDate25 = findViewById(R.id.tvDate25);
        tvDate26 = findViewById(R.id.tvDate26);
        tvDate27 = findViewById(R.id.tvDate27);
        tvDate28 = findViewById(R.id.tvDate28);
        tvDate29 = findViewById(R.id.tvDate29);
        tvDate30 = findViewById(R.id.tvDate30);
        tvDate31 = findViewById(R.id.tvDate31);
        tvDate32 = findViewById(R.id.tvDate32);
        tvDate33 = findViewById(R.id.tvDate33);
        tvDate34 = findViewById(R.id.tvDate34);
        tvDate35 = findViewById(R.id.tvDate35);
        tvDate36 = findViewById(R.id.tvDate36);
        tvDate37 = findViewById(R.id.tvDate37);

        llDate1 = findViewById(R.id.llDate1);
        llDate2 = findViewById(R.id.llDate2);
        llDate3 = findViewById(R.id.llDate3);
        llDate4 = findViewById(R.id.llDate4);
        llDate5 = findViewById(R.id.llDate5);
        llDate6 = findViewById(R.id.llDate6);
        llDate7 = findViewById(R.id.llDate7);
        llDate8 = findViewById(R.id.llDate8);
        llDate9 = findViewById(R.id.llDate9);
        llDate10 = findViewById(R.id.llDate10);
        llDate11 = findViewById(R.id.llDate11);
        llDate12 = findViewById(R.id.llDate12);
        llDate13 = findViewById(R.id.llDate13);
        llDate14 = findViewById(R.id.llDate14);
        llDate15 = findViewById(R.id.llDate15);
        llDate16 = findViewById(R.id.llDate16);
        llDate17 = findViewById(R.id.llDate17);
        llDate18 = findViewById(R.id.llDate18);
        llDate19 = findViewById(R.id.llDate19);
        llDate20 = findViewById(R.id.llDate20);
        llDate21 = findViewById(R.id.llDate21);
        llDate22 = findViewById(R.id.llDate22);
        llDate23 = findViewById(R.id.llDate23);
        llDate24 = findViewById(R.id.llDate24);
        llDate25 = findViewById(R.id.llDate25);
        llDate26 = findViewById(R.id.llDate26);
        llDate27 = findViewById(R.id.llDate27);
        llDate28 = findViewById(R.id.llDate28);
        llDate29 = findViewById(R.id.llDate29);
        llDate30 = findViewById(R.id.llDate30);
        llDate31 = findViewById(R.id.llDate31);
        llDate32 = findViewById(R.id.llDate32);
        llDate33 = findViewById(R.id.llDate33);
        llDate34 = findViewById(R.id.llDate34);
        llDate35 = findViewById(R.id.llDate35);
        llDate36 = findViewById(R.id.llDate36);
        llDate37 = findViewById(R.id.llDate37);

        tvIDate1 = findViewById(R.id.tvIDate1);
        tvIDate2 = findViewById(R.id.tvIDate2);
        tvIDate3 = findViewById(R.id.tvIDate3);
        tvIDate4 = findViewById(R.id.tvIDate4);
        tvIDate5 = findViewById(R.id.tvIDate5);
        tvIDate6 = findViewById(R.id.tvIDate6);
        tvIDate7 = findViewById(R.id.tvIDate7);
        tvIDate8 = findViewById(R.id.tvIDate8);
        tvIDate9 = findViewById(R.id.tvIDate9);
        tvIDate10 = findViewById(R.id.tvIDate10);
        tvIDate11 = findViewById(R.id.tvIDate11);
        tvIDate12 = findViewById(R.id.tvIDate12);
        tvIDate13 = findViewById(R.id.tvIDate13);
        tvIDate14 = findViewById(R.id.tvIDate14);
        tvIDate15 = findViewById(R.id.tvIDate15);
        tvIDate16 = findViewById(R.id.tvIDate16);
        tvIDate17 = findViewById(R.id.tvIDate17);
        tvIDate18 = findViewById(R.id.tvIDate18);
        tvIDate19 = findViewById(R.id.tvIDate19);
        tvIDate20 = findViewById(R.id.tvIDate20);
        tvIDate21 = findViewById(R.id.tvIDate21);
        tvIDate22 = findViewById(R.id.tvIDate22);
        tvIDate23 = findViewById(R.id.tvIDate23);
        tvIDate24 = findViewById(R.id.tvIDate24);
        tvIDate25 = findViewById(R.id.tvIDate25);
        tvIDate26 = findViewById(R.id.tvIDate26);
        tvIDate27 = findViewById(R.id.tvIDate27);
        tvIDate28 = findViewById(R.id.tvIDate28);
        tvIDate29 = findViewById(R.id.tvIDate29);
        tvIDate30 = findViewById(R.id.tvIDate30);
        tvIDate31 = findViewById(R.id.tvIDate31);
        tvIDate32 = findViewById(R.id.tvIDate32);
        tvIDate33 = findViewById(R.id.tvIDate33);
        tvIDate34 = findViewById(R.id.tvIDate34);
        tvIDate35 = findViewById(R.id.tvIDate35);
        tvIDate36 = findViewById(R.id.tvIDate36);
        tvIDate37 = findViewById(R.id.tvIDate37);

        tvYear = findViewById(R.id.tvYear);
        tvMonth = findViewById(R.id.tvMonth);
        tvMonth1 = findViewById(R.id.tvMonth1);
        tvMonth2 = findViewById(R.id.tvMonth2);

        imgPrevious = findViewById(R.id.imgPrevious);
        imgNext = findViewById(R.id.imgNext);
        // listener() uses imgPrevious and imgNext at once, so it must run after both are found.
        // The handlers read the Hijri fields only when clicked, after onCreate has set them.
        listener();

        // The lists must exist before any response arrives, because the response callback clears
        // them first.
        allDays = new ArrayList<>();
        allDays_1 = new ArrayList<>();
        holidays = new ArrayList<>();

        sessionManager = new SessionManager(this);

        // Calendar.MONTH counts from zero, so one is added: January becomes "1".
        month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        year = String.valueOf(calendar.get(Calendar.YEAR));
        date = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        home_city = sessionManager.getHomeCity();

        // The arrow handlers parse both with Integer.valueOf, so a non-empty stored value must be
        // a whole number.
        hijri_month = sessionManager.getHijriMonth();
        hijri_year = sessionManager.getHijriYear();

        // Without a home city and a stored Hijri month and year, nothing is fetched and the grid
        // is left untouched. Without the Hijri values the arrow handlers do nothing either.
        if (!home_city.equals("") && !hijri_month.equals("") && !hijri_year.equals("")){
            JSONFetch();
        }
    }

    /**
     * Attaches the next and previous handlers. Each one steps the Hijri month by one, rolling the
     * year over where needed, and updates is_month. It stores the new values back in the fields
     * and calls JSONFetch. The grid changes only when that response arrives.
     */
    public void listener(){
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no month loaded there is nothing to step from, and Integer.valueOf("")
                // would throw a NumberFormatException.
                if (hijri_month.equals("") || hijri_year.equals("")) return;
                // is_month is updated before the fetch, so the later GetTodayDate callback sees
                // the new offset when it decides whether to shade today.
                is_month++;
                // hijri_month and hijri_year hold integers here. Month 12 rolls over to month 1 of
                // the next year: 12/1445 becomes 1/1446.
                int hMonth =  Integer.valueOf(hijri_month) + 1;
                int hYear =  Integer.valueOf(hijri_year);
                if (hMonth == 13){
                    hMonth = 1;
                    hYear = hYear + 1;
                }
                hijri_month = String.valueOf(hMonth);
                hijri_year = String.valueOf(hYear);
                // home_city can still be empty here. In that case the new month is stored but
                // nothing is fetched.
                if (!home_city.equals("") && !hijri_month.equals("") && !hijri_year.equals("")){
                    JSONFetch();
                }
            }
        });
        imgPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the next handler.
                if (hijri_month.equals("") || hijri_year.equals("")) return;
                is_month--;
                // Month 1 steps to 0, which the check below turns into month 12 of the previous
                // year: 1/1446 becomes 12/1445.
                int hMonth =  Integer.valueOf(hijri_month) - 1;
                int hYear =  Integer.valueOf(hijri_year);
                if (hMonth <= 0){
                    hYear = hYear - 1;
                    hMonth = 12;
                }
                hijri_month = String.valueOf(hMonth);
                hijri_year = String.valueOf(hYear);
                if (!home_city.equals("") && !hijri_month.equals("") && !hijri_year.equals("")){
                    JSONFetch();
                }
            }
        });
    }

    /**
     * Only the toolbar's up button, android.R.id.home, is handled, and it closes the activity.
     * Every item, handled or not, is reported as consumed by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }

    /**
     * Dismisses a dialog that may still be showing if the activity is destroyed before its request
     * completes.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Downloads the Gregorian dates of the month hijri_month/hijri_year and renders them. The
     * response listener resets the grid state, parses the JSON, builds allDays, writes cells 1 to
     * 36 and then starts GetTodayDate. The error listener only dismisses the dialog and passes the
     * activity to Utils.isConnected.
     */
    private void JSONFetch(){
        // Each fetch creates a new dialog, and the field points to the newest one.
        dialog = new ProgressDialog(this);
        dialog.setMessage("fetching calender..");
        dialog.show();
        // Both values are inserted as they stand. After any arrow click they are whole numbers.
        String url = "http://api.aladhan.com/v1/hToGCalendar/"+hijri_month+"/"+hijri_year;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Dismissed first, so the dialog closes even when the parsing below fails.
                dialog.dismiss();
                // The lists are cleared before parsing. If a JSONException is thrown later, they
                // stay empty or partly filled and the cells keep the previous month's text.
                allDays.clear();
                allDays_1.clear();
                // This must run before today_pos is reset two lines down. ClearToday uses the old
                // index to give the previously shaded cell its normal colour back.
                ClearToday();
                holidays.clear();
                today_pos = "";
                try{
                    // The body is wrapped in brackets and read as a one-element array whose first
                    // element is the response object. Every nested object below is read the same
                    // way: turned to text, wrapped and parsed again.
                    String main = "["+response+"]";
                    JSONArray jsonArray = new JSONArray(main);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String code = jsonObject.getString("status");
                    // data is read as text and parsed again as an array of day objects, in the
                    // order of the Hijri month's days.
                    String data = jsonObject.getString("data");
                    Log.e("Tavin Code ",code);
                    JSONArray jsonArray_data = new JSONArray(data);

                    // Element 0 is the first day of the month. Its Gregorian weekday decides the
                    // padding, and its Hijri part gives the month header.
                    String getHijri = jsonArray_data.getJSONObject(0).get("hijri").toString();
                    String getGregorian = jsonArray_data.getJSONObject(0).get("gregorian").toString();

                    String mainHijri = "["+ getHijri +"]";
                    JSONArray jsonArrayHijri = new JSONArray(mainHijri);

                    String mainGregorian = "["+ getGregorian +"]";
                    JSONArray jsonArrayGregorian = new JSONArray(mainGregorian);

                    // weekday is an object whose "en" field holds an English name such as
                    // "Wednesday". The branches below compare it without regard to case.
                    String weekDay = jsonArrayGregorian.getJSONObject(0).get("weekday").toString();
                    String _mainWeekDay = "["+ weekDay +"]";
                    JSONArray jsonArrayWeekDay = new JSONArray(_mainWeekDay);
                    weekDay = jsonArrayWeekDay.getJSONObject(0).get("en").toString();

                    // The first day's Hijri object is parsed again from its text form to read the
                    // year and the month's English name.
                    String mainHijriYM = "["+ jsonArray_data.getJSONObject(0).getString("hijri") +"]";
                    JSONArray jsonArrayHijriYM = new JSONArray(mainHijriYM);

                    String getHallYear = jsonArrayHijriYM.getJSONObject(0).getString("year");
                    Log.e("Tavin year ",getHallYear);

                    String getHallMonth = "["+ jsonArrayHijriYM.getJSONObject(0).getString("month") +"]";
                    // This local month hides the field month only inside this callback, so the
                    // Gregorian month number that GetTodayDate uses is not changed.
                    String month = new JSONArray(getHallMonth).getJSONObject(0).getString("en");
                    Log.e("Tavin month ", month);
                    tvMonth.setText(month);
                    tvYear.setText(getHallYear);

                    // One pass over every day. Each pass reads the Hijri day, the Gregorian day,
                    // the Hijri holidays array as text, and the Gregorian month name.
                    for (int i=0 ;i<jsonArray_data.length();i++){

                        String hijri  = jsonArray_data.getJSONObject(i).get("hijri").toString();
                        String gregorian  = jsonArray_data.getJSONObject(i).get("gregorian").toString();

                        String mainHijri1 = "["+ hijri +"]";
                        String mainGregorian1 = "["+ gregorian +"]";
                        JSONArray jsonArrayHijri1 = new JSONArray(mainHijri1);
                        JSONArray jsonArrayGregorian1 = new JSONArray(mainGregorian1);

                        String hijri_day = jsonArrayHijri1.getJSONObject(0).getString("day");
                        String day = jsonArrayGregorian1.getJSONObject(0).getString("day");
                        // The holidays array is kept as JSON text, so a day with no holidays holds
                        // "[]". The colouring below tests the length of that text.
                        String holiday = jsonArrayHijri1.getJSONObject(0).getString("holidays");

                        String _mainMonth1 = "["+ jsonArrayGregorian1.getJSONObject(0).get("month").toString() +"]";
                        JSONArray jsonArrayMonth1 = new JSONArray(_mainMonth1);
                        // Only the first three letters of the English month name are kept, for the
                        // small cell label.
                        String getMonth1 = jsonArrayMonth1.getJSONObject(0).getString("en").substring(0,3);

                        // The first day gives the start of the Gregorian range shown in tvMonth1.
                        if (i==0){
                            String getMonth1Full= jsonArrayMonth1.getJSONObject(0).getString("en");
                            String _year1= jsonArrayGregorian1.getJSONObject(0).get("year").toString();
                            tvMonth1.setText(getMonth1Full+" "+_year1);
                        }
                        // The last day (index 28 or 29) gives the Gregorian month and year that
                        // end the range shown in tvMonth2.
                        if (i==jsonArray_data.length()-1){
                            String getMonth1Full= jsonArrayMonth1.getJSONObject(0).getString("en");
                            String _year1= jsonArrayGregorian1.getJSONObject(0).get("year").toString();
                            tvMonth2.setText("- "+getMonth1Full+" "+_year1);
                        }
                        // The constructor takes the Hijri day, the Gregorian day, the short
                        // Gregorian month and the holidays text, in that order. The getters used
                        // when writing cells read them back in the same meaning.
                        allDays_1.add(new ICalendar(hijri_day,day,getMonth1,holiday));
                    }

                    // pad the grid so the first day lands under its weekday
                    if (weekDay.equalsIgnoreCase("Monday")) {
                        // Leading blanks count from Sunday: Monday gets one, Tuesday two and so on
                        // up to Saturday with six, and Sunday gets none. So the first grid column
                        // is Sunday.
                        allDays.add(new ICalendar("","","",""));
                    } else if (weekDay.equalsIgnoreCase("Tuesday")) {
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    } else if (weekDay.equalsIgnoreCase("Wednesday")) {
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    } else if (weekDay.equalsIgnoreCase("Thursday")) {
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    }  else if (weekDay.equalsIgnoreCase("Friday")) {
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    } else if(weekDay.equalsIgnoreCase("Saturday")){
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    } else if(weekDay.equalsIgnoreCase("Sunday")){
                    }
                    // The month's days follow the leading blanks, so day one sits at an index
                    // equal to the blank count.
                    allDays.addAll(allDays_1);
                    // For each named weekday the trailing blanks are six minus the leading ones
                    // (Monday 5, Sunday 6, Saturday 0), so a 30-day month gives 36 entries. A
                    // weekday name that matches no branch adds no blanks on either side, and the
                    // loop below fills up to 36.
                    if (weekDay.equalsIgnoreCase("Monday")) {
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    } else if (weekDay.equalsIgnoreCase("Tuesday")) {
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    } else if (weekDay.equalsIgnoreCase("Wednesday")) {
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    } else if (weekDay.equalsIgnoreCase("Thursday")) {
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    }  else if (weekDay.equalsIgnoreCase("Friday")) {
                        allDays.add(new ICalendar("","","",""));
                    } else if(weekDay.equalsIgnoreCase("Saturday")){

                    } else if(weekDay.equalsIgnoreCase("Sunday")){
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                        allDays.add(new ICalendar("","","",""));
                    }
                    Log.e("Tavin Total",String.valueOf(allDays.size()));
                    Log.e("Tavin Calender ","WeekDay "+weekDay);
                    // A 29-day month gets one more trailing blank, so the padded list always has
                    // 36 entries and fills cells 1 to 36. Example: a 30-day month starting on a
                    // Wednesday gives 3 blanks, then days in cells 4 to 33, then 3 blanks.
                    // tvDate37 and tvIDate37 are never written here.
                    while (allDays.size() < 36) allDays.add(new ICalendar("","","",""));
                    // Guards the fixed writes below. If the list holds more than 36 entries, no
                    // cell is written and nothing is recoloured, but GetTodayDate still starts.
                    if (allDays.size()==36){
                        // Index i of allDays goes to cell i+1. Padding cells get empty text, which
                        // clears whatever the previous month left there.
                        tvDate1.setText(allDays.get(0).getHijri_day());
                        tvDate2.setText(allDays.get(1).getHijri_day());
                        tvDate3.setText(allDays.get(2).getHijri_day());
                        tvDate4.setText(allDays.get(3).getHijri_day());
                        tvDate5.setText(allDays.get(4).getHijri_day());
                        tvDate6.setText(allDays.get(5).getHijri_day());
                        tvDate7.setText(allDays.get(6).getHijri_day());
                        tvDate8.setText(allDays.get(7).getHijri_day());
                        tvDate9.setText(allDays.get(8).getHijri_day());
                        tvDate10.setText(allDays.get(9).getHijri_day());
                        tvDate11.setText(allDays.get(10).getHijri_day());
                        tvDate12.setText(allDays.get(11).getHijri_day());
                        tvDate13.setText(allDays.get(12).getHijri_day());
                        tvDate14.setText(allDays.get(13).getHijri_day());
                        tvDate15.setText(allDays.get(14).getHijri_day());
                        tvDate16.setText(allDays.get(15).getHijri_day());
                        tvDate17.setText(allDays.get(16).getHijri_day());
                        tvDate18.setText(allDays.get(17).getHijri_day());
                        tvDate19.setText(allDays.get(18).getHijri_day());
                        tvDate20.setText(allDays.get(19).getHijri_day());
                        tvDate21.setText(allDays.get(20).getHijri_day());
                        tvDate22.setText(allDays.get(21).getHijri_day());
                        tvDate23.setText(allDays.get(22).getHijri_day());
                        tvDate24.setText(allDays.get(23).getHijri_day());
                        tvDate25.setText(allDays.get(24).getHijri_day());
                        tvDate26.setText(allDays.get(25).getHijri_day());
                        tvDate27.setText(allDays.get(26).getHijri_day());
                        tvDate28.setText(allDays.get(27).getHijri_day());
                        tvDate29.setText(allDays.get(28).getHijri_day());
                        tvDate30.setText(allDays.get(29).getHijri_day());
                        tvDate31.setText(allDays.get(30).getHijri_day());
                        tvDate32.setText(allDays.get(31).getHijri_day());
                        tvDate33.setText(allDays.get(32).getHijri_day());
                        tvDate34.setText(allDays.get(33).getHijri_day());
                        tvDate35.setText(allDays.get(34).getHijri_day());
                        tvDate36.setText(allDays.get(35).getHijri_day());

                        // The Gregorian label joins the day and the short month with a space:
                        // Gregorian day "5" of March shows "5 Mar".
                        tvIDate1.setText(allDays.get(0).getEnglish_day()+" "+allDays.get(0).getEnglish_month());
                        tvIDate2.setText(allDays.get(1).getEnglish_day()+" "+allDays.get(1).getEnglish_month());
                        tvIDate3.setText(allDays.get(2).getEnglish_day()+" "+allDays.get(2).getEnglish_month());
                        tvIDate4.setText(allDays.get(3).getEnglish_day()+" "+allDays.get(3).getEnglish_month());
                        tvIDate5.setText(allDays.get(4).getEnglish_day()+" "+allDays.get(4).getEnglish_month());
                        tvIDate6.setText(allDays.get(5).getEnglish_day()+" "+allDays.get(5).getEnglish_month());
                        tvIDate7.setText(allDays.get(6).getEnglish_day()+" "+allDays.get(6).getEnglish_month());
                        tvIDate8.setText(allDays.get(7).getEnglish_day()+" "+allDays.get(7).getEnglish_month());
                        tvIDate9.setText(allDays.get(8).getEnglish_day()+" "+allDays.get(8).getEnglish_month());
                        tvIDate10.setText(allDays.get(9).getEnglish_day()+" "+allDays.get(9).getEnglish_month());
                        tvIDate11.setText(allDays.get(10).getEnglish_day()+" "+allDays.get(10).getEnglish_month());
                        tvIDate12.setText(allDays.get(11).getEnglish_day()+" "+allDays.get(11).getEnglish_month());
                        tvIDate13.setText(allDays.get(12).getEnglish_day()+" "+allDays.get(12).getEnglish_month());
                        tvIDate14.setText(allDays.get(13).getEnglish_day()+" "+allDays.get(13).getEnglish_month());
                        tvIDate15.setText(allDays.get(14).getEnglish_day()+" "+allDays.get(14).getEnglish_month());
                        tvIDate16.setText(allDays.get(15).getEnglish_day()+" "+allDays.get(15).getEnglish_month());
                        tvIDate17.setText(allDays.get(16).getEnglish_day()+" "+allDays.get(16).getEnglish_month());
                        tvIDate18.setText(allDays.get(17).getEnglish_day()+" "+allDays.get(17).getEnglish_month());
                        tvIDate19.setText(allDays.get(18).getEnglish_day()+" "+allDays.get(18).getEnglish_month());
                        tvIDate20.setText(allDays.get(19).getEnglish_day()+" "+allDays.get(19).getEnglish_month());
                        tvIDate21.setText(allDays.get(20).getEnglish_day()+" "+allDays.get(20).getEnglish_month());
                        tvIDate22.setText(allDays.get(21).getEnglish_day()+" "+allDays.get(21).getEnglish_month());
                        tvIDate23.setText(allDays.get(22).getEnglish_day()+" "+allDays.get(22).getEnglish_month());
                        tvIDate24.setText(allDays.get(23).getEnglish_day()+" "+allDays.get(23).getEnglish_month());
                        tvIDate25.setText(allDays.get(24).getEnglish_day()+" "+allDays.get(24).getEnglish_month());
                        tvIDate26.setText(allDays.get(25).getEnglish_day()+" "+allDays.get(25).getEnglish_month());
                        tvIDate27.setText(allDays.get(26).getEnglish_day()+" "+allDays.get(26).getEnglish_month());
                        tvIDate28.setText(allDays.get(27).getEnglish_day()+" "+allDays.get(27).getEnglish_month());
                        tvIDate29.setText(allDays.get(28).getEnglish_day()+" "+allDays.get(28).getEnglish_month());
                        tvIDate30.setText(allDays.get(29).getEnglish_day()+" "+allDays.get(29).getEnglish_month());
                        tvIDate31.setText(allDays.get(30).getEnglish_day()+" "+allDays.get(30).getEnglish_month());
                        tvIDate32.setText(allDays.get(31).getEnglish_day()+" "+allDays.get(31).getEnglish_month());
                        tvIDate33.setText(allDays.get(32).getEnglish_day()+" "+allDays.get(32).getEnglish_month());
                        tvIDate34.setText(allDays.get(33).getEnglish_day()+" "+allDays.get(33).getEnglish_month());
                        tvIDate35.setText(allDays.get(34).getEnglish_day()+" "+allDays.get(34).getEnglish_month());
                        tvIDate36.setText(allDays.get(35).getEnglish_day()+" "+allDays.get(35).getEnglish_month());

                        // A day whose holidays list is not empty ("[]") shows its Hijri day in the
                        // holiday colour.
                        for (int i = 0; i < 36; i++) {
                            // getIdentifier resolves "tvDate1" to "tvDate36" to view IDs at
                            // runtime, reaching the same views as the fields. Every cell is set on
                            // each render, either to black or to the holiday colour, so no colour
                            // carries over from the previous month.
                            TextView tvDate = findViewById(getResources().getIdentifier("tvDate" + (i + 1), "id", getPackageName()));
                            tvDate.setTextColor(getResources().getColor(allDays.get(i).getHijri_holiday().length() > 2 ? R.color.colorHoliday : R.color.black));
                        }

                    }

                    // Started after the cells are written, so the index it finds refers to the
                    // allDays just built. The task receives the home city; the Gregorian month and
                    // year come from the outer fields.
                    new GetTodayDate(home_city).execute();

                }catch (JSONException e){
                    // A parse failure is only printed. By then the dialog is gone and today_pos is
                    // empty, and GetTodayDate is not started, so no cell is shaded.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Utils.isConnected receives the activity, and its return value is not used here.
                Utils.isConnected(IslamicCalenderActivity.this);
                error.printStackTrace();
            }
        });
        // The request goes onto the shared queue from MySingleton, and the callbacks above run
        // when it completes.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Looks up today's position in the grid. doInBackground only builds and queues a Volley
     * request and returns null at once, so onPostExecute receives null and does nothing beyond the
     * superclass. The actual work happens in the request's response listener.
     */
    class GetTodayDate extends AsyncTask<String,String,String> {

        /**
         * A copy of the home city taken when the task is created, so a later change to the outer
         * field does not affect this request.
         */
        String home_city;
        GetTodayDate(String home_city){
            this.home_city = home_city;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... voids) {

            // Asks for the current Gregorian month and year, set in onCreate, for the home city,
            // whatever Hijri month is on screen. The address is URL-encoded with Uri.encode.
            String url = "http://api.aladhan.com/v1/calendarByAddress?address="+Uri.encode(home_city)+"&method=4&month="+month+"&year="+year;
            Log.e("Tavin namaz :",url);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        String main = "["+response+"]";
                        JSONArray jsonArray = new JSONArray(main);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        String code = jsonObject.getString("status");
                        String data = jsonObject.getString("data");
                        Log.e("Tavin Code ",code);
                        JSONArray jsonArray_data = new JSONArray(data);

                        // The data array holds one object per Gregorian day, so date minus one
                        // selects today: day 15 reads element 14. That element's "date" object
                        // holds a "hijri" object whose "day" is today's Hijri day.
                        String getGregorian = jsonArray_data.getJSONObject(Integer.valueOf(date) - 1).get("date").toString();
                        String mainGreg= "["+ getGregorian +"]";
                        String getHijri = new JSONArray(mainGreg).getJSONObject(0).getString("hijri");

                        String mainHijri = "["+ getHijri +"]";
                        String hijriDay = new JSONArray(mainHijri).getJSONObject(0).getString("day");
                        Log.e("Tavin day ",hijriDay);

                        // Scans the padded list for a cell whose Hijri day equals today's,
                        // comparing parsed values rather than text. If several cells match, the
                        // last index wins.
                        for (int i = 0;i<allDays.size();i++){
                            String allHijriDay = allDays.get(i).getHijri_day();
                            if (allHijriDay != ""){
                                if (Integer.valueOf(allHijriDay) == Integer.valueOf(hijriDay)){
                                    // Stored as a string because setToday and ClearToday compare
                                    // it against the literals "0" to "36".
                                    today_pos = String.valueOf(i);
                                    Log.e("Today pos","= "+today_pos);
                                }
                            }
                        }

                        // is_month is read when this response arrives, not when the task started.
                        // Only the month loaded at start, with no net arrow steps, gets the today
                        // shading.
                        if (is_month == 0){
                            setToday();
                        }

                    }catch (JSONException e){
                        // On a parse error today_pos stays empty, as JSONFetch left it, and no
                        // cell is shaded.
                        e.printStackTrace();
                    }  }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            // Queued on the same shared queue as JSONFetch; nothing here waits for it to finish.
            MySingleton.getInstance(IslamicCalenderActivity.this).addToRequestQueue(stringRequest);
            return null;
        }
    }

    /**
     * Gives the cell at index today_pos the light grey background; the index counts from zero, so
     * "0" is llDate1 and "35" is llDate36. An empty or unmatched value changes nothing. No other
     * cell is cleared here, so ClearToday must run before today_pos changes.
     */
    public void setToday(){

        if (today_pos.equalsIgnoreCase("0")){ llDate1.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("1")){ llDate2.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("2")){ llDate3.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("3")){ llDate4.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("4")){ llDate5.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("5")){ llDate6.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("6")){ llDate7.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("7")){ llDate8.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("8")){ llDate9.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("9")){ llDate10.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("10")){ llDate11.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("11")){ llDate12.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("12")){ llDate13.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("13")){ llDate14.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("14")){ llDate15.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("15")){ llDate16.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("16")){ llDate17.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("17")){ llDate18.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("18")){ llDate19.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("19")){ llDate20.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("20")){ llDate21.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("21")){ llDate22.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("22")){ llDate23.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("23")){ llDate24.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("24")){ llDate25.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("25")){ llDate26.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("26")){ llDate27.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("27")){ llDate28.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("28")){ llDate29.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("29")){ llDate30.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("30")){ llDate31.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("31")){ llDate32.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("32")){ llDate33.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("33")){ llDate34.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("34")){ llDate35.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("35")){ llDate36.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
        else if (today_pos.equalsIgnoreCase("36")){ llDate37.setBackgroundColor(getResources().getColor(R.color.grayLight)); }
    }

    /**
     * Inverse of setToday: it restores the normal calendar colour on the cell named by today_pos.
     * JSONFetch calls it before resetting today_pos, and that is the only place where shading is
     * removed.
     */
    public void ClearToday(){
        if (today_pos.equalsIgnoreCase("0")){ llDate1.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("1")){ llDate2.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("2")){ llDate3.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("3")){ llDate4.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("4")){ llDate5.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("5")){ llDate6.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("6")){ llDate7.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("7")){ llDate8.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("8")){ llDate9.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("9")){ llDate10.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("10")){ llDate11.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("11")){ llDate12.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("12")){ llDate13.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("13")){ llDate14.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("14")){ llDate15.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("15")){ llDate16.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("16")){ llDate17.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("17")){ llDate18.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("18")){ llDate19.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("19")){ llDate20.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("20")){ llDate21.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("21")){ llDate22.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("22")){ llDate23.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("23")){ llDate24.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("24")){ llDate25.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("25")){ llDate26.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("26")){ llDate27.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("27")){ llDate28.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("28")){ llDate29.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("29")){ llDate30.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("30")){ llDate31.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("31")){ llDate32.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("32")){ llDate33.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("33")){ llDate34.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("34")){ llDate35.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("35")){ llDate36.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
        else if (today_pos.equalsIgnoreCase("36")){ llDate37.setBackgroundColor(getResources().getColor(R.color.colorCalender)); }
    }
}
