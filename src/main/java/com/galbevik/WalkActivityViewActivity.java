/*
 * Shows the details of one walk activity, fetched from the server for the done_activity_id in the
 * launching intent, and lets the user open its text, audio, video and images or continue to its
 * task list. onCreate binds the views, wires the click handlers through listener() and then calls
 * getData(). getData() posts the id with Volley and fills shared String fields, which the handlers
 * read only when tapped. Optional sections are made visible only when the server returns a value
 * that is neither empty nor the text "null". A failed request runs a connectivity check that can
 * offer a no-internet dialog, whose reload restarts this screen with the same id.
 */
package com.galbevik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkActivityViewActivity extends AppCompatActivity {
    private TextView tvActionTitle, tvDesc, tvDoable;
    private ImageView imgInfo;
    private RelativeLayout rMain;

    /**
     * All start empty, so a tap on a section before getData() fills them passes an empty string to
     * the dialog, player or video screen.
     */
    String title = "", instruction = "", prerequisites = "", prohibition = "", audio = "", video = "", infoDesc = "", totalTask = "";
    private LinearLayout lPreq, lProhibition, lAudio, lVideo, lMain;
    private Button btnContinue;
    SessionManager sessionManager;
    JSONArray jsonArrayImages = null;
    private String doneActivityId;
    /**
     * Created up front so that onDestroy and the first audio tap always have a player to release.
     */
    private MediaPlayer player = new MediaPlayer();
    String urlData = Utils.URL + "walk_activity_details.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_activity_view);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        tvActionTitle = toolbar.findViewById(R.id.tvTitle);

        imgInfo = findViewById(R.id.imgInfo);
        rMain = findViewById(R.id.rMain);
        tvDesc = findViewById(R.id.tvDesc);
        tvDoable = findViewById(R.id.tvDoable);
        lPreq = findViewById(R.id.lPreq);
        lProhibition = findViewById(R.id.lProhibition);
        lAudio = findViewById(R.id.lAudio);
        lVideo = findViewById(R.id.lVideo);
        lMain = findViewById(R.id.lMain);
        btnContinue = findViewById(R.id.btnContinue);

        sessionManager = new SessionManager(WalkActivityViewActivity.this);

        // The launching intent must carry extras, or this call fails. The id is reused by the
        // request, the continue button and the reload dialog.
        doneActivityId = getIntent().getExtras().getString("done_activity_id");
        // Handlers are wired before the fetch because they read the fields at tap time, so they
        // see whatever the response stores later.
        listener();
        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true for every item, handled or not, so no selection reaches the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases whichever player the field holds at this point: the initial one, or the one
        // from the last audio tap.
        player.release();
        super.onDestroy();
    }

    private void listener() {
        imgInfo.setOnClickListener(view -> showDialog(infoDesc));

        lPreq.setOnClickListener(view -> showDialog(prerequisites));

        lProhibition.setOnClickListener(view -> showDialog(prohibition));

        // The player that dialogAudio returns replaces the field, once the one it held is
        // released, so the field holds the player from the latest tap.
        lAudio.setOnClickListener(view -> {
            player.release();
            player = Utils.dialogAudio(WalkActivityViewActivity.this, audio);
        });

        lVideo.setOnClickListener(view -> {
            // PlayerActivity receives the raw video value from the response as media_url.
            Intent intent = new Intent(WalkActivityViewActivity.this, PlayerActivity.class);
            intent.putExtra("media_url", video);
            startActivity(intent);
        });

        btnContinue.setOnClickListener(view -> {
            Intent intent = new Intent(WalkActivityViewActivity.this, WalkTaskListActivity.class);
            intent.putExtra("done_activity_id", doneActivityId);
            startActivity(intent);
            // Finishing after the start means back from the task list does not return to this
            // screen.
            finish();
        });
    }

    /**
     * Builds a fresh dialog on every call, and its Done text only dismisses it. An empty string
     * gives an empty dialog.
     */
    public void showDialog(String duaTxt) {
        View acView = getLayoutInflater().inflate(R.layout.layout_walk_dua_view, null);
        TextView tvDua = acView.findViewById(R.id.tvDua);
        TextView tvDone = acView.findViewById(R.id.tvDone);
        tvDua.setText(duaTxt);

        AlertDialog.Builder builder = new AlertDialog.Builder(WalkActivityViewActivity.this);
        builder.setView(acView);
        AlertDialog dialog = builder.create();
        dialog.show();

        tvDone.setOnClickListener(view -> dialog.dismiss());
    }

    private void getData() {
        // Hides the content and clears the image strip before each fetch, so a repeated call does
        // not stack old images under new ones.
        rMain.setVisibility(View.GONE);
        lMain.removeAllViews();
        ProgressDialog progressDialog;
        // Not cancelable by the user. Both the success and the error callback dismiss it.
        progressDialog = ProgressDialog.show(WalkActivityViewActivity.this, "", "Processing...", false, false);

        StringRequest request = new StringRequest(Request.Method.POST, urlData, response -> {
            progressDialog.dismiss();
            Log.e("response", response);
            try {
                // Element 0 carries only the status and the details start at index 1. For example,
                // a success response of length 1 leaves the content hidden and shows no error.
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObjectStatus = jsonArray.getJSONObject(0);
                if (jsonObjectStatus.getString("status").equalsIgnoreCase("success")) {
                    if (jsonArray.length() > 1) {
                        rMain.setVisibility(View.VISIBLE);
                        // Each element overwrites the same fields and title, so with several
                        // elements the last one decides the text and what the handlers open. The
                        // images of every element pile up in lMain.
                        for (int i = 1; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            title = Utils.utfString(object.getString("title"));
                            instruction = Utils.utfString(object.getString("instruction"));
                            prerequisites = Utils.utfString(object.getString("prerequisites"));
                            prohibition = Utils.utfString(object.getString("prohibition"));
                            audio = Utils.utfString(object.getString("audio"));
                            video = Utils.utfString(object.getString("video"));
                            infoDesc = Utils.utfString(object.getString("info_desc"));
                            totalTask = Utils.utfString(object.getString("total_task"));

                            jsonArrayImages = object.getJSONArray("images");

                            tvActionTitle.setText(title);
                            tvDesc.setText(instruction);
                            // For example, a total_task of "5" shows "5 Doable".
                            tvDoable.setText(totalTask + " Doable");
                            // The literal text "null" is treated as absent, the same as an empty
                            // string. The same test applies to each optional section below.
                            if (!infoDesc.isEmpty() && !infoDesc.equalsIgnoreCase("null")) {
                                imgInfo.setVisibility(View.VISIBLE);
                            }
                            if (!prerequisites.isEmpty() && !prerequisites.equalsIgnoreCase("null")) {
                                lPreq.setVisibility(View.VISIBLE);
                            }
                            if (!prohibition.isEmpty() && !prohibition.equalsIgnoreCase("null")) {
                                lProhibition.setVisibility(View.VISIBLE);
                            }
                            if (!audio.isEmpty() && !audio.equalsIgnoreCase("null")) {
                                lAudio.setVisibility(View.VISIBLE);
                            }
                            if (!video.isEmpty() && !video.equalsIgnoreCase("null")) {
                                lVideo.setVisibility(View.VISIBLE);
                            }

                            if (this.jsonArrayImages.length() > 0) {
                                for (int j = 0; j < this.jsonArrayImages.length(); j++) {
                                    // Captured per iteration, so each image's click handler opens
                                    // its own URI and not the last one.
                                    final String imgUri = this.jsonArrayImages.getString(j);

                                    View childView = View.inflate(WalkActivityViewActivity.this, R.layout.layout_walk_image_view, null);
                                    ImageView imgChild = childView.findViewById(R.id.imgChild);
                                    // Both the disk cache and the memory cache are skipped, so
                                    // every display downloads the image again.
                                    Glide.with(WalkActivityViewActivity.this)
                                            .load(this.jsonArrayImages.get(j))
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .skipMemoryCache(true)
                                            .into(imgChild);
                                    lMain.addView(childView);

                                    childView.setOnClickListener(view -> {
                                        Intent intent = new Intent(WalkActivityViewActivity.this, PhotoViewActivity.class);
                                        intent.putExtra("img_uri", String.valueOf(imgUri));
                                        startActivity(intent);
                                    });
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse failure or missing key ends up here, possibly after some views were
                // already filled or made visible.
                e.printStackTrace();
                Utils.showSnackBar(WalkActivityViewActivity.this, "Sorry, something went wrong");
            }
        }, error -> {
            progressDialog.dismiss();
            // The request itself is not resent here. Only the connectivity check runs, and it
            // decides whether the no-internet dialog appears.
            isConnected(WalkActivityViewActivity.this);
            error.printStackTrace();
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The only parameter posted. It is the id taken from the intent in onCreate.
                map.put("done_activity_id", doneActivityId);
                return map;
            }
        };
        // Timeout from Utils.VOLLEY_RETRY_TIME, at most one retry, and a backoff multiplier of 1,
        // so the retry keeps the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                1,
                1));
        MySingleton.getInstance(WalkActivityViewActivity.this).addToRequestQueue(request);
    }

    /**
     * A host name lookup runs off the main thread. If it throws, the result is false and
     * onPostExecute opens the no-internet dialog. If it succeeds, the snackbar is the only
     * feedback.
     */
    public void isConnected(Context context) {
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(String... strings) {
                boolean exists;
                try {
                    InetAddress ipAddr = InetAddress.getByName("google.com");
                    Log.d("tester", ipAddr.toString());
                    exists = !(ipAddr.equals(""));

                    Utils.showSnackBar(context, "Sorry, something went wrong");
                } catch (Exception e) {
                    exists = false;
                }
                return exists;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (!aBoolean) {
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    /**
     * Close finishes this screen. Reload starts a new copy with the same id and finishes this one,
     * so the new copy fetches again through onCreate.
     */
    public void ShowNoInternetDialog(final Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View alertDialogView = factory.inflate(R.layout.layout_no_internet, null, false);
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setView(alertDialogView);

        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        TextView tvClose, tvReload;
        tvClose = alertDialogView.findViewById(R.id.tvClose);
        tvReload = alertDialogView.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(view -> {
            alertDialog.dismiss();
            finish();
        });
        tvReload.setOnClickListener(view -> {
            alertDialog.dismiss();
            Intent intent = new Intent(WalkActivityViewActivity.this, WalkActivityViewActivity.class);
            intent.putExtra("done_activity_id", doneActivityId);
            startActivity(intent);
            finish();
        });
        // A touch outside does not dismiss it, so the user must pick close or reload.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
