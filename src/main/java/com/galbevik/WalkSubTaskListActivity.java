/*
 * Shows the sub-tasks of one walk task: on each resume or swipe it POSTs the task's ids to a
 * server, turns the JSON reply into tappable rows with colour-coded status icons, and shows a
 * Snackbar once every row reads "completed". A Google map above the list marks a fixed centre
 * point and, by task type, draws three rings ("round") or two outlined polygons ("straight"),
 * while the "text" type hides the map. The intent extras read in onCreate drive the request
 * parameters, the map drawing and the reload path of the no-internet dialog. Row taps open the
 * sub-task view screen, and its Read and Play buttons open a text dialog or an audio player.
 */
package com.galbevik;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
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
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.Model.SubTask;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkSubTaskListActivity extends AppCompatActivity implements OnMapReadyCallback {
    private TextView tvTitle;
    RelativeLayout rMap;
 LinearLayout lContainer;
    /**
     * Copied from the intent extras in onCreate, sent as POST parameters in getData and passed on
     * again when the no-internet dialog reloads the screen.
     */
    private String doneTaskId, taskType, round_id;
    /**
     * Ring radii for the "round" map, in metres because CircleOptions.radius takes metres; drawn
     * from the same centre, they give three rings of 10, 15 and 20 m.
     */
    double c1 = 10, c2 = 15, c3 = 20;
    private GoogleMap mMap;
    SwipeRefreshLayout swipeRefreshLayout;
    SessionManager sessionManager;
    /**
     * Done status of each row in the latest reply, in server order; it is cleared before each
     * request and read by the all-complete check.
     */
    ArrayList<String> arrayListDone = new ArrayList<>();
    /**
     * Fixed centre used for the marker, the rings and the camera target; nothing in this class
     * moves it.
     */
    private LatLng latLng = new LatLng(21.42253971937458, 39.826182089746);
    /**
     * Holds whichever player is current; a Play tap releases it and stores the new one, and
     * onDestroy releases the last one.
     */
    MediaPlayer player = new MediaPlayer();
    String url = Utils.URL + "walk_sub_task_list.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_sub_task_list_round);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        tvTitle = toolbar.findViewById(R.id.tvTitle);
        rMap = findViewById(R.id.rMap);
        lContainer = findViewById(R.id.lContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        // The map arrives later through onMapReady on the main thread, after onCreate has
        // returned, so taskType is already set when the drawing code reads it.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        sessionManager = new SessionManager(WalkSubTaskListActivity.this);
        // The activity needs extras: a missing bundle makes the next line throw, while a missing
        // key falls back to an empty string.
        Bundle bundle = getIntent().getExtras();
        doneTaskId = bundle.getString("done_task_id", "");
        taskType = bundle.getString("task_type", "");
        round_id = bundle.getString("round_id", "");
        // Text tasks get no map; the fragment still loads, and onMapReady then adds only the
        // marker and moves no camera.
        if (taskType.equalsIgnoreCase("text")) {
            rMap.setVisibility(View.GONE);
        }
        listener();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate also reloads the list on return from the sub-task
        // view, so a newly finished sub-task shows its done icon.
        getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every menu item, so no item is handed on to the superclass.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases whichever player the last Play tap left in the field, or the initial unused
        // one.
        player.release();
        super.onDestroy();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        // Without the location permission this pass only asks for it with request code 2, and the
        // my-location layer stays off until the map is set up again.
        if (ContextCompat.checkSelfPermission(WalkSubTaskListActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(WalkSubTaskListActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        } else {
            mMap.setMyLocationEnabled(true);
        }


        // Marker on the fixed center point
        addMarker(latLng);
        // Only "round" and "straight" draw shapes and move the camera, and the comparison ignores
        // case; any other type keeps just the marker.
        if (taskType.equalsIgnoreCase("round")) {
            drawCircle(latLng, c1);
            drawCircle(latLng, c2);
            drawCircle(latLng, c3);
            // Zoom 20 keeps the 20 m outer ring in view, while the straight layout covers a wider
            // area and uses zoom 16.
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), 20);
            mMap.animateCamera(center);
        } else if (taskType.equalsIgnoreCase("straight")) {
            drawRectangle();
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), 16);
            mMap.animateCamera(center);
        }

    }

    /**
     * Does nothing if the map is not ready yet; the inflated view is rendered to a bitmap and used
     * as the marker icon, with an empty name label.
     */
    public void addMarker(LatLng latLng) {
        View marker = getLayoutInflater().inflate(R.layout.layout_marker_user, null);
        TextView tvName = marker.findViewById(R.id.tvName);
        ImageView imgMarker = marker.findViewById(R.id.imgMarker);
        if (mMap != null) {
            tvName.setText("");
            tvName.setTextColor(getResources().getColor(R.color.colorGreen));
            imgMarker.setImageResource(R.drawable.icon_kaaba);
            mMap.addMarker(new MarkerOptions().position(latLng).
                    icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(marker))));
        }
    }

    public Bitmap getBitmapFromView(View view) {
        // Passing 0 means an UNSPECIFIED measure spec, so the view takes its natural content size;
        // that size feeds the bitmap and the layout call.
        view.measure(0, 0);
        // createBitmap throws if the measured width or height is zero, so the marker layout must
        // have some content size.
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The view never joins a window, so it has no bounds until this layout call; without it
        // the draw would render nothing usable.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(c);
        return b;
    }

    /**
     * Takes a boxed Double, so the double fields c1 to c3 are autoboxed at each call; stroke only,
     * no fill colour is set.
     */
    private void drawCircle(LatLng latLng, Double radius) {
        CircleOptions circle = new CircleOptions();
        circle.center(latLng);
        circle.radius(radius);
        circle.strokeColor(getResources().getColor(R.color.yellow));
        circle.strokeWidth(5);
        mMap.addCircle(circle);
    }

    /**
     * Adds two four-cornered polygons with a dark green outline and no fill colour set; their
     * corners are fixed values, unrelated to latLng.
     */
    private void drawRectangle() {
        PolygonOptions rectOptionsUpper = new PolygonOptions()
                .add(new LatLng(21.422031, 39.827689),
                        new LatLng(21.422026, 39.827295),
                        new LatLng(21.425392, 39.826818),
                        new LatLng(21.425464, 39.827424))
                .strokeColor(getResources().getColor(R.color.darkGreen));

        mMap.addPolygon(rectOptionsUpper);

        PolygonOptions rectOptionsLower = new PolygonOptions()
                .add(new LatLng(21.423369, 39.827188),
                        new LatLng(21.423411, 39.827582),
                        new LatLng( 21.424335, 39.827510),
                        new LatLng( 21.424342, 39.827062))
                .strokeColor(getResources().getColor(R.color.darkGreen));

        mMap.addPolygon(rectOptionsLower);
    }

    private void listener() {
        // A swipe runs the same fetch as onResume, which clears the list and builds it again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    private void getData() {
        // The spinner is turned on here and off in both the success and the error callback.
        swipeRefreshLayout.setRefreshing(true);
        arrayListDone.clear();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        swipeRefreshLayout.setRefreshing(false);
                        // The old rows are removed before parsing, so a non-success status or a
                        // parse error leaves the list empty rather than stale.
                        lContainer.removeAllViews();
                        try {
                            // The reply must be a JSON array whose first element holds status,
                            // task_title and sub_task_list; a missing key or other shape throws
                            // and reaches the catch below.
                            JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                            String status = jsonObject.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                String taskTitle = Utils.utfString(jsonObject.getString("task_title"));
                                JSONArray jArrayDone = jsonObject.getJSONArray("sub_task_list");

                                tvTitle.setText(taskTitle);


                                // Builds one row per entry; subTask is a new local each time
                                // round, so each click listener uses its own sub-task's id, recite
                                // text and audio.
                                for (int i = 0; i < jArrayDone.length(); i++) {
                                    JSONObject object = jArrayDone.getJSONObject(i);
                                    SubTask subTask = new SubTask();
                                    // Row numbers count from 1 in reply order: the third entry is
                                    // shown as "3. " plus its title.
                                    subTask.setNo((i + 1) + "");
                                    subTask.setDoneSubTaskId(Utils.utfString(object.getString("done_sub_task_id")));
                                    subTask.setDoneStatus(Utils.utfString(object.getString("done_status")));
                                    subTask.setType(Utils.utfString(object.getString("type")));
                                    subTask.setTitle(Utils.utfString(object.getString("title")));
                                    subTask.setInstruction(Utils.utfString(object.getString("instruction")));
                                    subTask.setRecite(Utils.utfString(object.getString("recite")));
                                    subTask.setAudio(Utils.utfString(object.getString("audio")));
                                    subTask.setVideo(Utils.utfString(object.getString("video")));
                                    subTask.setPenaltyType(Utils.utfString(object.getString("penalty_type")));
                                    arrayListDone.add(subTask.getDoneStatus());
                                    View view = View.inflate(WalkSubTaskListActivity.this, R.layout.layout_walk_task_list, null);
                                    TextView tvName = view.findViewById(R.id.tvName);
                                    TextView tvDetails = view.findViewById(R.id.tvDetails);
                                    ImageView imgStatus = view.findViewById(R.id.imgStatus);
                                    LinearLayout llPlay = view.findViewById(R.id.llPlay);
                                    LinearLayout llRead = view.findViewById(R.id.llRead);

                                    tvName.setText(subTask.getNo() + ". " + subTask.getTitle());
                                    tvDetails.setText(subTask.getInstruction());
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(WalkSubTaskListActivity.this, WalkSubTaskViewActivity.class);
                                            intent.putExtra("done_sub_task_id", subTask.getDoneSubTaskId());
                                            startActivity(intent);
                                        }
                                    });

                                    // A penalty type outside the four colours leaves the icon the
                                    // layout gives it; a done status of "completed", in any case,
                                    // picks the "done" form of the colour.
                                    switch (subTask.getPenaltyType()) {
                                        case "type_red":
                                            if (subTask.getDoneStatus().equalsIgnoreCase("completed")) {
                                                imgStatus.setImageResource(R.drawable.i_red_done);
                                            } else {
                                                imgStatus.setImageResource(R.drawable.i_red);
                                            }
                                            break;

                                        case "type_green":
                                            if (subTask.getDoneStatus().equalsIgnoreCase("completed")) {
                                                imgStatus.setImageResource(R.drawable.i_green_done);
                                            } else {
                                                imgStatus.setImageResource(R.drawable.i_green);
                                            }
                                            break;

                                        case "type_yellow":
                                            if (subTask.getDoneStatus().equalsIgnoreCase("completed")) {
                                                imgStatus.setImageResource(R.drawable.i_yellow_done);
                                            } else {
                                                imgStatus.setImageResource(R.drawable.i_yellow);
                                            }
                                            break;

                                        case "type_black":
                                            if (subTask.getDoneStatus().equalsIgnoreCase("completed")) {
                                                imgStatus.setImageResource(R.drawable.i_black_done);
                                            } else {
                                                imgStatus.setImageResource(R.drawable.i_black);
                                            }
                                            break;
                                    }

                                    // Both buttons start hidden and each is shown only when its
                                    // content is present; the recite check does not trim, so a
                                    // recite of spaces still shows Read.
                                    llPlay.setVisibility(View.GONE);
                                    llRead.setVisibility(View.GONE);

                                    if (!subTask.getRecite().isEmpty()) {
                                        llRead.setVisibility(View.VISIBLE);
                                        llRead.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showDialog(subTask.getRecite());
                                            }
                                        });
                                    }

                                    if (!subTask.getAudio().trim().isEmpty()) {
                                        llPlay.setVisibility(View.VISIBLE);
                                        llPlay.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The field is released and replaced by the player
                                                // from the most recent Play tap.
                                                player.release();
                                                // Utils.dialogAudio returns the player for this tap,
                                                // which becomes the one released on the next tap or
                                                // in onDestroy.
                                                player = Utils.dialogAudio(WalkSubTaskListActivity.this, subTask.getAudio());
                                            }
                                        });
                                    }
                                    lContainer.addView(view);

                                }

                                // Ends true only when the list has entries and every status is
                                // "completed": for ["completed", "pending"] the first step sets
                                // true and the second sets false and breaks, while an empty list
                                // skips the loop and leaves false.
                                boolean allComplete = false;
                                for (int i = 0; i < arrayListDone.size(); i++) {
                                    if (arrayListDone.get(i).equalsIgnoreCase("completed")) {
                                        allComplete = true;
                                    } else {
                                        allComplete = false;
                                        break;
                                    }
                                }
                                if (allComplete) {
                                    // The Snackbar stays until its Close action is tapped, which
                                    // finishes the activity and goes back.
                                    Snackbar.make(findViewById(android.R.id.content), "All task completed", Snackbar.LENGTH_INDEFINITE)
                                            .setAction("Close", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    try {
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
                            // Any parse failure, such as a missing key, stops spinner handling at
                            // this point and shows a Snackbar that stays on screen.
                            Utils.showSnackBarInfinite(WalkSubTaskListActivity.this, "Sorry, something went wrong");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefreshLayout.setRefreshing(false);
                        // The connection check and any message about it are left to
                        // Utils.isConnected; the list is not changed here.
                        Utils.isConnected(WalkSubTaskListActivity.this);
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parms = new HashMap<>();
                parms.put("done_task_id", doneTaskId);
                parms.put("task_type", taskType);
                parms.put("round_id", round_id);
                return parms;
            }
        };
        // The timeout comes from Utils.VOLLEY_RETRY_TIME, while retry count and backoff keep
        // Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the shared queue from MySingleton, not on a queue owned by this
        // activity.
        MySingleton.getInstance(WalkSubTaskListActivity.this).addToRequestQueue(stringRequest);
    }


    /**
     * Shows the recite text in a dialog whose Done text dismisses it; the listener is set after
     * show, which still works because the view is only handed to the dialog.
     */
    public void showDialog(String recite) {

        View dialogView = getLayoutInflater().inflate(R.layout.layout_walk_dua_view, null);
        TextView tvDua = dialogView.findViewById(R.id.tvDua);
        TextView tvDone = dialogView.findViewById(R.id.tvDone);

        tvDua.setText(recite);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });


    }


    /**
     * Resolves a host name on a background task and shows the no-internet dialog only when that
     * lookup throws.
     */
    public void isConnected(final Context context) {

        class RetrieveTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    InetAddress address = InetAddress.getByName("google.com");
                    Log.d("karim", address.toString());
                    Utils.showSnackBar(context, "Sorry, something went wrong");
                    // An InetAddress never equals a String, so this returns true whenever the
                    // lookup succeeds.
                    return !address.equals("");
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {

                // onPostExecute runs on the main thread, so the dialog can be built here from the
                // given context.
                if (!success) {
                    ShowNoInternetDialog(context);
                }
            }
        }
        new RetrieveTask().execute();
    }

    /**
     * Gives the user two ways out, both of which end this activity instance: Close just finishes,
     * and Reload starts a fresh copy.
     */
    public void ShowNoInternetDialog(final Context context) {
        View contactPopup = LayoutInflater.from(context).inflate(R.layout.layout_no_internet, null, false);
        androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        mBuilder.setView(contactPopup);
        final androidx.appcompat.app.AlertDialog alertDialog = mBuilder.create();

        TextView tvClose, tvReload;
        tvClose = contactPopup.findViewById(R.id.tvClose);
        tvReload = contactPopup.findViewById(R.id.tvReload);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                finish();
            }
        });

        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Starting a new instance with the same three extras and then finishing this one
                // reruns onCreate, the map setup and the first fetch from scratch.
                Intent intent = new Intent(WalkSubTaskListActivity.this, WalkSubTaskListActivity.class);
                intent.putExtra("done_task_id", doneTaskId);
                intent.putExtra("task_type", taskType);
                intent.putExtra("round_id", round_id);
                startActivity(intent);
                finish();
            }
        });
        // Only outside touches are blocked, so the user must pick Close or Reload or use the back
        // key.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

}
