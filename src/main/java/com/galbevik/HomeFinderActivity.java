/*
 * Shows the signed-in user and their saved homes on a Google map, with a circle for a home range
 * the user picks on a seek bar. The user's position arrives two ways: by local broadcast from a
 * started LocationService, and from fused location updates. Each fix updates latLngCurrent and
 * redraws the user's photo marker and range circle. While the screen is visible, the home list is
 * fetched from the server every 10 seconds, which replaces the home markers and rebuilds a
 * selectable list. Most listeners are wired only once the map is ready, because several of them
 * use mMap.
 */
package com.galbevik;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.galbevik.Adapter.ListAdapterHome;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.RangeSet;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.Model.MyPlace;
import com.galbevik.Model.User;
import com.galbevik.Service.LocationService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Serves as the map-ready callback, the connection callbacks of the main Play services client, and
 * the fused location listener, so map setup and location fixes all arrive through this activity.
 */
public class HomeFinderActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Set to the activity itself in onCreate, which is why the casts of context to Activity
     * elsewhere hold.
     */
    Context context;
    SessionManager sessionManager;
    RelativeLayout rFindPerson, rPlaceSelected;
    RelativeLayout rPlaceDetails, rPlaceDirection, rPlaceCancel;

    TextView tvSelected;
    TextView tvPlaceTitle, tvPlaceDesc;

    /**
     * The user's own photo marker. It is replaced each time a DownloadImageTask finishes and is
     * also removed by the broadcast receiver before a redraw.
     */
    Marker marker=null;
    /**
     * Starts at a fixed position, the same one onMapReady first centers on, so directions, the
     * range circle and the list adapter have a value before the first real fix arrives.
     */
    LatLng latLngCurrent = new LatLng(12.91935, 77.593332);
    /**
     * After a successful load, index 0 holds a placeholder entry that opens the add screen, and
     * the server's homes follow from index 1.
     */
    ArrayList<MyPlace> arrayListPlace = new ArrayList<>();
    /**
     * Holds home markers only, never the user's marker, so a reload can remove them all at once; a
     * home without coordinates gets a null entry.
     */
    ArrayList<Marker> arrayListMarker = new ArrayList<>();
    ArrayList<Polyline> polylineArrayList = new ArrayList<>();

    GoogleMap mMap;
    ImageView imgRange;
    ImageView imgCurrentLocation;
    ImageView imgLocationPin;

    RelativeLayout rRangeContainer;
    /**
     * A second client, built only by showDialogForGPS for its one-time location settings check;
     * mGoogleApiClient is the one that delivers fixes.
     */
    GoogleApiClient googleApiClient;
    CardView cardViewSelect;

    RelativeLayout rRangeSet;
    SeekBar seekRange;
    TextView tvRangeValue;
    private View imgMore;

    /**
     * 1 while the range panel is shown and 0 while hidden; showRange flips it.
     */
    int clickRange = 0;
    /**
     * The last chosen range, used as the circle radius, shown by setRangeText, stored in the
     * session and sent to the server.
     */
    int range = 0;
    /**
     * Main client: connecting it leads to onConnected, then getLocation, then fused updates into
     * onLocationChanged.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Lets only the first fix, from either the broadcast or the fused listener, move the camera to
     * the user; later fixes leave the camera where it is.
     */
    boolean isFirstTime=true;
    /**
     * True between onConnected and a suspension or connection failure.
     */
    public boolean isConnected;
    Circle circle;
    /**
     * The polling task built by getUserLocation; it reposts itself, so it is removed in onPause
     * and onDestroy.
     */
    Runnable runnable = null;
    /**
     * Created on the main thread, so the poll runnable and its postDelayed calls run on the main
     * thread.
     */
    Handler handler = new Handler();
    /**
     * Endpoint that receives the chosen range together with the user id.
     */
    String urlRange = Utils.URL + "home_range_set.php";
    /**
     * Endpoint that returns the user's home list.
     */
    String urlUserLocation = Utils.URL + "home_list.php";
    
    /**
     * Key passed to the tutorial sequence in showTutorSequence.
     */
    private static final String SHOWCASE_ID = "HFINDER_INTRO";

    /**
     * Receives positions from LocationService as the doubles "lat" and "lng" in the intent extras.
     * It is registered only between onResume and onPause. If the intent has no extras, the
     * resulting exception is caught and the fix is ignored.
     */
    private BroadcastReceiver broadcastReceiverLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                Bundle bundle = arg1.getExtras();
                latLngCurrent = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
                // Zoom 14 is used only for the first fix; afterwards the user's zoom and pan are
                // kept.
                if(isFirstTime){
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLngCurrent, 14);
                    mMap.animateCamera(cu);
                    isFirstTime=false;
                }
                if(marker!=null){
                    marker.remove();
                }
                // Only starts a photo download; the new marker and circle appear when
                // DownloadImageTask finishes.
                addMarker("self",null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up and listeners that do not need the map are set later in myListener,
        // which runs only from onMapReady.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_finder);

        Toolbar topHeader = findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Home Finder");

        imgMore = topHeader.findViewById(R.id.imgMore);
        imgMore.setVisibility(View.VISIBLE);

        imgCurrentLocation = findViewById(R.id.imgCurrentLocation);
        imgRange = findViewById(R.id.imgRange);
        imgLocationPin = findViewById(R.id.imgLocationPin);

        tvRangeValue = findViewById(R.id.tvRangeValue);
        rRangeContainer = findViewById(R.id.rRangeContainer);
        rRangeSet = findViewById(R.id.rRangeSet);
        seekRange = findViewById(R.id.seekRange);

        rFindPerson = findViewById(R.id.rFindPerson);
        tvSelected = findViewById(R.id.tvSelected);

        rPlaceDetails = findViewById(R.id.rPlaceDetails);
        tvPlaceTitle = findViewById(R.id.tvPlaceTitle);
        tvPlaceDesc = findViewById(R.id.tvPlaceDesc);
        rPlaceDirection = findViewById(R.id.rPlaceDirection);
        rPlaceCancel = findViewById(R.id.rPlaceCancel);
        rPlaceSelected = findViewById(R.id.rPlaceSelected);
        cardViewSelect = findViewById(R.id.cardViewSelect);

        context = HomeFinderActivity.this;
        sessionManager = new SessionManager(context);

        // The bar runs from 0 to 10; RangeSet converts each step to a range value and back.
        seekRange.setMax(10);
        // The client is built only once per instance; requestLocation below depends on it being
        // non-null.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // The client has not connected yet at this point, so this only calls connect; onConnected
        // then continues with getLocation.
        requestLocation();

        // The map arrives asynchronously in onMapReady, so mMap stays null until then and code
        // that uses it checks for null or runs after that callback.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMapView);
        mapFragment.getMapAsync(this);

        // Uses request code 2; if the user denies it, onRequestPermissionsResult finishes the
        // activity.
        int permission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2
            );
        }
        // May ask for location permission, ask to turn on location, or start the service,
        // depending on the current state.
        startLocationService();

        // Posting defers the tutorial until after onCreate has returned, so it starts once the
        // views are attached to the window.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showTutorSequence(0);
            }
        });
    }

    /**
     * Builds a four-step tutorial over the home selector, the current-location button, the
     * add-location pin and the overflow icon, shown in that order. Because touches outside do not
     * dismiss a step, each step advances only through its Next or Got It button.
     */
    private void showTutorSequence(int delay){
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(delay);
        // The sequence is keyed by SHOWCASE_ID; delay comes from the caller, which passes 0.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, SHOWCASE_ID);
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
            }
        });
        sequence.setConfig(config);

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(rFindPerson)
                        .setDismissText("Next")
                        .setDismissStyle(Typeface.DEFAULT_BOLD)
                        .setTitleText("Home Selector")
                        .setTitleTextColor(getResources().getColor(R.color.white))
                        .setContentText("Select home from this list to get Direction from your current location.")
                        .setContentTextColor(getResources().getColor(R.color.white))
                        .withRectangleShape()
                        .setShapePadding(20)
                        .setContentTextColor(Color.WHITE)
                        .setMaskColour(getResources().getColor(R.color.transparentBgDark))
                        .setDismissOnTouch(false)
                        .build()
        );
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(imgCurrentLocation)
                        .setDismissText("Next")
                        .setDismissStyle(Typeface.DEFAULT_BOLD)
                        .setTitleText("Current Location")
                        .setTitleTextColor(getResources().getColor(R.color.white))
                        .setContentText("Get your current location.")
                        .setContentTextColor(getResources().getColor(R.color.white))
                        .withCircleShape()
                        .setShapePadding(20)
                        .setContentTextColor(Color.WHITE)
                        .setDismissOnTouch(false)
                        .setMaskColour(getResources().getColor(R.color.transparentBgDark))
                        .build()
        );
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(imgLocationPin)
                        .setDismissText("Next")
                        .setDismissStyle(Typeface.DEFAULT_BOLD)
                        .setTitleText("Add New Location")
                        .setTitleTextColor(getResources().getColor(R.color.white))
                        .setContentText("Click here to add new location.")
                        .setContentTextColor(getResources().getColor(R.color.white))
                        .withCircleShape()
                        .setShapePadding(20)
                        .setContentTextColor(Color.WHITE)
                        .setDismissOnTouch(false)
                        .setMaskColour(getResources().getColor(R.color.transparentBgDark))
                        .build()
        );
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(this)
                        .setTarget(imgMore)
                        .setDismissText("Got It!")
                        .setDismissStyle(Typeface.DEFAULT_BOLD)
                        .setTitleText("Home list")
                        .setTitleTextColor(getResources().getColor(R.color.white))
                        .setContentText("Get your location list and you should delete from here.")
                        .setContentTextColor(getResources().getColor(R.color.white))
                        .withCircleShape()
                        .setShapePadding(20)
                        .setContentTextColor(Color.WHITE)
                        .setMaskColour(getResources().getColor(R.color.transparentBgDark))
                        .setDismissOnTouch(false)
                        .build()
        );
        sequence.start();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow has an action, but the method returns true for every item, so any
        // other item is also reported as handled.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Storing the map here is what later unblocks addMarker, DownloadImageTask and the marker
        // click listener, all of which need mMap.
        mMap = googleMap;
        // The built-in controls are turned off because the layout supplies its own
        // current-location button.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        // Same fixed start position as the default latLngCurrent; the first real fix then moves
        // the camera through isFirstTime.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(12.91935, 77.593332), 14);
        mMap.animateCamera(cu);
        // Must run after mMap is set, because it registers the marker click listener on the map.
        myListener();
        startLocationService();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // getRangeHomeFirst is true until the user first releases the seek bar; once a range
            // is stored, its text is restored on each resume.
            if(!sessionManager.getRangeHomeFirst())
                setRangeText(Integer.parseInt(sessionManager.getRangeHome()));
            // Only users whose type is "HOF", compared ignoring case, keep the range control.
            if(!sessionManager.getUserType().equalsIgnoreCase("HOF"))
                rRangeContainer.setVisibility(View.GONE);
            // Starts a poll right away and then every 10 seconds. Because all these steps share
            // one try, an exception above skips the poll, the receiver registration and the
            // service start.
            getUserLocation();
            isConnected();
            // Paired with the unregister call in onPause, so broadcasts update the map only while
            // the activity is in the foreground.
            LocalBroadcastManager.getInstance(context).registerReceiver((broadcastReceiverLocation),
                    new IntentFilter("LocationService")
            );
            startLocationService();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops broadcast fixes and the pending home-list poll while the activity is not visible;
        // onResume starts both again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiverLocation);
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    /**
     * Wires the map buttons, marker clicks, range bar and overflow menu. It is called from
     * onMapReady because the marker listener needs mMap.
     */
    public void myListener() {

        imgCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (latLngCurrent != null) {
                    // Recenters on the last known position at zoom 15, one step closer than the
                    // first-fix zoom of 14.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLngCurrent, 15);
                    mMap.animateCamera(cu);
                }
            }
        });
        
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Only home markers carry a MyPlace tag; the user's own marker has none, so
                // tapping it shows no details.
                if (marker.getTag() != null) {
                    if (marker.getTag() instanceof MyPlace) {
                        final MyPlace myPlace = (MyPlace) marker.getTag();
                        rPlaceDetails.setVisibility(View.VISIBLE);
                        tvPlaceTitle.setText(myPlace.getPlaceName());
                        tvPlaceDesc.setText(myPlace.getPlaceDescription());

                        // The direction and cancel listeners are replaced on every home tap, so
                        // they always refer to the most recently tapped home.
                        rPlaceDirection.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // show map navigation
                                if (latLngCurrent != null) {
                                    String sourceAddress = latLngCurrent.latitude+","+latLngCurrent.longitude;
                                    // For a current position of 1.5,2.5 and a home at 3.0,4.0,
                                    // this gives saddr=1.5,2.5&daddr=3.0,4.0, from the user's
                                    // position to the home.
                                    String url = "http://maps.google.com/maps?saddr=" + sourceAddress + "&daddr=" + myPlace.getPlaceLat() + "," + myPlace.getPlaceLng();
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url));
                                    // Tries the Maps app first; if it is missing, the catch below
                                    // retries without a package so that any app handling the URL
                                    // can open it.
                                    intent.setPackage("com.google.android.apps.maps");
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        try {
                                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url));
                                            startActivity(unrestrictedIntent);
                                        } catch (ActivityNotFoundException innerEx) {
                                            // Reached only when no installed app can view the URL
                                            // at all.
                                            Utils.showSnackBar(context, "Please install a maps application");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        rPlaceCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rPlaceDetails.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                // Returning false keeps the map's default marker-tap behaviour in addition to
                // showing the details panel.
                return false;
            }
        });
        
        imgRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRange();
            }
        });

        imgLocationPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeFinderActivity.this, HomeFinderAddActivity.class));
            }
        });

        rFindPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPersonList();
            }
        });

        seekRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // showRange sets the progress in code, which arrives here with fromUser false, so
                // only the user's drags change range and redraw the circle.
                if (fromUser) {
                    range = RangeSet.getRangeValue(progress);
                    setRangeText(range);
                    if (latLngCurrent != null) {
                        // Draws around the last known position; drawCircle replaces any earlier
                        // circle, so one circle is shown at a time.
                        drawCircle(latLngCurrent, Double.valueOf(range));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs once when the finger lifts, not on each step. Clearing the first-time flag
                // makes onResume show the stored range from now on.
                sessionManager.setRangeHomeFirst(false);
                sessionManager.setRangeHome(String.valueOf(range));

                // The task only enqueues the request; Volley performs the network call and
                // delivers the response separately, so the return value is always null and unused.
                class SendData extends AsyncTask<String, Void, String> {
                    @Override
                    protected String doInBackground(final String... params) {

                        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlRange,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.e("response", "osan" + response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> paramV = new HashMap<>();
                                // The server is sent the session user id and the range as a
                                // decimal string, for example "1500".
                                paramV.put("user_id", sessionManager.getId());
                                paramV.put("range", String.valueOf(range));
                                return paramV;
                            }
                        };
                        // The timeout comes from Utils.VOLLEY_RETRY_TIME, with Volley's default
                        // retry count and backoff multiplier.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
                        return null;
                    }
                }
                new SendData().execute();
            }
        });
        
        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, imgMore);
                popup.inflate(R.menu.menu_home_finder);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Only the home-list entry is handled; it opens HomeFinderListActivity.
                        // Returning false leaves the click unconsumed.
                        switch (item.getItemId()) {

                            case R.id.item_home_list:
                                Intent intent = new Intent(HomeFinderActivity.this, HomeFinderListActivity.class);
                                startActivity(intent);
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * For "self", the call ignores myPlace and hands the user's data to DownloadImageTask, which
     * draws the photo marker later. For any other type, it draws a home marker right away from the
     * inflated layout. Nothing is drawn while mMap is null.
     */
    public void addMarker(String type,MyPlace myPlace) {
        try {
            View marker = getLayoutInflater().inflate(R.layout.layout_marker_user, null);
            TextView tvName = marker.findViewById(R.id.tvName);
            ImageView imgMarker = marker.findViewById(R.id.imgMarker);

            if (mMap != null) {
                if(type.equalsIgnoreCase("self")){
                    // The User captures latLngCurrent as it is now, so the marker is placed where
                    // the user was when the download started, even if newer fixes arrive during
                    // it.
                    User user=new User(sessionManager.getId(),sessionManager.getUserName(),
                            latLngCurrent.latitude,latLngCurrent.longitude,sessionManager.getPhoto());
                    user.setPhoto(sessionManager.getPhoto());
                    new DownloadImageTask(user,"self").execute();
                }else{
                    // A home without coordinates still gets a null entry in arrayListMarker, so
                    // the reload loop must skip nulls when removing markers.
                    if(myPlace.getPlaceLat()!=null&&myPlace.getPlaceLng()!=null) {

                        LatLng latLng = new LatLng(myPlace.getPlaceLat(), myPlace.getPlaceLng());
                        tvName.setText(myPlace.getPlaceName());
                        imgMarker.setImageResource(R.drawable.img_marker_home);

                        // The marker icon is a bitmap snapshot of the inflated layout, because map
                        // markers take bitmaps rather than live views.
                        Marker marker1 = mMap.addMarker(
                                new MarkerOptions()
                                        .position(latLng)
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(marker)))
                        );
                        // The tag is what the marker click listener checks before it opens the
                        // details panel.
                        marker1.setTag(myPlace);
                        arrayListMarker.add(marker1);
                    }else{
                        arrayListMarker.add(null);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Measuring with UNSPECIFIED lets the view take its natural wrap size. If that measures to
     * zero in either direction, Bitmap.createBitmap throws, and the callers' try blocks catch it.
     */
    public Bitmap getBitmapFromView(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Lay out the view at its measured size
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        //Draw the view on the canvas
        view.draw(canvas);

        return returnedBitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 1 comes from startLocationService and code 2 from the storage request in onCreate.
        // Only the first result is checked, and an empty result array, as when the request is
        // interrupted, changes nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // With permission granted, startLocationService runs again and now goes on to
                    // the provider check and the service start.
                    startLocationService();
                } else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                    ((Activity) context).finish();
                }
                break;
            case 2:
                // Refusing storage access closes the screen.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                    ((Activity) context).finish();
                }
                break;
        }
    }

    /**
     * Called by startLocationService when both the GPS and network providers are off. It asks Play
     * services whether the settings meet a high-accuracy request and, if not, shows the system
     * dialog to turn location on. Because everything sits inside the null check, the dialog can be
     * offered only once per activity instance.
     */
    public void showDialogForGPS() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        }
                    }).build();

            // connect is asynchronous; the settings check below is queued on the client and
            // returns through the result callback.
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The request asks for a 30-second update interval and a 5-second fastest interval; it
            // is used only to describe the needed settings, not to receive fixes.
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            // setAlwaysShow asks for the enable-location dialog without the "never" option.
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi
                    .checkLocationSettings(googleApiClient, builder.build());
            pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates state = result.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. You can initialize location requests here.
                            break;
                        // The system dialog's outcome returns to onActivityResult with request
                        // code 1000. A failure to launch the dialog is ignored, and no further
                        // prompt follows.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied.
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(((Activity) context),
                                        1000);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 1000, the enable-location dialog, is handled. Accepting it starts the service
        // again; cancelling closes the screen.
        switch (requestCode) {
            case 1000:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        startLocationService();
                        break;
                    case Activity.RESULT_CANCELED:
                        ((Activity) context).finish();
                        break;
                }
                break;
        }
    }

    public void isConnected() {
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    InetAddress address = InetAddress.getByName("google.com");
                    return !address.equals("");
                } catch (Exception e) {
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean result) {
                result.booleanValue();
            }
        }
        new RetrieveTask().execute();
    }

    /**
     * Central entry point for turning location on. It is called from onCreate, onMapReady,
     * onResume and the permission and settings results. Calling startService repeatedly does not
     * create a second service instance.
     */
    public void startLocationService() {
        try {
            int permissionLocation = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCoarseLocation = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);

            // The request is made only when neither fine nor coarse location is granted; either
            // one alone is enough to continue.
            if ((permissionLocation != PackageManager.PERMISSION_GRANTED)
                    &&
                    (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.INTERNET
                        },
                        1
                );
            } else {
                // Permission alone is not enough: if both the GPS and network providers are off,
                // the user is asked to enable location instead, and the service starts later from
                // onActivityResult.
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gpsEnabled && !networkEnabled) {
                    showDialogForGPS();
                } else {
                    Intent serviceIntent = new Intent(context, LocationService.class);
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one fetch at once and then schedules the next every 10000 ms. Each onResume builds a
     * new runnable, and onPause removes the current one, so only one chain of polls runs at a
     * time.
     */
    private void getUserLocation() {
        // Define the code block to be executed
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The finally block keeps the chain alive even if starting a task throws.
                    new GetUserLocation().execute();
                } catch (Exception e) {
                } finally {
                    // 100% guarantee that this always happens, even if
                    // your update method throws an exception
                    handler.postDelayed(runnable, 10000);
                }
            }
        };
        // Start the initial runnable task right away
        runnable.run();
    }

    //AsyncTask to load the home list..
    class GetUserLocation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(final String... params) {

            // Expects a JSON array whose first object has "status" and whose later objects are
            // homes with "hid", "home_title", "home_address", "home_lat" and "home_lng". For
            // example, a success status plus two homes gives a list of three entries: the
            // placeholder and both homes.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlUserLocation,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("response", response);
                            try {
                                // An empty body leaves the current markers, list and label
                                // unchanged.
                                if (!response.isEmpty()) {
                                    JSONArray jsonArray = new JSONArray(response);
                                    if (jsonArray.getJSONObject(0).getString("status").equalsIgnoreCase("success")) {
                                        tvSelected.setText("Select");
                                        // The old home markers come off the map before the lists
                                        // are cleared; otherwise they would stay drawn with no
                                        // reference left to remove them.
                                        for (int i = 0; i < arrayListMarker.size(); i++) {
                                            Marker deleteMarker=arrayListMarker.get(i);
                                            if(deleteMarker!=null)
                                                deleteMarker.remove();
                                        }
                                        arrayListMarker.clear();
                                        arrayListPlace.clear();

                                        // The placeholder is always at index 0, and showPersonList
                                        // relies on that position to open the add screen.
                                        MyPlace myPlaceAdd=new MyPlace();
                                        myPlaceAdd.setPlaceId("0");
                                        myPlaceAdd.setPlaceName("Click here to add new Home");
                                        myPlaceAdd.setPlaceDescription("");
                                        arrayListPlace.add(myPlaceAdd);

                                        // Starts at 1 because index 0 carries only the status.
                                        for (int i = 1; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            String hid = jsonObject.getString("hid");
                                            hid = Utils.utfString(hid);
                                            String placeTitle = jsonObject.getString("home_title");
                                            placeTitle = Utils.utfString(placeTitle);
                                            String placeDesc = jsonObject.getString("home_address");
                                            placeDesc = Utils.utfString(placeDesc);
                                            String lat = jsonObject.getString("home_lat");
                                            lat = Utils.utfString(lat);
                                            String lng = jsonObject.getString("home_lng");
                                            lng = Utils.utfString(lng);

                                            MyPlace myPlace=new MyPlace();
                                            myPlace.setPlaceId(hid);
                                            myPlace.setPlaceName(placeTitle);
                                            myPlace.setPlaceDescription(placeDesc);

                                            // Coordinates are set only when both strings are
                                            // non-empty; a non-numeric value throws, which is
                                            // caught below and stops parsing the remaining homes.
                                            if(!lat.isEmpty()&&!lng.isEmpty()){
                                                myPlace.setPlaceLat(Double.parseDouble(lat));
                                                myPlace.setPlaceLng(Double.parseDouble(lng));
                                            }
                                            arrayListPlace.add(myPlace);
                                            // Each home is drawn as soon as it is parsed, so a
                                            // failure partway leaves the earlier homes on the map
                                            // and in the list.
                                            addMarker("member",myPlace);
                                        }
                                    } else {
                                        // A non-success status changes only the label; the markers
                                        // and list from the last successful load stay as they
                                        // were.
                                        tvSelected.setText("No Homes yet");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Utils.isConnected(HomeFinderActivity.this);
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> paramV = new HashMap<>();
                    // The server finds the homes by the session user id alone.
                    paramV.put("user_id", sessionManager.getId());
                    return paramV;
                }
            };
            MySingleton.getInstance(context).addToRequestQueue(stringRequest);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling chain, then disconnects whichever Play services clients were created.
        handler.removeCallbacks(runnable);
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * The Maps API takes the radius in meters, so a range of 1500 draws a circle 1.5 km across
     * from center to edge. The previous circle is removed first, so only the latest range is
     * shown. The method needs mMap, so it is called only after the map is ready.
     */
    private void drawCircle(LatLng point, Double radius) {
        if (circle != null) {
            circle.remove();
        }
        // Instantiating CircleOptions to draw a circle around the marker
        CircleOptions circleOptions = new CircleOptions();
        // Specifying the center of the circle
        circleOptions.center(point);

        // Radius of the circle
        circleOptions.radius(radius);

        // Border color of the circle
        circleOptions.strokeColor(getResources().getColor(R.color.white));

        // Fill color of the circle
        circleOptions.fillColor(getResources().getColor(R.color.colorRadius));

        // Border width of the circle
        circleOptions.strokeWidth(8);

        // Adding the circle to the GoogleMap
        circle = mMap.addCircle(circleOptions);
    };

    /**
     * Each call toggles the panel and resets the seek bar and label from the stored home range.
     * A stored value that is not a number throws NumberFormatException, and nothing here catches
     * it.
     */
    private void showRange() {
        if (clickRange == 1) {
            rRangeSet.setVisibility(View.GONE);
            clickRange = 0;
        } else {
            clickRange = 1;
            rRangeSet.setVisibility(View.VISIBLE);
        }

        range = Integer.parseInt(sessionManager.getRangeHome());

        // Setting the progress in code reaches the seek listener with fromUser false, so opening
        // the panel updates the bar and label but does not redraw the circle.
        seekRange.setProgress(RangeSet.getProgressValue(range));
        setRangeText(range);
    }

    /**
     * Values up to 500 are shown as meters; larger ones are divided by 1000 with integer division,
     * so 500 shows "500" with the meter suffix, 1500 shows "1" with the kilometer suffix, and 2999
     * shows "2".
     */
    private void setRangeText(int range) {
        if (range <= 500)
            tvRangeValue.setText(range + getString(R.string.meter));
        else
            tvRangeValue.setText((range / 1000) + getString(R.string.kilometer));
    }

    /**
     * Opens a dialog listing arrayListPlace. The list is empty until the first successful load,
     * and then nothing happens on tap.
     */
    private void showPersonList() {
        if (arrayListPlace.size() > 0) {
            final Dialog dialog = new Dialog(context);
            View view = getLayoutInflater().inflate(R.layout.layout_dialog_find_family_users, null);
            final ListView lvData = view.findViewById(R.id.lvData);

            // The adapter receives the position as it is when the dialog opens; later fixes do not
            // reach an open dialog.
            ListAdapterHome personListAdapter = new ListAdapterHome(context, arrayListPlace,latLngCurrent);
            lvData.setAdapter(personListAdapter);
            lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    MyPlace myPlace=arrayListPlace.get(position);
                    // Position 0 is the placeholder and opens the add screen; any other row
                    // updates the selector label and, if the home has coordinates, moves the
                    // camera there at zoom 15.
                    if (position == 0) {
                        startActivity(new Intent(HomeFinderActivity.this, HomeFinderAddActivity.class));
                    }else{
                        tvSelected.setText(myPlace.getPlaceName());
                        if(myPlace.getPlaceLat()!=null&&myPlace.getPlaceLng()!=null) {
                            LatLng latLng = new LatLng(myPlace.getPlaceLat(), myPlace.getPlaceLng());
                            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                            mMap.animateCamera(cu);
                        }
                    }
                }
            });
            personListAdapter.notifyDataSetChanged();
            dialog.setContentView(view);
            dialog.show();
        }
    }
    
    /**
     * If the client is already connected, updates are requested at once; otherwise onConnected
     * will do it once the connection succeeds.
     */
    public void requestLocation(){
        if(mGoogleApiClient.isConnected()){
            getLocation();
        }else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Every successful connection, including a reconnect after suspension, requests updates
        // again.
        isConnected = true;
        getLocation();
    }

    /**
     * Checks the device settings against a high-accuracy request with a 40-second interval, then
     * subscribes this activity to fused updates. When the settings do not suffice, this path only
     * shows a message, because the enable dialog is offered from showDialogForGPS.
     */
    public void getLocation() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(40 * 1000);

        PendingResult<LocationSettingsResult> result;
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                try {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // Only fine location counts here, so with only coarse permission no
                            // fused updates are requested, and fixes come only from the
                            // LocationService broadcast.
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            // Fixes are then delivered to onLocationChanged on this activity.
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, HomeFinderActivity.this);
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Utils.showSnackBar(context, "Unable to access location settings.");
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onConnectionSuspended(int cause) {
        // Passing null makes onLocationChanged return without changes, so the last position and
        // marker stay in place.
        isConnected = false;
        onLocationChanged(null);
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        isConnected = false;
        onLocationChanged(null);
    }
    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive while the client is not connected are ignored.
        if (location!=null&&mGoogleApiClient.isConnected()) {
            latLngCurrent = new LatLng(location.getLatitude(), location.getLongitude());
            if(latLngCurrent!=null) {
                // Shares the isFirstTime flag with the broadcast receiver, so whichever source
                // delivers first moves the camera, and the other never does.
                if (isFirstTime) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLngCurrent, 14);
                    mMap.animateCamera(cu);
                    isFirstTime = false;
                }
                // Starts a photo download; the marker and range circle follow when it finishes.
                addMarker("self",null);
            }
        }
    }

    /**
     * Downloads the user's photo in the background, then, on the main thread, replaces the user's
     * marker with a photo marker and redraws the range circle around it. If the download fails,
     * the result is null and the marker is still drawn with no image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        User user;
        String type;
        public DownloadImageTask(User user, String type) {
            this.user=user;
            this.type=type;
        }
        @Override
        protected Bitmap doInBackground(String... urls) {
            // The URL comes from the User given to the constructor, not from execute's arguments.
            String urldisplay = user.getPhoto();
            Bitmap bitmapProfilePic = null;
            // The try-with-resources block closes the stream whether or not decoding succeeds.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmapProfilePic = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmapProfilePic;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                if ((mMap != null)) {
                    // Uses the round-photo layout, not the home layout that addMarker uses.
                    View marker = getLayoutInflater().inflate(R.layout.layout_marker_users, null);
                    TextView tvName = marker.findViewById(R.id.tvName);
                    CircleImageView imgMarker = marker.findViewById(R.id.imgMarker);

                    if (type.equalsIgnoreCase("self")) {
                        // The label reads "Me", with "(HOF)" on a second line for users of that
                        // type, matching the check in onResume.
                        if(sessionManager.getUserType().equalsIgnoreCase("HOF"))
                            tvName.setText("Me\n(HOF)");
                        else
                            tvName.setText("Me");
                        // The old marker is removed just before the new one is added. If two
                        // downloads overlap, each replaces whichever marker exists when it
                        // finishes.
                        if (HomeFinderActivity.this.marker != null)
                            HomeFinderActivity.this.marker.remove();
                        // The position is the one captured in the User when the download started.
                        LatLng latLng = new LatLng(user.getLat(), user.getLng());
                        imgMarker.setImageBitmap(result);

                        HomeFinderActivity.this.marker = mMap.addMarker(
                                new MarkerOptions()
                                        .position(latLng)
                                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(marker)))
                        );
                        // The circle uses the stored home range at the user's position. A stored
                        // value that is not a number throws here and is caught below, which leaves
                        // the marker drawn but no circle.
                        Double rangeHome = Double.parseDouble(sessionManager.getRangeHome());
                        drawCircle(latLng, rangeHome);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
