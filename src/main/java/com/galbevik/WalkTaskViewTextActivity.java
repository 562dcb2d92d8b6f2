/*
 * Shows one walk task's details fetched from a server, lets the user open its recitation,
 * prerequisite, prohibition, audio, video and image content, and lets the user mark the task done.
 * onCreate binds the views and reads the done_task_id extra, which getData and doneTask both post
 * as their only parameter. onResume calls getData, so the screen is rebuilt each time it returns
 * to the foreground. The response fills plain string fields that the listeners from listener()
 * read at click time, so a tap before the first reply passes the initial empty strings. On network
 * errors both requests fall back to isConnected, which can show a dialog that closes or restarts
 * the screen.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.google.android.material.snackbar.Snackbar;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen must be started with a "done_task_id" string extra. It restarts itself with the same
 * extra from the no-internet dialog, and with the next task's id when the next task is a text
 * task.
 */
public class WalkTaskViewTextActivity extends AppCompatActivity {

    private TextView tvActionTitle, tvPTitle, tvPDesc, tvDesc;
    private Button btnDone;
    private ImageView imgInfo,imgPenalty;
    private LinearLayout lMain, lRecite, lPreq, lProhibition,lAudio,lVideo;
    private RelativeLayout rMain;
    /**
     * Task values copied from the latest getData reply. Each starts as an empty string so
     * listeners and checks work before data arrives. The display checks treat the literal text
     * "null" the same as an empty value.
     */
    String doneStatus = "";
    String title = "";
    String instruction = "";
    String recite = "";
    String prerequisites = "";
    String prohibition = "";
    String audio = "";
    String video = "";
    String taskTime = "";
    String taskLat = "";
    String taskLng = "";
    String penaltyType = "";
    String penaltyTitle = "";
    String penaltyInst = "";
    String infoDesc = "";
    /**
     * Set once in onCreate and sent by every request this screen makes.
     */
    private String doneTaskId;
    /**
     * Image URLs of the last task object parsed; each entry becomes one tappable thumbnail in
     * lMain.
     */
    JSONArray jsonArrayImages = null;
    /**
     * A server flag: "yes" (in any case) makes the bottom button open the sub-task list instead of
     * marking the task done.
     */
    String isSubTaskIncomplete = "";
    /**
     * Created eagerly so the release calls in the audio listener and onDestroy always have an
     * instance, even when no audio was played.
     */
    private MediaPlayer player = new MediaPlayer();
    SessionManager sessionManager;

