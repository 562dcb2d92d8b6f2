/*
 * Shows the activities of one walk, chosen by the id in the launching intent. It posts that id to
 * the server and builds two views for each returned activity: a numbered badge in the top strip
 * and a detail card below it. Loading runs on every resume and on swipe-to-refresh, and each load
 * first clears both containers and the status list, so views and statuses always match the latest
 * response. After a good load, the collected statuses decide whether the whole walk counts as
 * done; if so, a second request marks it and a congratulation dialog appears. A failed load starts
 * a background host lookup that can open a no-internet dialog with close and reload choices.
 */
package com.galbevik;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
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

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkActivityListActivity extends AppCompatActivity {
    private RelativeLayout rlMain;
    private LinearLayout lTopContainer;
    private LinearLayout lContainerActivity;
    private TextView tvRed, tvYellow, tvGreen, tvBlack;
    private TextView tvTitle;
    private SwipeRefreshLayout swipeRefreshLayout;

    SessionManager sessionManager;

    /**
     * Id sent as done_main_id by both requests and passed on by reload; read from the intent
     * extras in onCreate.
     */
    String doneMainId;
    /**
     * Walk name shown in the toolbar; it also selects the completion rule (Umrah skips the
     * 24-activity rule) and fills the congratulation text.
     */
    String name = "";

    /**
     * Done status of each activity in response order, one entry per item of activity_list, so
     * index i matches the badge numbered i + 1; both completion checks rely on this order.
     */
    ArrayList<String> arrayListDone = new ArrayList<>();
    /**
     * Endpoint that returns the totals and the activity list for done_main_id.
     */
    String url = Utils.URL + "walk_activity_list.php";
    /**
     * Endpoint that marks the whole walk done for done_main_id.
     */
    String urlDone = Utils.URL + "walk_done.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_activity_list);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        tvTitle = toolbar.findViewById(R.id.tvTitle);
        rlMain = findViewById(R.id.rlMain);
        lTopContainer = findViewById(R.id.lTopContainer);
        lContainerActivity = findViewById(R.id.lContainerActivity);

        lTopContainer = findViewById(R.id.lTopContainer);
        lContainerActivity = findViewById(R.id.lContainerActivity);

        tvRed = findViewById(R.id.tvRed);
        tvYellow = findViewById(R.id.tvYellow);
        tvGreen = findViewById(R.id.tvGreen);
        tvBlack = findViewById(R.id.tvBlack);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        sessionManager = new SessionManager(this);

        // Both done_main_id and name extras are expected; getExtras returns null for an intent
        // with no extras, so the caller must supply them.
        Bundle bundle = getIntent().getExtras();
        doneMainId = bundle.getString("done_main_id");
        name = bundle.getString("name");
        tvTitle.setText(name);
        // The refresh listener is set once here; the first load itself waits for onResume.
        listener();
    }

    @Override
    protected void onResume() {
        // Loading here also covers the first start, since onResume follows onCreate, and it
        // refreshes badges after returning from the view or task screens.
        getData();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; true is returned for every item, so no item reaches
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void listener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    private void getData() {
        // Spinner on and content hidden until a reply arrives; the error path turns the spinner
        // off but leaves rlMain hidden.
        swipeRefreshLayout.setRefreshing(true);
        rlMain.setVisibility(View.GONE);
        // Clearing views and statuses first keeps repeated loads from stacking duplicate rows or
        // mixing old statuses into the completion checks.
        lTopContainer.removeAllViews();
        lContainerActivity.removeAllViews();

        arrayListDone.clear();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("response", response);

                swipeRefreshLayout.setRefreshing(false);
                rlMain.setVisibility(View.VISIBLE);

                // The penalty card is added first on every response, before parsing, so it shows
                // even for empty_list or a parse failure.
                View viewPenalty = View.inflate(WalkActivityListActivity.this, R.layout.layout_penalty, null);
                lContainerActivity.addView(viewPenalty);

                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first object of the returned array is read; its status picks the
                    // branch, and any other status leaves just the penalty card on screen.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("empty_list")) {
                        Utils.showSnackBar(WalkActivityListActivity.this, "Nothing to do here");
                    } else if (status.equalsIgnoreCase("success")) {
                        // Totals are shown as the server sends them, with no parsing, so any
                        // string is accepted.
                        String totalRed = jsonObject.getString("total_red");
                        String totalYellow = jsonObject.getString("total_yellow");
                        String totalGreen = jsonObject.getString("total_green");
                        String totalBlack = jsonObject.getString("total_black");
                        tvRed.setText(totalRed);
                        tvYellow.setText(totalYellow);
                        tvGreen.setText(totalGreen);
                        tvBlack.setText(totalBlack);
                        JSONArray jsonArray1 = jsonObject.getJSONArray("activity_list");
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                            // Final so the three click listeners made in this pass capture this
                            // row's id and not a later one.
                            final String doneActivityId = Utils.utfString(jsonObject1.getString("done_activity_id"));
                            String doneStatus = Utils.utfString(jsonObject1.getString("done_status"));
                            String title = Utils.utfString(jsonObject1.getString("title"));
                            String instruction = Utils.utfString(jsonObject1.getString("instruction"));
                            String highestColor = Utils.utfString(jsonObject1.getString("highest_color"));

                            // Added before any view work, so the status list keeps one entry per
                            // parsed activity.
                            arrayListDone.add(doneStatus);

                            View viewTop = View.inflate(WalkActivityListActivity.this, R.layout.layout_walk_activity_number, null);
                            TextView tvTopNumber = viewTop.findViewById(R.id.tvTopNumber);
                            TextView tvTopName = viewTop.findViewById(R.id.tvTopName);
                            RelativeLayout rlPenalty = viewTop.findViewById(R.id.rlPenalty);
                            // Badges count from 1, and the card title below uses the same i + 1,
                            // so badge and card numbers agree.
                            tvTopNumber.setText(String.valueOf(i + 1));
                            tvTopName.setText(title);

                            viewTop.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(WalkActivityListActivity.this, WalkActivityViewActivity.class);
                                    intent.putExtra("done_activity_id", doneActivityId);
                                    startActivity(intent);
                                }
                            });
                            lTopContainer.addView(viewTop);

                            View view = View.inflate(WalkActivityListActivity.this, R.layout.layout_walk_activity_list, null);
                            TextView tvName = view.findViewById(R.id.tvName);
                            TextView tvDetails = view.findViewById(R.id.tvDetails);
                            TextView tvView = view.findViewById(R.id.tvView);
                            TextView tvStart = view.findViewById(R.id.tvStart);
                            ImageView imgStatus = view.findViewById(R.id.imgStatus);

                            tvName.setText((i + 1) + ". " + title);
                            tvDetails.setText(instruction);

                            // highest_color picks the drawable family for both the card icon and
                            // the badge background. A completed activity gets the done variant,
                            // and its badge number is blanked so only the drawable shows. Any
                            // value outside the four cases sets no drawable and keeps the layout
                            // default.
                            switch (highestColor) {
                                case "type_red":
                                    if (doneStatus.equalsIgnoreCase("completed")) {
                                        imgStatus.setImageResource(R.drawable.i_red_done);
                                        rlPenalty.setBackgroundResource(R.drawable.i_red_done);
                                        tvTopNumber.setText("");
                                    } else {
                                        imgStatus.setImageResource(R.drawable.i_red);
                                        rlPenalty.setBackgroundResource(R.drawable.i_red);
                                    }
                                    break;
                                case "type_yellow":
                                    if (doneStatus.equalsIgnoreCase("completed")) {
                                        imgStatus.setImageResource(R.drawable.i_yellow_done);
                                        rlPenalty.setBackgroundResource(R.drawable.i_yellow_done);
                                        tvTopNumber.setText("");
                                    } else {
                                        imgStatus.setImageResource(R.drawable.i_yellow);
                                        rlPenalty.setBackgroundResource(R.drawable.i_yellow);
                                    }
                                    break;
                                case "type_green":
                                    if (doneStatus.equalsIgnoreCase("completed")) {
                                        imgStatus.setImageResource(R.drawable.i_green_done);
                                        rlPenalty.setBackgroundResource(R.drawable.i_green_done);
                                        tvTopNumber.setText("");
                                    } else {
                                        imgStatus.setImageResource(R.drawable.i_green);
                                        rlPenalty.setBackgroundResource(R.drawable.i_green);
                                    }
                                    break;
                                case "type_black":
                                    if (doneStatus.equalsIgnoreCase("completed")) {
                                        imgStatus.setImageResource(R.drawable.i_black_done);
                                        rlPenalty.setBackgroundResource(R.drawable.i_black_done);
                                        tvTopNumber.setText("");
                                    } else {
                                        imgStatus.setImageResource(R.drawable.i_black);
                                        rlPenalty.setBackgroundResource(R.drawable.i_black);
                                    }
                                    break;
                            }

                            // View opens the same detail screen as tapping the badge; Start opens
                            // the task list for this activity.
                            tvView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(WalkActivityListActivity.this, WalkActivityViewActivity.class);
                                    intent.putExtra("done_activity_id", doneActivityId);
                                    startActivity(intent);
                                }
                            });

                            tvStart.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(WalkActivityListActivity.this, WalkTaskListActivity.class);
                                    intent.putExtra("done_activity_id", doneActivityId);
                                    startActivity(intent);
                                }
                            });
                            lContainerActivity.addView(view);
                        }

                        // Ends true only when the list is not empty and every status is completed:
                        // the loop breaks at the first entry that is not completed, and an empty
                        // list never sets it.
                        boolean isNormalCompleted = false;
                        for (int i = 0; i < arrayListDone.size(); i++) {
                            if (arrayListDone.get(i).equalsIgnoreCase("completed")) isNormalCompleted = true;
                            else {
                                isNormalCompleted = false;
                                break;
                            }
                        }
                        if (isNormalCompleted) {
                            doneActivity();
                        } else {
                            // Fallback rule for walks not named Umrah. Example with 26 entries:
                            // entries 0 to 23 completed and 24 to 25 not leaves true, so the walk
                            // is done; if entry 25 were completed, it resets to false. With 24 or
                            // fewer entries it needs all completed, which the first check already
                            // caught.
                            if (!name.equalsIgnoreCase("Umrah")) {
                                // done when the first 24 activities are completed and none after them
                                boolean isHajjCompleted = false;
                                for (int i = 0; i < arrayListDone.size(); i++) {
                                    if (i < 24) {
                                        if (arrayListDone.get(i).equalsIgnoreCase("completed")) isHajjCompleted = true;
                                        else {
                                            isHajjCompleted = false;
                                            break;
                                        }
                                    } else {
                                        if (arrayListDone.get(i).equalsIgnoreCase("completed")) {
                                            isHajjCompleted = false;
                                            break;
                                        }
                                    }
                                }
                                if (isHajjCompleted)
                                    doneActivity();

                            }
                        }

                    }


                } catch (Exception e) {
                    // A parse error, such as a missing key in one activity, stops the build part
                    // way; rows added before it stay on screen.
                    e.printStackTrace();
                    Utils.showSnackBar(WalkActivityListActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                // After a failed load, the host lookup decides whether the no-internet dialog
                // appears.
                isConnected(WalkActivityListActivity.this);
                error.printStackTrace();
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Same single parameter as the done request below.
                map.put("done_main_id", doneMainId);
                return map;
            }
        };
        // Volley policy with the shared timeout, one retry, and a backoff multiplier of 1, so the
        // retry keeps the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                Utils.VOLLEY_RETRY_TIME,
                1,
                1));
        MySingleton.getInstance(WalkActivityListActivity.this).addToRequestQueue(stringRequest);
    }

    private void doneActivity() {
        // Cannot be cancelled, so the user waits for the done request; both the success and error
        // paths dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlDone, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("response", response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");
                    // Only a success status shows the dialog; other statuses and parse errors end
                    // with just the stack trace.
                    if (status.equalsIgnoreCase("success")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WalkActivityListActivity.this);
                        builder.setTitle(name+" Mubarak!");
                        builder.setMessage("Mubarak on completing your "+name+". May allah accept it and bless you. Best wishes. Aameen!");
                        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The dialog's Close button only dismisses it; the screen and its list
                        // stay as loaded.
                        builder.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("done_main_id", doneMainId);
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                Utils.VOLLEY_RETRY_TIME,
                1,
                1));
        MySingleton.getInstance(WalkActivityListActivity.this).addToRequestQueue(stringRequest);
    }

    public void isConnected(final Context context) {
        // A local AsyncTask, so the blocking DNS lookup runs off the main thread, while
        // onPostExecute, which may show the dialog, runs back on the main thread.
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... voids) {
                try {
                    // A lookup that throws, for example for an unknown host, returns false. A
                    // resolved address returns true, since an InetAddress never equals a String.
                    InetAddress ipAddress = InetAddress.getByName("google.com");
                    Log.d("devlog", ipAddress.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");
                    return !ipAddress.equals("");
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean b) {
                if (!b) {
                    // Only a failed lookup shows the dialog; when the lookup works, the spinner is
                    // already off and no dialog appears.
                    ShowNoInternetDialog(context);
                }
            }

        }
        new RetrieveTask().execute();
    }


    public void ShowNoInternetDialog(final Context context) {

        LayoutInflater myLayout = LayoutInflater.from(context);
        // The custom layout supplies its own close and reload controls in place of dialog buttons.
        final View dialogView = myLayout.inflate(R.layout.layout_no_internet, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();

        TextView tvClose = dialogView.findViewById(R.id.tvClose);
        TextView tvReload = dialogView.findViewById(R.id.tvReload);


        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Close dismisses the dialog and leaves this screen as well, instead of keeping an
                // empty list.
                finish();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Reload starts a new copy of this screen with the same two extras and finishes
                // this one, so onCreate and onResume run again and send a fresh request.
                Intent intent = new Intent(WalkActivityListActivity.this, WalkActivityListActivity.class);
                intent.putExtra("done_main_id", doneMainId);
                intent.putExtra("name", name);
                startActivity(intent);
                finish();
            }
        });

        // A touch outside cannot dismiss it, so the user must choose close or reload.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
