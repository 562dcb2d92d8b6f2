/*
 * Shows one walk sub-task, fetched by the id passed in the starting intent, and lets the user mark
 * it done. onCreate binds the views and click handlers once, and each onResume calls getData.
 * getData posts the id to the details endpoint, fills the string fields and reveals the sections
 * that have content. The click handlers later read those same fields to open text dialogs, audio,
 * video or photos. Confirming Done posts the id to the done endpoint, then either closes the
 * screen or offers a NEXT action that reopens this activity for the next sub-task id; on a failed
 * done request, a background host lookup can raise a no-internet dialog.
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

public class WalkSubTaskViewActivity extends AppCompatActivity {

    /**
     * These start empty and are overwritten by each successful getData. A value of empty or the
     * text "null" counts as absent when deciding which sections to show.
     */
    String doneStatus="", title="", instruction="", recite="", prerequisites="", prohibition="", audio="", video="", taskTime="", taskLat="", taskLng="", penaltyType="", penaltyTitle="", penaltyInst="", infoDesc="";
    /**
     * Image URLs for the current sub-task, replaced on each successful details load.
     */
    JSONArray jsonArrayImages = null;

    private TextView tvActionTitle, tvPTitle, tvPDesc, tvDesc;
    private RelativeLayout rMain;
    private LinearLayout lRecite, lPreq, lProhibition, lAudio, lVideo, lMain;
    private ImageView imgPenalty, imgInfo;
    private Button btnDone;

    SessionManager sessionManager;

    /**
     * Created up front so the audio handler's first release call has a player to act on.
     */
    private MediaPlayer player = new MediaPlayer();

    /**
     * urlData and urlDone are built from Utils.URL in onCreate. doneSubTaskId is sent by both
     * requests and is also carried into the reload intent.
     */
    String urlData, urlDone, doneSubTaskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_sub_task_view);

        urlData = Utils.URL+"walk_sub_task_details.php";
        urlDone = Utils.URL+"walk_sub_task_done.php";

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The sub-task title goes into this view inside the toolbar, not into the action bar's own
        // title.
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

        sessionManager = new SessionManager(this);

        // The activity must be started with extras, because getExtras() returns null otherwise and
        // this call would throw. A missing key still leaves the id null.
        doneSubTaskId = getIntent().getExtras().getString("done_sub_task_id");

        // Handlers are attached once but read the string fields at tap time, so they use the
        // values from the most recent getData.
        listener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches on every resume, including the first one after onCreate and each return from
        // the player, photo or audio screens, so the page follows server state such as a completed
        // status.
        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up/home finishes the activity. Every item, home or not, is reported as handled by
        // returning true.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases whichever player is current: the initial one or the last one returned by
        // Utils.dialogAudio.
        player.release();
        super.onDestroy();
    }

    private void listener(){

        // Each text section and the info icon open the same showDialog with their matching field.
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
                // The player field is released and replaced by whatever Utils.dialogAudio returns
                // on each tap.
                player.release();
                player = Utils.dialogAudio(WalkSubTaskViewActivity.this, audio);
            }
        });

        lVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video URL is handed to PlayerActivity under the key media_url.
                Intent intent = new Intent(WalkSubTaskViewActivity.this, PlayerActivity.class);
                intent.putExtra("media_url", video);
                startActivity(intent);
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A confirmation step guards the done request. Only YES calls doneTask; NO just
                // closes the dialog.
                AlertDialog.Builder alerBuilder = new AlertDialog.Builder(WalkSubTaskViewActivity.this);
                alerBuilder.setTitle("Warning!");
                alerBuilder.setMessage("Have you actually completed the task? When you click on Yes it can't be undone.");
                alerBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doneTask();
                    }
                });

                alerBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alerBuilder.create();
                alertDialog.show();
            }
        });
    }

    public void showDialog(String text){

        // Inflated with a null parent, so the dialog supplies the framing instead of layout params
        // from a parent.
        View view = getLayoutInflater().inflate(R.layout.layout_walk_dua_view, null);
        TextView tvDua = view.findViewById(R.id.tvDua);
        TextView tvDone = view.findViewById(R.id.tvDone);

        tvDua.setText(text);

        AlertDialog.Builder alerBuilder = new AlertDialog.Builder(WalkSubTaskViewActivity.this);
        alerBuilder.setView(view);
        AlertDialog alertDialog = alerBuilder.create();
        alertDialog.show();

        // Set after show(). It dismisses the dialog instance created in this call, so repeated
        // calls each close their own dialog.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private void getData(){

        // Hides the content and drops image views from an earlier load, so a refetch on resume
        // does not append duplicate thumbnails.
        rMain.setVisibility(View.GONE);
        lMain.removeAllViews();
        //dialog loading
        final ProgressDialog loading = ProgressDialog.show(this,"","Processing...",false,false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                loading.dismiss();

                Log.e("response", response);
                try {
                    // The response is a JSON array: element 0 carries the status and element 1 the
                    // sub-task details. A success with only one element leaves the content hidden.
                    // A malformed body ends in the catch and shows a snackbar.
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject0 = jsonArray.getJSONObject(0);
                    String status = jsonObject0.getString("status");
                    if(status.equalsIgnoreCase("success")){
                        if(jsonArray.length() > 1){

                            rMain.setVisibility(View.VISIBLE);

                            JSONObject jsonObject = jsonArray.getJSONObject(1);

                            doneStatus = Utils.utfString(jsonObject.getString("done_status"));
                            // A completed sub-task hides Done, so it cannot be submitted again
                            // from this screen.
                            if(doneStatus.equalsIgnoreCase("completed")){
                                btnDone.setVisibility(View.GONE);
                            }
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

                            tvActionTitle.setText(title);
                            tvDesc.setText(instruction);
                            // org.json getString yields the text "null" for a JSON null, so both
                            // empty and "null" count as absent. The same test gates each optional
                            // section below.
                            if(!infoDesc.isEmpty() && !infoDesc.equalsIgnoreCase("null")) {
                                imgInfo.setVisibility(View.VISIBLE);
                            }

                            // Example: "type_red" shows the red circle with the server's penalty
                            // title and text. An unmatched value such as "type_blue" keeps the
                            // current image but still shows the server text. An empty or "null"
                            // value falls back to the black circle and fixed general-instruction
                            // text.
                            if(!penaltyType.isEmpty() && !penaltyType.equalsIgnoreCase("null")){
                                switch (penaltyType) {
                                    case "type_green":
                                        imgPenalty.setImageResource(R.drawable.dw_circle_green);
                                        break;
                                    case "type_yellow":
                                        imgPenalty.setImageResource(R.drawable.dw_circle_yellow);
                                        break;
                                    case "type_red":
                                        imgPenalty.setImageResource(R.drawable.dw_circle_red);
                                        break;
                                }

                                tvPTitle.setText(penaltyTitle);
                                tvPDesc.setText(penaltyInst);
                            }else {
                                imgPenalty.setImageResource(R.drawable.dw_circle_black);
                                tvPTitle.setText("General Instruction");
                                tvPDesc.setText("This is only general instruction. There is no penalty for this.");
                            }

                            if(!recite.isEmpty() && !recite.equalsIgnoreCase("null")) {
                                lRecite.setVisibility(View.VISIBLE);
                            }
                            if(!prerequisites.isEmpty() && !prerequisites.equalsIgnoreCase("null")) {
                                lPreq.setVisibility(View.VISIBLE);
                            }
                            if(!prohibition.isEmpty() && !prohibition.equalsIgnoreCase("null")) {
                                lProhibition.setVisibility(View.VISIBLE);
                            }
                            if(!audio.isEmpty() && !audio.equalsIgnoreCase("null")) {
                                lAudio.setVisibility(View.VISIBLE);
                            }
                            if(!video.isEmpty() && !video.equalsIgnoreCase("null")) {
                                lVideo.setVisibility(View.VISIBLE);
                            }

                            // Each URL becomes a thumbnail that Glide loads asynchronously, added
                            // to lMain in array order.
                            if(jsonArrayImages.length() > 0){

                                for(int i=0; i<jsonArrayImages.length(); i++){

                                    String imgUrl = jsonArrayImages.getString(i);

                                    View imageView = View.inflate(WalkSubTaskViewActivity.this, R.layout.layout_walk_image_view, null);
                                    ImageView imgChild =  imageView.findViewById(R.id.imgChild);

                                    Glide.with(WalkSubTaskViewActivity.this).load(imgUrl).into(imgChild);
                                    lMain.addView(imageView);

                                    // imgUrl is a fresh local on each iteration, so every
                                    // thumbnail opens its own image in PhotoViewActivity under
                                    // img_uri.
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent itPhoto = new Intent(WalkSubTaskViewActivity.this, PhotoViewActivity.class);
                                            itPhoto.putExtra("img_uri", String.valueOf(imgUrl));
                                            startActivity(itPhoto);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Utils.showSnackBar(WalkSubTaskViewActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows a generic message and leaves the connectivity check to Utils.isConnected,
                // not this class's isConnected.
                loading.dismiss();
                Utils.showSnackBar(WalkSubTaskViewActivity.this, "Sorry, something went wrong");
                Utils.isConnected(WalkSubTaskViewActivity.this);
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                Log.e("done_sub_task_id", doneSubTaskId);
                // Sent as the single form field of the POST body.
                map.put("done_sub_task_id", doneSubTaskId);

                return map;
            }
        };
        // Allows one retry. Volley grows the timeout by the current timeout times the multiplier,
        // so with 1.0 the retry waits twice as long; if the constant were 10000, the attempts
        // would wait 10000 then 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1.0f));
        // Queued on the shared queue from MySingleton. Volley delivers the callbacks on the main
        // thread, which is why they update views directly.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Reached only from the YES button of the Done confirmation. It posts the same id to the done
     * endpoint.
     */
    private void doneTask(){

        //dialog loading
        final ProgressDialog loading = ProgressDialog.show(this,"","Processing...",false,false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlDone, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                loading.dismiss();

                Log.e("response", response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("status");
                    if(status.equalsIgnoreCase("success")){
                        // An empty or "null" next_sub_task_id means there is no further sub-task,
                        // so the screen closes. Otherwise an indefinite snackbar waits for NEXT.
                        final String nextSubTaskId = jsonObject.getString("next_sub_task_id");

                        // Hidden before branching, so the finished task cannot be submitted again
                        // while the snackbar is shown.
                        btnDone.setVisibility(View.GONE);
                        if(nextSubTaskId.equalsIgnoreCase("") || nextSubTaskId.equalsIgnoreCase("null")){
                            finish();
                        }else {

                            Snackbar.make(findViewById(android.R.id.content), "Task Done!", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("NEXT", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            try {
                                                // Starts a fresh instance for the next id and
                                                // finishes this one, so Back does not return to the
                                                // finished sub-task.
                                                Intent intent = new Intent(WalkSubTaskViewActivity.this, WalkSubTaskViewActivity.class);
                                                intent.putExtra("done_sub_task_id", nextSubTaskId);
                                                startActivity(intent);
                                                finish();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                                    .show();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Utils.showSnackBar(WalkSubTaskViewActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                // Unlike the error path in getData, this shows no snackbar and uses the local
                // isConnected, which can open the no-internet dialog.
                isConnected(WalkSubTaskViewActivity.this);
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<>();
                // The same single form field as the details request.
                map.put("done_sub_task_id", doneSubTaskId);

                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,1,1.0f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    // Resolves a well-known host to decide whether the device is online
    class RetrieveTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Used for the snackbar and for building the no-internet dialog after the lookup.
         */
        private Context context;

        RetrieveTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Resolves the host name off the main thread. It returns true once resolution succeeds and
         * false on any exception, such as an unknown host when there is no network.
         */
        protected Boolean doInBackground(String... urls) {
            try {
                InetAddress ipAddr = InetAddress.getByName("google.com");
                Log.d("jdoe", ipAddr.toString());
                Utils.showSnackBar(context, "Sorry, something went wrong");
                return !ipAddr.equals("");

            } catch (Exception e) {
                return false;
            }
        }

        protected void onPostExecute(Boolean result) {
            // Runs back on the main thread, where only a failed lookup opens the dialog.
            if (!result) {
                ShowNoInternetDialog(context);
            }
        }
    }

    /**
     * Starts a new RetrieveTask on each call. AsyncTask.execute queues tasks serially on its
     * default executor.
     */
    public void isConnected(Context context) {
        new RetrieveTask(context).execute();
    }

    /**
     * Builds a modal dialog from layout_no_internet offering Close or Reload, using the given
     * context for inflation and the builder.
     */
    public  void ShowNoInternetDialog(final Context context) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view1 = layoutInflater.inflate(R.layout.layout_no_internet, null, false);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(view1);

        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();

        TextView tvClose = view1.findViewById(R.id.tvClose);
        TextView tvReload = view1.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Close also finishes the activity, returning to the previous screen.
                finish();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Reload restarts this activity with the same id instead of calling getData,
                // giving a fresh instance with reset fields.
                Intent intent = new Intent(WalkSubTaskViewActivity.this, WalkSubTaskViewActivity.class);
                intent.putExtra("done_sub_task_id", doneSubTaskId);
                startActivity(intent);
                finish();
            }
        });

        // Outside taps do not dismiss it, which leaves Close or Reload as the intended ways out.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();
    }
}