    /**
     * Both endpoints take a form-encoded POST carrying done_task_id and reply with a JSON array
     * whose first element holds a "status" field.
     */
    String urlData = Utils.URL + "walk_task_details.php";
    String urlDone = Utils.URL + "walk_task_done.php";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_task_view_text);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar that setSupportActionBar just installed, so it
        // is not null here.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title view lives inside the toolbar, so it is looked up on the toolbar rather than
        // on the activity.
        tvActionTitle = toolbar.findViewById(R.id.tvTitle);
        imgInfo = findViewById(R.id.imgInfo);
        rMain = findViewById(R.id.rMain);
        imgPenalty = findViewById(R.id.imgPenalty);
        tvPTitle = findViewById(R.id.tvPTitle);
        tvPDesc = findViewById(R.id.tvPDesc);
        tvDesc = findViewById(R.id.tvDesc);
        lRecite = findViewById(R.id.lRecite);
        lPreq = findViewById(R.id.lPreq);
        lProhibition = findViewById(R.id.lProhibition);
        lAudio = findViewById(R.id.lAudio);
        lVideo = findViewById(R.id.lVideo);
        lMain = findViewById(R.id.lMain);
        btnDone = findViewById(R.id.btnDone);
        sessionManager=new SessionManager(this);

        // Requires the launching intent to carry extras; if getExtras() returned null, this line
        // would throw.
        doneTaskId=getIntent().getExtras().getString("done_task_id");

        // The listeners read the fields when clicked, so registering them before any data arrives
        // works.
        listener();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the task, including its done status and
        // sub-task flag, when the user comes back from the sub-task list or another screen.
        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen. True is returned for every item, so all menu
        // selections count as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases whichever player the audio listener stored last, or the initial one if audio
        // never played.
        player.release();
        super.onDestroy();
    }

    /**
     * Wires the fixed controls once. Each text listener passes the field's current value to
     * showDialog, so the dialog shows whatever the latest reply set.
     */
    private void listener(){

        imgInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(infoDesc);
            }
        });
        lRecite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(recite);
            }
        });

        lPreq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(prerequisites);
            }
        });
        lProhibition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(prohibition);
            }
        });
        lAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player field is released and replaced by whatever the audio dialog returns,
                // so it always refers to the most recent playback.
                player.release();
                player=Utils.dialogAudio(WalkTaskViewTextActivity.this,audio);
            }
        });
        lVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The video field is passed unchanged as the media_url extra of the player screen.
                Intent intent = new Intent(WalkTaskViewTextActivity.this, PlayerActivity.class);
                intent.putExtra("media_url", video);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the given text in a custom dialog view. The builder adds no buttons, so the view's own
     * done label is the way to dismiss it.
     */
    public void showDialog(String data) {
        View view = getLayoutInflater().inflate(R.layout.layout_walk_dua_view, null);
        TextView tvDua = view.findViewById(R.id.tvDua);
        TextView tvDone = view.findViewById(R.id.tvDone);
        tvDua.setText(data);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // The reference is final so the done label's listener below can capture it and dismiss
        // this exact dialog.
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
     * Posts done_task_id to the details endpoint and rebuilds the screen from the reply. The
     * content is hidden and old thumbnails are removed first, so a reload from onResume does not
     * add duplicates. The progress dialog cannot be cancelled and stays until one of the two
     * listeners dismisses it.
     */
    private void getData() {
        rMain.setVisibility(View.GONE);
        lMain.removeAllViews();
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, urlData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("response", response);
                try {
                    // The reply is expected to hold a status object at element 0 and task objects
                    // from element 1 on. If the status is not success, or the array holds only the
                    // status object, nothing is filled in and rMain stays hidden.
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.getJSONObject(0).getString("status").equalsIgnoreCase("success")) {
                        if (jsonArray.length() > 1) {
                            rMain.setVisibility(View.VISIBLE);
                            // Each task object overwrites the same fields and the same button
                            // listener, so the last object decides the text and the button, while
                            // thumbnails from every object pile up in lMain. Example: a
                            // three-element reply parses objects 1 and 2, and object 2's title
                            // ends up in the toolbar.
                            for (int i = 1; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // getString throws if any key is missing. That lands in the catch
                                // below and shows the generic error snackbar, after rMain has
                                // already been made visible.
                                doneStatus = Utils.utfString(jsonObject.getString("done_status"));
                                title = Utils.utfString(jsonObject.getString("title"));
                                instruction = Utils.utfString(jsonObject.getString("instruction"));
                                recite = Utils.utfString(jsonObject.getString("recite"));
                                prerequisites = Utils.utfString(jsonObject.getString("prerequisites"));
                                prohibition = Utils.utfString(jsonObject.getString("prohibition"));
                                audio = Utils.utfString(jsonObject.getString("audio"));
                                video = Utils.utfString(jsonObject.getString("video"));
                                taskTime = Utils.utfString(jsonObject.getString("task_time"));
                                taskLat = Utils.utfString(jsonObject.getString("task_lat"));
                                taskLng = Utils.utfString(jsonObject.getString("task_lng"));
                                penaltyType = Utils.utfString(jsonObject.getString("penalty_type"));
                                penaltyTitle = Utils.utfString(jsonObject.getString("penalty_title"));
                                penaltyInst = Utils.utfString(jsonObject.getString("penalty_inst"));
                                infoDesc = Utils.utfString(jsonObject.getString("info_desc"));
                                jsonArrayImages = jsonObject.getJSONArray("images");
                                isSubTaskIncomplete = Utils.utfString(jsonObject.getString("sub_task_incomplete"));

                                tvActionTitle.setText(title);
                                tvDesc.setText(instruction);

                                // The info icon appears only for a real description. This block
                                // sets VISIBLE and never hides the icon.
                                if (!infoDesc.isEmpty() && !infoDesc.equalsIgnoreCase("null"))
                                    imgInfo.setVisibility(View.VISIBLE);


                                // A penalty type picks a coloured circle by exact, case-sensitive
                                // match. An unrecognised value keeps the current image but still
                                // shows the penalty title and text.
                                if (!penaltyType.isEmpty() && !penaltyType.equalsIgnoreCase("null")) {

                                    switch (penaltyType) {
                                        case "type_red":
                                            imgPenalty.setImageResource(R.drawable.dw_circle_red);
                                            break;
                                        case "type_yellow":
                                            imgPenalty.setImageResource(R.drawable.dw_circle_yellow);
                                            break;
                                        case "type_green":
                                            imgPenalty.setImageResource(R.drawable.dw_circle_green);
                                            break;

                                    }

                                    tvPTitle.setText(penaltyTitle);
                                    tvPDesc.setText(penaltyInst);
                                } else {
                                    // Without a penalty type, the screen shows a black circle and
                                    // fixed general-instruction text.
                                    imgPenalty.setImageResource(R.drawable.dw_circle_black);
                                    tvPTitle.setText("General Instruction");
                                    tvPDesc.setText("This is only general instruction. There is no penalty for this.");
                                }

                                // Each optional section appears only if its text is non-empty and
                                // not "null", the same rule as the info icon.
                                if (!recite.isEmpty() && !recite.equalsIgnoreCase("null"))
                                    lRecite.setVisibility(View.VISIBLE);
                                if (!prerequisites.isEmpty() && !prerequisites.equalsIgnoreCase("null"))
                                    lPreq.setVisibility(View.VISIBLE);
                                if (!prohibition.isEmpty() && !prohibition.equalsIgnoreCase("null"))
                                    lProhibition.setVisibility(View.VISIBLE);
                                if (!audio.isEmpty() && !audio.equalsIgnoreCase("null"))
                                    lAudio.setVisibility(View.VISIBLE);
                                if (!video.isEmpty() && !video.equalsIgnoreCase("null"))
                                    lVideo.setVisibility(View.VISIBLE);
                                if (jsonArrayImages.length() > 0) {
                                    for (int j = 0; j < jsonArrayImages.length(); j++) {
                                        // The URL is final so each thumbnail's click listener
                                        // opens its own image in PhotoViewActivity.
                                        final String imgUrl = jsonArrayImages.getString(j);
                                        View viewImg = View.inflate(WalkTaskViewTextActivity.this, R.layout.layout_walk_image_view, null);
                                        ImageView imgChild = viewImg.findViewById(R.id.imgChild);
                                        // Glide loads the URL asynchronously into the thumbnail,
                                        // tied to this activity's lifecycle.
                                        Glide.with(WalkTaskViewTextActivity.this).load(imgUrl).into(imgChild);
                                        lMain.addView(viewImg);

                                        viewImg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Intent intent = new Intent(WalkTaskViewTextActivity.this, PhotoViewActivity.class);
                                                intent.putExtra("img_uri", String.valueOf(imgUrl));
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }

                                // A completed task hides the button. The text and listener below
                                // are still assigned to the hidden button.
                                if(doneStatus.equalsIgnoreCase("completed")){
                                    btnDone.setVisibility(View.GONE);
                                }
                                // With open sub-tasks, the button opens the sub-task list for this
                                // task, with task type "text" and an empty round id, instead of
                                // completing the task.
                                if(isSubTaskIncomplete.equalsIgnoreCase("yes")){
                                    btnDone.setText("Continue");
                                    btnDone.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent=new Intent(WalkTaskViewTextActivity.this,WalkSubTaskListActivity.class);
                                            intent.putExtra("done_task_id",doneTaskId);
                                            intent.putExtra("task_type","text");
                                            intent.putExtra("round_id","");
                                            startActivity(intent);
                                        }
                                    });

                                }else {
                                    // Otherwise the button asks for confirmation first, because
                                    // completion cannot be undone. Only YES calls doneTask, and NO
                                    // just closes the prompt.
                                    btnDone.setText("Done");
                                    btnDone.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(WalkTaskViewTextActivity.this);
                                            builder.setTitle("Warning!");
                                            builder.setMessage("Have you actually completed the task? When you click on Yes it can't be undone.");
                                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    doneTask();
                                                }
                                            });
                                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                    });
                                }

                            }

                        }
                    }

                } catch (Exception e) {
                    // A reply that is not a JSON array, a missing key, or an empty array all end
                    // here.
                    e.printStackTrace();
                    Utils.showSnackBar(WalkTaskViewTextActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is dismissed first, so the no-internet dialog from
                // isConnected can appear in its place.
                progressDialog.dismiss();
                isConnected(WalkTaskViewTextActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("done_task_id", doneTaskId);
                return params;
            }
        };
        // Volley's DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier. Here that means one retry with the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        // The request goes onto the shared queue. Volley delivers the responses on the main
        // thread, so the listeners can touch views directly.
        MySingleton.getInstance(this).addToRequestQueue(request);
    }
    /**
     * Posts done_task_id to the completion endpoint. On success it hides the button and then
     * either closes the screen or offers the next task.
     */
    private void doneTask() {

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, urlDone, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("response", response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject object = jsonArray.getJSONObject(0);
                    if (object.getString("status").equalsIgnoreCase("success")) {

                        // getString throws if either key is absent, which reaches the outer catch
                        // and shows the error snackbar.
                        final String nextTaskId = object.getString("next_task_id");
                        final String nextTaskType = object.getString("next_task_type");

                        btnDone.setVisibility(View.GONE);
                        // An empty or "null" next id means no task follows, so the screen simply
                        // closes.
                        if(nextTaskId.equalsIgnoreCase("")||nextTaskId.equalsIgnoreCase("null")){
                            finish();

                        }else {
                            // The snackbar stays until the user acts. Its action opens the next
                            // task by type: "text" reopens this activity, while "round" and
                            // "straight" open the map screen with that type.
                            Snackbar.make(findViewById(android.R.id.content), "Task Done!", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("Next Task", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                if(nextTaskType.equalsIgnoreCase("text")){
                                                    Intent intent=new Intent(WalkTaskViewTextActivity.this,WalkTaskViewTextActivity.class);
                                                    intent.putExtra("done_task_id",nextTaskId);
                                                    startActivity(intent);
                                                }else if(nextTaskType.equalsIgnoreCase("round")){
                                                    Intent intent=new Intent(WalkTaskViewTextActivity.this,WalkTaskViewMapActivity.class);
                                                    intent.putExtra("done_task_id",nextTaskId);
                                                    intent.putExtra("type","round");
                                                    startActivity(intent);
                                                }else if(nextTaskType.equalsIgnoreCase("straight")){
                                                    Intent intent=new Intent(WalkTaskViewTextActivity.this,WalkTaskViewMapActivity.class);
                                                    intent.putExtra("done_task_id",nextTaskId);
                                                    intent.putExtra("type","straight");
                                                    startActivity(intent);
                                                }
                                                // The screen finishes after the action even when the
                                                // type matches none of the three branches; in that
                                                // case nothing new opens.
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }

                                    })
                                    .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                                    .show();
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(WalkTaskViewTextActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                isConnected(WalkTaskViewTextActivity.this);
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("done_task_id", doneTaskId);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    // Checks reachability via a DNS lookup; shows the no-internet dialog if it fails
    public void isConnected(final Context context) {
        // doInBackground runs off the main thread, as the DNS lookup needs. onPostExecute runs on
        // the main thread, where the dialog can be shown.
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    InetAddress ipAddr = InetAddress.getByName("google.com");
                    Log.d("netcheck", ipAddr.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");
                    // The task returns false only when the lookup throws; any resolved address
                    // leads to true.
                    if (!ipAddr.equals(""))
                        return true;
                    else
                        return false;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean resultTask) {
                // Only a failed lookup shows the no-internet dialog; a successful one leaves the
                // screen as it is.
                if (!resultTask) {
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    /**
     * Offers two choices after a failed request. Close finishes this screen. Reload starts a fresh
     * copy of this activity with the same done_task_id and finishes the current one, so the retry
     * runs through onCreate and onResume again.
     */
    public void ShowNoInternetDialog(Context context) {

        View convertView = (
                LayoutInflater.from(context)).inflate(R.layout.layout_no_internet, null, false);
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);
        alert.setView(convertView);
        final androidx.appcompat.app.AlertDialog alertDialog = alert.create();

        TextView tvClose = convertView.findViewById(R.id.tvClose);
        TextView tvReload = convertView.findViewById(R.id.tvReload);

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
                Intent intent =new Intent(WalkTaskViewTextActivity.this,WalkTaskViewTextActivity.class);
                intent.putExtra("done_task_id",doneTaskId);
                startActivity(intent);
                finish();
            }
        });

        // A tap outside the dialog does not cancel it, but the back key still can, since the
        // dialog stays cancelable.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
