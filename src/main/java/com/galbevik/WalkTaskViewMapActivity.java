/*
 * Draws a fixed map of the site and, each time the screen resumes, loads the task's details from
 * the server, listing one tappable row per round. The map and the data are independent of each
 * other. onMapReady uses only the type extra and the fixed centre, while getData fills the title,
 * instruction, round rows and Done button. Both server calls go through post, which sends
 * done_task_id behind a blocking dialog. Confirming Done posts the completion, then either closes
 * the screen or shows a snackbar that opens the next task.
 */
package com.galbevik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.snackbar.Snackbar;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A round or straight task: its place on the map as the sub-task list draws it (the Kaaba's
 * circles for a round task, the Mas'a for a straight one), its instruction and a row a round. A
 * round opens its sub-tasks; once every round is finished, Done reports the task done as the text
 * task's screen does.
 */
public class WalkTaskViewMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    private TextView tvActionTitle, tvDesc;
    private LinearLayout lContainer;
    private Button btnDone;
    /**
     * Both are read once from the extras in onCreate, then reused by every request, row click and
     * the map drawing.
     */
    private String doneTaskId, type;
    /**
     * Fixed centre point for the marker, the circles and the camera target.
     */
    private LatLng latLng = new LatLng(21.42253971937458, 39.826182089746);
    /**
     * Both endpoints receive the same single done_task_id parameter through post.
     */
    String urlData = Utils.URL + "walk_task_details.php";
    String urlDone = Utils.URL + "walk_task_done.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_task_view_map);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The toolbar title view is kept so getData can replace it with the task's title from the
        // server.
        tvActionTitle = toolbar.findViewById(R.id.tvTitle);
        tvDesc = findViewById(R.id.tvDesc);
        lContainer = findViewById(R.id.lContainer);
        btnDone = findViewById(R.id.btnDone);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives later on its own schedule, and the drawing neither waits for nor
        // depends on the data request.
        mapFragment.getMapAsync(this);

        // "type" is "round" or "straight"; the sub-task list reads it as task_type.
        doneTaskId = getIntent().getExtras().getString("done_task_id");
        // getExtras() must be non-null, and type must be present because onMapReady calls
        // equalsIgnoreCase on it.
        type = getIntent().getExtras().getString("type");

        // Done first asks for confirmation. Only YES sends the completion request, and NO just
        // closes the dialog.
        btnDone.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(WalkTaskViewMapActivity.this);
            builder.setTitle("Warning!");
            builder.setMessage("Have you actually completed the task? When you click on Yes it can't be undone.");
            builder.setPositiveButton("YES", (dialog, which) -> doneTask());
            builder.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on coming back from a round's sub-tasks, so finished rounds show as done.
        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // The marker icon is decoded from the drawable, and the same fixed point also centres the
        // circles and the camera.
        googleMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_kaaba))));
        // Any type other than round or straight draws only the marker and leaves the camera at its
        // starting position.
        if (type.equalsIgnoreCase("round")) {
            // Rings of 10, 15 and 20 m around the Kaaba.
            for (double radius = 10; radius <= 20; radius += 5) {
                googleMap.addCircle(new CircleOptions().center(latLng).radius(radius)
                        .strokeColor(getResources().getColor(R.color.yellow)).strokeWidth(5));
            }
            // Zoom 20 suits the small rings, while the straight case below uses the wider 16
            // because its polygons span several hundred metres.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
        } else if (type.equalsIgnoreCase("straight")) {
            // The Mas'a between Safa and Marwah, in two parts.
            double[][][] parts = {{{21.422031, 39.827689}, {21.422026, 39.827295}, {21.425392, 39.826818}, {21.425464, 39.827424}},
                    {{21.423369, 39.827188}, {21.423411, 39.827582}, {21.424335, 39.827510}, {21.424342, 39.827062}}};
            // Each part is four latitude/longitude corners added in order, and the map closes each
            // polygon from its last corner back to its first.
            for (double[][] part : parts) {
                PolygonOptions polygon = new PolygonOptions().strokeColor(getResources().getColor(R.color.darkGreen));
                for (double[] corner : part) {
                    polygon.add(new LatLng(corner[0], corner[1]));
                }
                googleMap.addPolygon(polygon);
            }
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }
    }

    private void getData() {
        post(urlData, response -> {
            // Rows are cleared before parsing, so each resume rebuilds the list rather than
            // appending a second copy. If parsing fails, the list stays empty.
            lContainer.removeAllViews();
            try {
                JSONArray jsonArray = new JSONArray(response);
                // The first element holds the status and the second holds the task. A success with
                // no second element changes nothing beyond the cleared rows.
                if (jsonArray.getJSONObject(0).getString("status").equalsIgnoreCase("success") && jsonArray.length() > 1) {
                    JSONObject jsonObject = jsonArray.getJSONObject(1);
                    tvActionTitle.setText(Utils.utfString(jsonObject.getString("title")));
                    tvDesc.setText(Utils.utfString(jsonObject.getString("instruction")));
                    JSONArray jsonArrayRounds = jsonObject.getJSONArray("round_list");
                    for (int i = 0; i < jsonArrayRounds.length(); i++) {
                        // Final so that this row's click listener keeps this round's id.
                        final String roundId = Utils.utfString(jsonArrayRounds.getJSONObject(i).getString("round_id"));
                        View view = View.inflate(WalkTaskViewMapActivity.this, R.layout.layout_walk_task_list, null);
                        TextView tvName = view.findViewById(R.id.tvName);
                        ImageView imgStatus = view.findViewById(R.id.imgStatus);
                        // Example: a round_id of '3' shows as 'Round 3'.
                        tvName.setText("Round " + roundId);
                        // Only completed rounds get the done icon, and other rows keep the
                        // layout's image.
                        if (jsonArrayRounds.getJSONObject(i).getString("done_status").equalsIgnoreCase("completed")) {
                            imgStatus.setImageResource(R.drawable.i_black_done);
                        }
                        // Passes the task id, the type as task_type, and the round id. Coming back
                        // runs onResume, which reloads the list.
                        view.setOnClickListener(v -> {
                            Intent intent = new Intent(WalkTaskViewMapActivity.this, WalkSubTaskListActivity.class);
                            intent.putExtra("done_task_id", doneTaskId);
                            intent.putExtra("task_type", type);
                            intent.putExtra("round_id", roundId);
                            startActivity(intent);
                        });
                        lContainer.addView(view);
                    }
                    // Done is offered once every round is finished, until the task is done.
                    boolean doable = !jsonObject.getString("done_status").equalsIgnoreCase("completed")
                            && !jsonObject.getString("sub_task_incomplete").equalsIgnoreCase("yes");
                    // Example: a done_status other than completed with sub_task_incomplete 'no'
                    // shows Done, while a completed task or 'yes' hides it.
                    btnDone.setVisibility(doable ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showSnackBar(WalkTaskViewMapActivity.this, "Sorry, something went wrong");
            }
        });
    }

    private void doneTask() {
        post(urlDone, response -> {
            try {
                // Only a success status is acted on. Any other status leaves the screen as it was,
                // with Done still shown.
                JSONObject object = new JSONArray(response).getJSONObject(0);
                if (object.getString("status").equalsIgnoreCase("success")) {
                    final String nextTaskId = object.getString("next_task_id");
                    final String nextTaskType = object.getString("next_task_type");
                    // Hidden at once so this screen cannot send the same completion again.
                    btnDone.setVisibility(View.GONE);
                    // JSONObject.getString turns a JSON null into the text 'null', which is why
                    // that case is tested alongside the empty string. Either one means no task
                    // follows, so the screen closes.
                    if (nextTaskId.equalsIgnoreCase("") || nextTaskId.equalsIgnoreCase("null")) {
                        finish();
                    } else {
                        // The snackbar stays until Next Task is tapped, which opens the next task
                        // and closes this one.
                        Snackbar.make(findViewById(android.R.id.content), "Task Done!", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Next Task", v -> {
                                    // A text task opens its own screen; a round or straight one opens this screen.
                                    Intent intent = new Intent(WalkTaskViewMapActivity.this, nextTaskType.equalsIgnoreCase("text")
                                            ? WalkTaskViewTextActivity.class : WalkTaskViewMapActivity.class);
                                    // The next screen gets the same two extras this one reads, so
                                    // any next type other than text opens this activity again.
                                    intent.putExtra("done_task_id", nextTaskId);
                                    intent.putExtra("type", nextTaskType);
                                    startActivity(intent);
                                    finish();
                                })
                                .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                                .show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showSnackBar(WalkTaskViewMapActivity.this, "Sorry, something went wrong");
            }
        });
    }

    /**
     * Posts this task's done_task_id to the url behind a "Processing..." dialog; a failed request
     * runs the app's connection check.
     */
    private void post(String url, Response.Listener<String> listener) {
        // The dialog cannot be cancelled by Back or an outside tap, and both the response and
        // error paths below dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            Log.e("response", response);
            // The caller's listener runs after the dialog is gone, so an exception caught inside
            // it never leaves the dialog on screen.
            listener.onResponse(response);
        }, error -> {
            progressDialog.dismiss();
            // A failed request calls Utils.isConnected and prints the trace, and the caller's
            // listener is not run.
            Utils.isConnected(WalkTaskViewMapActivity.this);
            error.printStackTrace();
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // doneTaskId is read when Volley builds the body, and it is the same value for
                // both endpoints.
                params.put("done_task_id", doneTaskId);
                return params;
            }
        };
        // One retry is allowed, and with multiplier 1 Volley doubles the timeout for it.
        request.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1));
        MySingleton.getInstance(this).addToRequestQueue(request);
    }
}
