/*
 * Shows the tasks of one walk activity, fetched from the server, and marks the activity done once
 * every task is completed. onResume and a swipe both call getData, which clears the screen and
 * posts done_activity_id; its response fills a numbered top strip and a detailed list, both of
 * whose rows open the task screen through openTask. When every loaded task reports "completed",
 * doneActivity posts the same id and offers a snackbar to go to the next activity. Either
 * request's failure runs isConnected, which may show the no-internet dialog with close and reload
 * choices.
 */
package com.galbevik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkTaskListActivity extends AppCompatActivity {
    private TextView tvTitle;
    private View vline;
    private LinearLayout lTopContainer;
    private LinearLayout lContainerActivity;
    private TextView tvRed;
    private TextView tvYellow;
    private TextView tvGreen;
    private TextView tvBlack;
    /**
     * Id of the activity instance being shown, read from the launching intent in onCreate and sent
     * as the only parameter of both server requests.
     */
    String doneActivityId;
    private SwipeRefreshLayout swipeRefreshLayout;
    SessionManager sessionManager;
    /**
     * One done_status string per task from the latest load, in server order; getData clears it
     * before each request so a reload does not mix in old rows.
     */
    ArrayList<String> arrayListDone = new ArrayList<>();
    /**
     * Player for task audio; a play tap releases it and stores the one Utils.dialogAudio returns,
     * and onDestroy releases whichever is current.
     */
    MediaPlayer player = new MediaPlayer();

    /**
     * Task-list endpoint; urlDone below is the endpoint that marks the activity finished. Both
     * share the Utils.URL prefix.
     */
    String url = Utils.URL + "walk_task_list.php";
    String urlDone = Utils.URL + "walk_activity_done.php";


    /**
     * Sets up the toolbar with an up button, binds the views and reads the activity id. It does
     * not load data itself, because onResume runs right after and calls getData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_task_list);


        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        tvTitle = toolbar.findViewById(R.id.tvTitle);

        vline = findViewById(R.id.vline);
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
        // The launching intent must carry extras holding "done_activity_id"; every request and the
        // reload path reuse this value.
        doneActivityId = getIntent().getExtras().getString("done_activity_id");

        // Listener
        listener();


    }

    /**
     * getData runs on every resume, so coming back from a task screen reloads the list and its
     * completed marks.
     */
    @Override
    protected void onResume() {
        getData();
        super.onResume();
    }

    /**
     * Up in the action bar closes this screen; every item, handled or not, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /**
     * Pulling down on the SwipeRefreshLayout reloads the list through the same getData path used
     * on resume.
     */
    private void listener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    /**
     * Clears both containers and the status list, then posts the activity id and rebuilds the
     * screen from the reply. The reply must be a JSON array whose first object has a status of
     * "empty_list", "success" or something else; only "success" builds rows. The refresh spinner
     * stops in both the success and error listeners.
     */
    private void getData() {
        swipeRefreshLayout.setRefreshing(true);
        vline.setVisibility(View.GONE);
        lTopContainer.removeAllViews();
        lContainerActivity.removeAllViews();
        arrayListDone.clear();
        // Both anonymous listeners run on the main thread, so they may touch views directly.
        StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                swipeRefreshLayout.setRefreshing(false);
                vline.setVisibility(View.VISIBLE);

                // Penalty
                View viewPenalty = View.inflate(WalkTaskListActivity.this, R.layout.layout_penalty, null);
                lContainerActivity.addView(viewPenalty);

                try {
                    // Any parse failure or missing key from here on jumps to the catch block,
                    // which leaves the rows built so far and shows a lasting snackbar.
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("empty_list")) {
                        Utils.showSnackBar(WalkTaskListActivity.this, "Nothing to do here");
                    } else if (status.equalsIgnoreCase("success")) {
                        String activityId = Utils.utfString(jsonObject.getString("activity_id"));
                        String activityTitle = Utils.utfString(jsonObject.getString("activity_title"));
                        String totalRed = Utils.utfString(jsonObject.getString("total_red"));
                        String totalYellow = Utils.utfString(jsonObject.getString("total_yellow"));
                        String totalGreen = Utils.utfString(jsonObject.getString("total_green"));
                        String totalBlack = Utils.utfString(jsonObject.getString("total_black"));

                        tvTitle.setText(activityTitle);
                        tvRed.setText(totalRed);
                        tvYellow.setText(totalYellow);
                        tvGreen.setText(totalGreen);
                        tvBlack.setText(totalBlack);

                        // Each entry of task_list gives one row in the top strip and one row in
                        // the detailed list, in array order.
                        JSONArray jsonArray = jsonObject.getJSONArray("task_list");
                        int i = 0;
                        while (i < jsonArray.length()) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            final String doneTaskId = Utils.utfString(jsonObject1.getString("done_task_id"));
                            final String doneStatus = Utils.utfString(jsonObject1.getString("done_status"));
                            final String type = Utils.utfString(jsonObject1.getString("type"));
                            final String title = Utils.utfString(jsonObject1.getString("title"));
                            final String instruction = Utils.utfString(jsonObject1.getString("instruction"));
                            final String recite = Utils.utfString(jsonObject1.getString("recite"));
                            final String audio = Utils.utfString(jsonObject1.getString("audio"));
                            // The video and is_sub_task values are discarded, but getString still
                            // throws if either key is absent, which aborts the rest of the build.
                            Utils.utfString(jsonObject1.getString("video"));
                            final String penaltyType = Utils.utfString(jsonObject1.getString("penalty_type"));
                            Utils.utfString(jsonObject1.getString("is_sub_task"));

                            // Completed
                            arrayListDone.add(doneStatus);

                            // The counter rises before the views are built, so labels are
                            // one-based: the first task shows "1" at the top and "1. title" below.
                            i = i + 1;

                            // Top
                            View viewTop = View.inflate(WalkTaskListActivity.this, R.layout.layout_walk_activity_number, null);
                            TextView number = viewTop.findViewById(R.id.tvTopNumber);
                            TextView name = viewTop.findViewById(R.id.tvTopName);
                            // The top item's coloured badge, whose background follows the penalty
                            // type and completion below.
                            RelativeLayout llTop = viewTop.findViewById(R.id.rlPenalty);

                            number.setText(String.valueOf(i));
                            name.setText(title);

                            // Tapping the top item opens the same task as tapping its row in the
                            // list below.
                            viewTop.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openTask(type, doneTaskId);
                                }
                            });

                            // Add to container
                            lTopContainer.addView(viewTop);


                            // Bottom
                            View view = View.inflate(WalkTaskListActivity.this, R.layout.layout_walk_task_list, null);
                            // This local shadows the toolbar title field only inside the loop; the
                            // toolbar text was already set above.
                            final TextView tvTitle = view.findViewById(R.id.tvName);
                            final TextView tvInstrution = view.findViewById(R.id.tvDetails);
                            final ImageView tvStatus = view.findViewById(R.id.imgStatus);
                            final LinearLayout llPlay = view.findViewById(R.id.llPlay);
                            final LinearLayout llRead = view.findViewById(R.id.llRead);

                            tvTitle.setText(i + ". " + title);
                            tvInstrution.setText(instruction);

                            // On click
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openTask(type, doneTaskId);
                                }
                            });

                            // Penalty
                            switch (penaltyType) {
                                // Each penalty type has a plain and a done image. A completed task
                                // shows the done image in both places and blanks its number, e.g.
                                // a completed yellow third task shows i_yellow_done with no "3".
                                // Any other penalty type leaves the layout's default images and
                                // keeps the number.
                                case "type_red":
                                    if (doneStatus.equalsIgnoreCase("completed")) {
                                        tvStatus.setImageResource(R.drawable.i_red_done);
                                        llTop.setBackgroundResource(R.drawable.i_red_done);
                                        number.setText("");
                                    } else {
                                        tvStatus.setImageResource(R.drawable.i_red);
                                        llTop.setBackgroundResource(R.drawable.i_red);
                                    }
                                    break;
                                case "type_yellow":
                                    if (doneStatus.equalsIgnoreCase("completed")) {
                                        tvStatus.setImageResource(R.drawable.i_yellow_done);
                                        llTop.setBackgroundResource(R.drawable.i_yellow_done);
                                        number.setText("");
                                    } else {
                                        tvStatus.setImageResource(R.drawable.i_yellow);
                                        llTop.setBackgroundResource(R.drawable.i_yellow);
                                    }
                                    break;
                                case "type_green":
                                    if (doneStatus.equalsIgnoreCase("completed")) {
                                        tvStatus.setImageResource(R.drawable.i_green_done);
                                        llTop.setBackgroundResource(R.drawable.i_green_done);
                                        number.setText("");
                                    } else {
                                        tvStatus.setImageResource(R.drawable.i_green);
                                        llTop.setBackgroundResource(R.drawable.i_green);
                                    }
                                    break;
                                case "type_black":
                                    if (doneStatus.equalsIgnoreCase("completed")) {
                                        tvStatus.setImageResource(R.drawable.i_black_done);
                                        llTop.setBackgroundResource(R.drawable.i_black_done);
                                        number.setText("");
                                    } else {
                                        tvStatus.setImageResource(R.drawable.i_black);
                                        llTop.setBackgroundResource(R.drawable.i_black);
                                    }
                                    break;
                            }

                            // Playing
                            llPlay.setVisibility(View.GONE);
                            llRead.setVisibility(View.GONE);
                            if (!recite.trim().isEmpty()) {
                                llRead.setVisibility(View.VISIBLE);
                                // The read button shows the recite text in the dialog built by
                                // showDialog.
                                llRead.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialog(recite);
                                    }
                                });
                            }

                            if (!audio.trim().isEmpty()) {
                                llPlay.setVisibility(View.VISIBLE);
                                llPlay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The field keeps the player returned for the most recent
                                        // tap, replacing the earlier one once it is released.
                                        player.release();
                                        player = Utils.dialogAudio(WalkTaskListActivity.this, audio);
                                    }
                                });
                            }

                            // Rows are added after the penalty view, so the list order matches the
                            // top strip.
                            lContainerActivity.addView(view);
                        }

                        // Completed
                        boolean isCompleted = false;
                        for (int i1 = 0; i1 < arrayListDone.size(); i1++) {
                            if (arrayListDone.get(i1).equalsIgnoreCase("completed")) {
                                isCompleted = true;
                            } else {
                                isCompleted = false;
                                break;
                            }
                        }

                        if (isCompleted) {
                            // Since getData runs on each resume and swipe, this call repeats every
                            // time a fully completed list is loaded.
                            doneActivity();
                            // For activity id "13" a dialog shows the walk_appeal string, and its
                            // Done text closes it.
                            if (activityId.equalsIgnoreCase("13")) {
                                LayoutInflater layoutInflater = getLayoutInflater();
                                View view = layoutInflater.inflate(R.layout.layout_dialog_color, null);
                                final TextView tvDua = view.findViewById(R.id.tvDua);
                                final TextView tvDone = view.findViewById(R.id.tvDone);
                                tvDua.setText(getString(R.string.walk_appeal));

                                AlertDialog.Builder builder = new AlertDialog.Builder(WalkTaskListActivity.this);
                                builder.setView(view);
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                                tvDone.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                            }

                            // For activity id "19" a dialog asks to notify; Notify opens
                            // AnimalSacListActivity and NO only closes the dialog. Both id checks
                            // run after doneActivity has queued its request.
                            if (activityId.equalsIgnoreCase("19")){
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WalkTaskListActivity.this);
                                alertDialogBuilder.setTitle("");
                                alertDialogBuilder.setMessage("Now notify to Slaughterhouse for animal sacrifice");
                                alertDialogBuilder.setPositiveButton("Notify", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                        startActivity(new Intent(WalkTaskListActivity.this, AnimalSacListActivity.class));
                                    }
                                });

                                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();

                            }
                        }

                    }
                } catch (Exception e) {
                    // Shown as an indefinite snackbar, so it stays until dismissed, unlike the
                    // short snackbar that doneActivity uses for the same message.
                    e.printStackTrace();
                    Utils.showSnackBarInfinite(WalkTaskListActivity.this, "Sorry, something went wrong");
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            // A network or server error stops the spinner and starts the connectivity check, which
            // shows the no-internet dialog only when the name lookup fails.
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                isConnected(WalkTaskListActivity.this);
                error.printStackTrace();
            }
        }) {
            // Volley sends these entries as form fields of the POST body; the id is read when the
            // request is sent, not when it is built.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("done_activity_id", doneActivityId);
                return map;
            }
        };
        // Each attempt waits Utils.VOLLEY_RETRY_TIME milliseconds, with one retry; the backoff
        // multiplier of 1 keeps the retry's timeout the same.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(WalkTaskListActivity.this).addToRequestQueue(request);
    }


    /**
     * Maps a task type, ignoring case, to its screen: "text" opens the text view, while "round"
     * and "straight" both open the map view with that type passed on. Any other type does nothing,
     * so a tap on such a row has no effect.
     */
    private void openTask(String type, String doneTaskId) {
        if (type.equalsIgnoreCase("text")) {
            Intent intent = new Intent(WalkTaskListActivity.this, WalkTaskViewTextActivity.class);
            intent.putExtra("done_task_id", doneTaskId);
            startActivity(intent);
        } else if (type.equalsIgnoreCase("round")) {
            Intent intent = new Intent(WalkTaskListActivity.this, WalkTaskViewMapActivity.class);
            intent.putExtra("done_task_id", doneTaskId);
            intent.putExtra("type", "round");
            startActivity(intent);

        } else if (type.equalsIgnoreCase("straight")) {
            Intent intent = new Intent(WalkTaskListActivity.this, WalkTaskViewMapActivity.class);
            intent.putExtra("done_task_id", doneTaskId);
            intent.putExtra("type", "straight");
            startActivity(intent);
        }
    }


    /**
     * Shows the given text in a custom dialog whose Done text dismisses it. The listener is
     * attached after show, which still works because it is bound to the inflated view the dialog
     * holds.
     */
    public void showDialog(String dua) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.layout_walk_dua_view, null);
        final TextView tvDua = view.findViewById(R.id.tvDua);
        final TextView tvDone = view.findViewById(R.id.tvDone);
        tvDua.setText(dua);
        AlertDialog.Builder builder = new AlertDialog.Builder(WalkTaskListActivity.this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Marks the activity done on the server while a progress dialog that cannot be cancelled
     * blocks the screen. Both response paths dismiss it first.
     */
    private void doneActivity() {
        final ProgressDialog progressDialog = ProgressDialog.show(WalkTaskListActivity.this, "", "Processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, urlDone, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("response", response);
                try {
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                    // Only a "success" status is acted on; any other status dismisses the progress
                    // dialog and shows nothing.
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        final String nextActivityId = jsonObject.getString("next_activity_id");

                        // The next id is offered only when it is neither empty nor the text
                        // "null", in any case; otherwise the screen stays as it is with no
                        // message.
                        if (!nextActivityId.equalsIgnoreCase("") && !nextActivityId.equalsIgnoreCase("null")) {
                            // The indefinite snackbar stays until its action is used. The action
                            // opens the next activity's view with its id and finishes this screen,
                            // so back does not return here.
                            Snackbar.make(findViewById(android.R.id.content), "Activity Completed!", Snackbar.LENGTH_INDEFINITE).setAction("Next Activity", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(WalkTaskListActivity.this, WalkActivityViewActivity.class);
                                        intent.putExtra("done_activity_id", nextActivityId);
                                        startActivity(intent);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).show();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(WalkTaskListActivity.this, "Sorry, something went wrong");
                }


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                isConnected(WalkTaskListActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("done_activity_id", doneActivityId);
                return map;
            }
        };
        // Same timeout and single retry as the task-list request.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(WalkTaskListActivity.this).addToRequestQueue(request);
    }


    /**
     * Checks connectivity by resolving a host name on a background thread. A successful lookup
     * yields true and any exception yields false. Only false reaches the main thread as the
     * no-internet dialog.
     */
    public void isConnected(final Context context) {

        class RetrieveTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... voids) {
                try {
                    // The lookup needs the network, so it must stay in doInBackground rather than
                    // in the pre or post callbacks, which run on the main thread.
                    InetAddress ipAddr = InetAddress.getByName("google.com");
                    Log.d("netcheck", ipAddr.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");
                    return !ipAddr.equals("");

                } catch (Exception e) {
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (!aBoolean) {
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    /**
     * Builds the no-internet dialog from its own layout. Close dismisses it and finishes this
     * screen. Reload starts a fresh copy of this screen with the same activity id, then finishes
     * this one.
     */
    public void ShowNoInternetDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(view);
        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();

        TextView tvClose = view.findViewById(R.id.tvClose);
        TextView tvReload = view.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent = new Intent(WalkTaskListActivity.this, WalkTaskListActivity.class);
                intent.putExtra("done_activity_id", doneActivityId);
                startActivity(intent);
                finish();
            }
        });

        // A tap outside the dialog does not close it, so the user picks Close or Reload.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
