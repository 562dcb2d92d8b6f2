/*
 * Shows a map with the user's own position, a circle for their saved home range, and markers for
 * their saved homes. The position comes from two sources: fused location updates from a
 * GoogleApiClient, and broadcasts from LocationService received while the fragment is resumed.
 * Both write latLngCurrent and redraw the self marker through addMarker and DownloadImageTask.
 * While resumed, a handler fetches the home list every 10 seconds and rebuilds the home markers
 * and the picker list. The range seek bar redraws the circle, saves the value in SessionManager
 * and posts it to the server. Most map work needs mMap, which is null until onMapReady runs.
 */
package com.galbevik.Fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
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
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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
import com.galbevik.HomeFinderAddActivity;
import com.galbevik.HomeFinderListActivity;
import com.galbevik.Model.MyPlace;
import com.galbevik.Model.User;
import com.galbevik.R;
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
 * The fragment is its own map callback, its own GoogleApiClient connection listener and its own
 * fused LocationListener, so `this` is passed to getMapAsync, to the client builder and to
 * requestLocationUpdates.
 */
public class HomeFinderFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Set from getActivity() in onCreateView; permission and settings failures cast it to Activity
     * and finish it.
     */
    Context context;
    ImageView imgCurrentLocation, imgRange, imgLocationPin;


    /**
     * Stays null until onMapReady; addMarker and DownloadImageTask check for that, while the
     * camera calls and drawCircle use it directly.
     */
    GoogleMap mMap;
    /**
     * The single self marker; the receiver and DownloadImageTask both remove the old one before a
     * new one is added.
     */
    Marker marker = null;

    /**
     * Starts at a fixed coordinate and is only ever replaced by new LatLng values, so the
     * directions link and the current-location button use this coordinate until a real fix
     * arrives.
     */
    LatLng latLngCurrent = new LatLng(12.919350, 77.593332);
    SeekBar seekRange;
    /**
     * Built once in onCreateView; once connected, onConnected calls getLocation, which subscribes
     * this fragment to fused location updates.
     */
    private GoogleApiClient mGoogleApiClient;

    SessionManager sessionManager;
    /**
     * After each successful fetch, index 0 holds the "add new Home" placeholder and the fetched
     * homes follow from index 1; the picker dialog relies on that layout.
     */
    ArrayList<MyPlace> arrayListPlace = new ArrayList<>();
    /**
     * Gets one entry per fetched home while the map is ready, including a null for a home without
     * coordinates; all entries are removed from the map and cleared before each rebuild.
     */
    ArrayList<Marker> arrayListMarker = new ArrayList<>();
    ArrayList<Polyline> polylineArrayList = new ArrayList<>();
    /**
     * The only range circle; drawCircle removes it before adding the next one, so at most one is
     * shown.
     */
    Circle circle;

    /**
     * Built in getLocation and reused by the settings callback when it subscribes to updates.
     */
    private LocationRequest mLocationRequest;

    CardView cardViewSelect;

    RelativeLayout rFindPerson, rPlaceDetails, rPlaceDirection,
            rPlaceCancel, rPlaceSelected;
    TextView tvSelected, tvPlaceTitle, tvPlaceDesc;

    /**
     * Toggle state of the range panel: 0 hidden, 1 shown.
     */
    int clickRange = 0;
    /**
     * Last range picked on the seek bar, or the saved one when the panel opens, in the same unit
     * setRangeText and the circle radius use.
     */
    int range = 0;
    TextView tvRangeValue;
    /**
     * Shared by the broadcast receiver and onLocationChanged, so the camera jumps to the first fix
     * that finds the map ready, from whichever source, and only once.
     */
    boolean isFirstTime = true;
    RelativeLayout rRangeContainer, rRangeSet;
    /**
     * The current polling task; getUserLocation replaces it on each resume, and onPause and
     * onDestroy remove it from the handler.
     */
    Runnable runnable = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the polling posts run there.
     */
    Handler handler = new Handler();


    /**
     * POSTed with user_id and range by SendData.
     */
    String urlRange = Utils.URL + "home_range_set.php";

    /**
     * POSTed with user_id by GetUserLocation; the reply is a JSON array whose first element
     * carries the status.
     */
    String urlUserLocation = Utils.URL + "home_list.php";
    private View imgMore;
    /**
     * MaterialShowcaseSequence uses this id to record that the tutorial has run, so the four steps
     * are shown only once for it.
     */
    private static final String SHOWCASE_ID = "HFINDER_INTRO_F";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HomeFinderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_finder, container, false);
        imgCurrentLocation = view.findViewById(R.id.imgCurrentLocation);
        imgRange = view.findViewById(R.id.imgRange);
        imgLocationPin = view.findViewById(R.id.imgLocationPin);
        tvRangeValue = view.findViewById(R.id.tvRangeValue);

        rRangeContainer = view.findViewById(R.id.rRangeContainer);
        rRangeSet = view.findViewById(R.id.rRangeSet);
        seekRange = view.findViewById(R.id.seekRange);
        rFindPerson = view.findViewById(R.id.rFindPerson);
        tvSelected = view.findViewById(R.id.tvSelected);

        rPlaceDetails = view.findViewById(R.id.rPlaceDetails);
        tvPlaceTitle = view.findViewById(R.id.tvPlaceTitle);
        tvPlaceDesc = view.findViewById(R.id.tvPlaceDesc);
        rPlaceDirection = view.findViewById(R.id.rPlaceDirection);
        rPlaceCancel = view.findViewById(R.id.rPlaceCancel);
        rPlaceSelected = view.findViewById(R.id.rPlaceSelected);
        cardViewSelect = view.findViewById(R.id.cardViewSelect);
        imgMore = view.findViewById(R.id.imgMore);

        // Must be set before SessionManager, the client builder and the permission checks below,
        // all of which use it.
        context = getActivity();
        sessionManager = new SessionManager(context);


        // The seek bar has 11 positions, 0 to 10; each is turned into a range by
        // RangeSet.getRangeValue.
        seekRange.setMax(10);

        // The null check lets a recreated view reuse the client of the same fragment instance
        // instead of building a second one.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // The new client is not connected yet, so this only calls connect(); getLocation runs
        // later from onConnected.
        requestLocation();

        // onMapReady arrives later; until then mMap is null.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMapView);
        fragment.getMapAsync(this);

        // Request code 2; a denial finishes the activity in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }


        // Ends in one of three ways: a permission request (code 1), the location settings dialog,
        // or starting LocationService.
        startLocationService();


        // The tutorial is started only when the fragment is visible to the user.
        if (getUserVisibleHint()) {
            showTutorSequence(0);
        }

        return view;
    }


    /**
     * Four steps run in this order: picker, current location, add home, home list. The delay is
     * applied to each step through the shared config.
     */
    private void showTutorSequence(int mDelayTime) {

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(mDelayTime);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), SHOWCASE_ID);

        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView shown, int position) {
            }
        });

        sequence.setConfig(config);

        // Touching elsewhere does not dismiss a step, so the user has to tap the dismiss text to
        // move on.
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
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
                .build());


        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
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
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                .setTarget(imgLocationPin)
                .setDismissText("Next")
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setTitleText("Add New Location")
                .setTitleTextColor(getResources().getColor(R.color.white))
                .setContentText("Add new Home")
                .setContentTextColor(getResources().getColor(R.color.white))
                .withCircleShape()
                .setShapePadding(20)
                .setContentTextColor(Color.WHITE)
                .setDismissOnTouch(false)
                .setMaskColour(getResources().getColor(R.color.transparentBgDark))
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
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
                .build());

        sequence.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Registers the map listeners only here, because myListener sets the marker click listener on
     * mMap and would fail before the map exists.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;


        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        // The same fixed coordinate latLngCurrent starts with, at zoom 14, shown until the first
        // fix moves the camera.
        LatLng latLng = new LatLng(12.919350, 77.593332);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14);
        mMap.animateCamera(cameraUpdate);

        myListener();

        // Runs again here so that a fix arriving now finds a map to place the marker on.
        startLocationService();

    }

    @Override
    public void onResume() {
        super.onResume();

        // All steps share one try, so a throw in an early step skips the rest; for example, a
        // saved range that is not a number stops polling from starting and the receiver from being
        // registered.
        try {

            // A true first flag means no range has been saved yet, so the label keeps its layout
            // text.
            if (!sessionManager.getRangeHomeFirst()) {
                setRangeText(Integer.parseInt(sessionManager.getRangeHome()));
            }

            // Only users of type HOF keep the range controls.
            if (!sessionManager.getUserType().equalsIgnoreCase("HOF")) {
                rRangeContainer.setVisibility(View.GONE);
            }

            // Runs a fetch at once and then schedules one every 10 seconds.
            getUserLocation();
            isConnected();
            // Paired with the unregister in onPause, so broadcasts from LocationService update the
            // map only while the fragment is resumed.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiverLocation, new IntentFilter("LocationService"));
            startLocationService();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set true by onConnected and false by the suspension and failure callbacks of
     * mGoogleApiClient.
     */
    public boolean isConnected;

    @Override
    public void onPause() {
        super.onPause();
        // Stops location broadcasts and the home-list polling while the fragment is not in the
        // foreground.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiverLocation);
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    public void myListener() {
        imgCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // latLngCurrent is never null here, so before any fix this moves the camera to the
                // starting coordinate at zoom 15.
                if (latLngCurrent != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCurrent, 15);
                    mMap.animateCamera(cameraUpdate);
                }
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Only home markers carry a MyPlace tag; the self marker has none, so tapping it
                // opens no panel.
                if (marker.getTag() != null && marker.getTag() instanceof MyPlace) {
                    final MyPlace place = (MyPlace) marker.getTag();
                    rPlaceDetails.setVisibility(View.VISIBLE);
                    tvPlaceTitle.setText(place.getPlaceName());
                    tvPlaceDesc.setText(place.getPlaceDescription());

                    // The click listeners are set again on each marker tap, so Direction and
                    // Cancel act on the place tapped last.
                    rPlaceDirection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (latLngCurrent != null) {
                                // Builds a directions link from the current position (saddr) to
                                // the home (daddr); a home without coordinates has no marker, so
                                // it never reaches this code.
                                String url = "http://maps.google.com/maps?saddr=" + latLngCurrent.latitude + "," + latLngCurrent.longitude +
                                        "&daddr=" + place.getPlaceLat() + "," + place.getPlaceLng();
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                // Tries the maps app first; if it is missing, the same link is
                                // sent unrestricted so any app that handles it can open it, and a
                                // snackbar is shown if none can.
                                intent.setPackage("com.google.android.apps.maps");
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    try {
                                        Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(unrestrictedIntent);
                                    } catch (ActivityNotFoundException innerEx) {
                                        Utils.showSnackBar(context, "Please install a maps application");
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        }
                    });

                    rPlaceCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            rPlaceDetails.setVisibility(View.GONE);
                        }
                    });
                }

                // Returning false keeps the map's default marker behaviour (centering the marker
                // and showing its info window) as well.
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
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), HomeFinderAddActivity.class));
            }
        });

        rFindPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPersonList();
            }
        });


        seekRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores changes made in code, such as setProgress in showRange, so only user
                // drags redraw the circle.
                if (fromUser) {

                    range = RangeSet.getRangeValue(progress);
                    setRangeText(range);

                    if (latLngCurrent != null) {
                        // CircleOptions takes meters, so range is in meters; it matches
                        // setRangeText switching to kilometers above 500.
                        drawCircle(latLngCurrent, Double.valueOf(range));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The saved value goes under the home keys, which onResume, showRange and
                // DownloadImageTask read back.
                sessionManager.setRangeHomeFirst(false);
                sessionManager.setRangeHome(String.valueOf(range));
                // Sends the value that onProgressChanged left in range.
                new SendData().execute();
            }


        });

        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HomeFinderListActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Reads the "lat" and "lng" extras; a missing extra reads as 0.0, and a missing bundle throws
     * and is caught.
     */
    private BroadcastReceiver broadcastReceiverLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                latLngCurrent = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));

                // If the map is not ready, animateCamera throws before the flag is cleared, so the
                // next fix from either source still centers the camera; the throw also skips the
                // marker update for this fix.
                if (isFirstTime) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCurrent, 14);
                    mMap.animateCamera(cameraUpdate);
                    isFirstTime = false;
                }

                // Removes the old marker at once; the new one appears only when the photo download
                // for it finishes.
                if (marker != null) {
                    marker.remove();
                }
                addMarker("self", null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * For "self", the marker is built later by DownloadImageTask; any other type draws a home
     * marker from place at once. If the map is not ready, nothing is added, not even a null slot.
     */
    public void addMarker(String type, MyPlace place) {
        try {
            // Inflated for every call, but only the home branch uses it.
            View markerView = getLayoutInflater().inflate (R.layout.layout_marker_user, null);
            TextView tvName = markerView.findViewById(R.id.tvName);
            ImageView imgMarker = markerView.findViewById(R.id.imgMarker);


            if (mMap != null) {
                if (type.equalsIgnoreCase("self")) {
                    // Takes the name, id and photo from the session and the position from
                    // latLngCurrent as it is now.
                    User user = new User(sessionManager.getId(), sessionManager.getUserName(), latLngCurrent.latitude, latLngCurrent.longitude, sessionManager.getPhoto());
                    user.setPhoto(sessionManager.getPhoto());
                    new DownloadImageTask(user, "self").execute();

                } else {
                    // A home with no coordinates still gets a null entry, so arrayListMarker keeps
                    // one slot per fetched home.
                    if (place.getPlaceLat() != null && place.getPlaceLng() != null) {
                        LatLng loc = new LatLng(place.getPlaceLat(), place.getPlaceLng());
                        tvName.setText(place.getPlaceName());
                        imgMarker.setImageResource(R.drawable.img_marker_home);

                        // The icon is a bitmap drawn from the inflated layout, so the home name is
                        // part of the marker image.
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(loc)
                                .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(markerView))));
                        // The tag lets the marker click listener find the place behind the marker.
                        marker.setTag(place);
                        arrayListMarker.add(marker);
                    } else {
                        arrayListMarker.add(null);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a view that was never attached into a bitmap so it can be used as a marker icon.
     */
    public Bitmap getBitmapFromView(View view) {
        // UNSPECIFIED lets the view take the size its content needs.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // ARGB_8888 keeps transparency around the marker shape; createBitmap throws if the
        // measured width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A detached view has to be laid out before it can draw; without this it would have no
        // bounds.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is location, from startLocationService; code 2 is storage, from onCreateView.
        // Only the first result is checked, and an empty array (a cancelled request) changes
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With the grant in place, startLocationService goes on to the GPS check and
                    // the service start.
                    startLocationService();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    ((Activity) context).finish();
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    ((Activity) context).finish();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * A second client used only for the settings check in showDialogForGPS.
     */
    GoogleApiClient googleApiClient;

    /**
     * The whole settings check sits inside the null check, so it runs only on the first call for
     * this fragment instance; later calls do nothing.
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
                    }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                        }
                    }).build();
            googleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for a fix every 30 seconds, or every 5 seconds at the fastest.
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // setAlwaysShow(true) shows the settings dialog without a "never" choice.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates state = result.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Request code 1000 is the one onActivityResult handles.
                                status.startResolutionForResult(((Activity) context), 1000);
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
        // Code 1000 comes from the settings dialog: accepting it starts the location flow again,
        // and cancelling it finishes the activity.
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

    /**
     * Resolves a host name in an AsyncTask, because network calls on the main thread throw; any
     * failure gives false.
     */
    public void isConnected() {
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    return !InetAddress.getByName("google.com").equals("");
                } catch (Exception ex) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean bool) {
            }
        }

        new RetrieveTask().execute();
    }

    /**
     * Downloads the user's photo off the main thread, then builds the self marker and the range
     * circle on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        User user;
        String type;

        public DownloadImageTask(User user, String type) {
            this.user = user;
            this.type = type;
        }

        protected Bitmap doInBackground(String... urls) {
            String photo = user.getPhoto();
            Bitmap bitmap = null;
            // A missing or malformed photo URL throws and is caught, so result is null and the
            // marker is drawn without a photo.
            try (InputStream in = new URL(photo).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
                ex.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            try {
                if (mMap != null) {
                    View markerView = getLayoutInflater().inflate(R.layout.layout_marker_users, null);
                    TextView tvName = markerView.findViewById(R.id.tvName);
                    CircleImageView imgMarker = markerView.findViewById(R.id.imgMarker);

                    // Only "self" is handled; for any other type the downloaded bitmap is not
                    // used.
                    if (type.equalsIgnoreCase("self")) {
                        if (sessionManager.getUserType().equalsIgnoreCase("HOF")) {
                            // Users of type HOF get a two-line label.
                            tvName.setText("Me\n(HOF)");
                        } else {
                            tvName.setText("Me");
                        }
                        // Each fix starts its own download, and several can finish in any order.
                        // Removing the marker here, right before the new one is added, keeps one
                        // self marker; the download that finishes last decides the photo and
                        // position.
                        if (marker != null) {
                            marker.remove();
                        }

                        LatLng loc = new LatLng(user.getLat(), user.getLng());
                        imgMarker.setImageBitmap(result);

                        marker = mMap.addMarker(new MarkerOptions()
                                .position(loc)
                                .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(markerView))));

                        // The circle radius comes from the saved home range. A non-numeric value
                        // throws, leaving the marker without a circle.
                        Double range = Double.parseDouble(sessionManager.getRangeHome());
                        drawCircle(loc, range);

                    }


                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * A location request is made only when both fine and coarse permission are missing; coarse
     * alone is enough to go on. INTERNET is a normal permission and needs no prompt.
     */
    public void startLocationService() {
        try {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.INTERNET
                        }, 1);

            } else {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // With both providers off, the user is asked to turn location on instead of
                // starting a service that could not get a fix.
                if (!isGPSEnabled && !isNetworkEnabled) {
                    showDialogForGPS();
                } else {
                    // The receiver registered in onResume listens for the "LocationService"
                    // action.
                    Intent intent = new Intent(context, LocationService.class);
                    context.startService(intent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Runs one fetch at once and then repeats. The repost sits in finally, so a failed fetch does
     * not stop the schedule.
     */
    private void getUserLocation() {
        final long mInterval = 10000; // refresh every 10 seconds


        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    GetUserLocation getUserLocation = new GetUserLocation();
                    getUserLocation.execute();
                } catch (Exception ex) {
                } finally {
                    // Reposts whatever runnable the field holds when this runs, which is the one
                    // onPause removes.
                    handler.postDelayed(runnable, mInterval);
                }
            }
        };
        runnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Stops polling for good; disconnecting afterwards ends the client's connection if it got
        // that far.
        handler.removeCallbacks(runnable);

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

    }

    /**
     * Removes the previous circle, then adds one of radius range meters around point; for example,
     * 500 draws a 500 m circle. It needs mMap to be set.
     */
    private void drawCircle(LatLng point, Double range) {
        if (circle != null) {
            circle.remove();
        }

        // Instantiating CircleOptions to draw a circle around the marker
        CircleOptions circleOptions = new CircleOptions();
        // Specifying the center of the circle
        circleOptions.center(point);
        // Radius of the circle
        circleOptions.radius(range);
        // Border color of the circle
        circleOptions.strokeColor(getResources().getColor(R.color.white));
        // Fill color of the circle
        circleOptions.fillColor(getResources().getColor(R.color.colorRadius));
        // Border width of the circle
        circleOptions.strokeWidth(8);
        // Adding the circle to the GoogleMap
        circle = mMap.addCircle(circleOptions);
    }

    private void showRange() {
        // Toggles the panel. The seek bar and range are re-synced from the saved home range on
        // every call.
        if (clickRange == 1) {
            rRangeSet.setVisibility(View.GONE);
            clickRange = 0;
        } else {
            clickRange = 1;
            rRangeSet.setVisibility(View.VISIBLE);
        }


        // Reads the saved range and turns it into a seek bar position with
        // RangeSet.getProgressValue; a value that is not a number throws here.
        range = Integer.parseInt(sessionManager.getRangeHome());
        seekRange.setProgress(RangeSet.getProgressValue(range));
        setRangeText(range);
    }

    /**
     * Values up to 500 show as meters; larger ones use integer division by 1000. For example, 500
     * shows "500" with the meter text, and 1500 shows "1" with the kilometer text.
     */
    private void setRangeText(int value) {
        if (value <= 500) {
            tvRangeValue.setText(value + getString(R.string.meter));
        } else {
            tvRangeValue.setText((value / 1000) + getString(R.string.kilometer));
        }
    }

    private void showPersonList() {

        // The list is empty until the first successful fetch adds its placeholder, so the dialog
        // cannot open before then.
        if (arrayListPlace.size() > 0) {
            final Dialog dialog = new Dialog(context);
            View view = getLayoutInflater().inflate(R.layout.layout_dialog_find_family_users, null);
            ListView lvData = view.findViewById(R.id.lvData);
            ListAdapterHome listAdapter = new ListAdapterHome(context, arrayListPlace, latLngCurrent);
            lvData.setAdapter(listAdapter);

            lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    dialog.dismiss();
                    final MyPlace place = arrayListPlace.get(i);

                    // Row 0 is the placeholder and opens the add-home screen; other rows set the
                    // label and, if the home has coordinates, center the camera on it at zoom 15.
                    if (i == 0) {
                        startActivity(new Intent(getActivity(), HomeFinderAddActivity.class));
                    } else {
                        tvSelected.setText(place.getPlaceName());
                        if (place.getPlaceLat() != null && place.getPlaceLng() != null) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(place.getPlaceLat(), place.getPlaceLng()), 15);
                            mMap.animateCamera(cameraUpdate);
                        }
                    }
                }
            });
            listAdapter.notifyDataSetChanged();

            dialog.setContentView(view);
            dialog.show();
        }
    }

    /**
     * When the client is already connected this subscribes at once; otherwise connect() leads to
     * onConnected, which subscribes.
     */
    public void requestLocation() {
        if (mGoogleApiClient.isConnected()) {
            getLocation();
        } else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        isConnected = true;
        getLocation();
    }

    /**
     * Asks for high-accuracy fixes every 40 seconds. If the settings check succeeds and fine
     * location is granted, fixes are delivered to onLocationChanged; without that permission it
     * returns without subscribing.
     */
    public void getLocation() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(40000);

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        builder.setAlwaysShow(true).build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {

                try {
                    final Status status = locationSettingsResult.getStatus();

                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    mGoogleApiClient, mLocationRequest, HomeFinderFragment.this);
                            break;

                        // RESOLUTION_REQUIRED has no break of its own, so it shows the same
                        // snackbar as SETTINGS_CHANGE_UNAVAILABLE, and no resolution dialog is
                        // started here.
                        case CommonStatusCodes.RESOLUTION_REQUIRED:

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Utils.showSnackBar(context, "Unable to access location settings.");
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        isConnected = false;
        // onLocationChanged ignores a null location, so this only clears the flag; latLngCurrent
        // keeps the last position.
        onLocationChanged(null);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        isConnected = false;
        // As with suspension, the null call changes nothing beyond the flag.
        onLocationChanged(null);
    }

    @Override
    public void onLocationChanged(Location currentLocation) {
        // Fixes that arrive after the client has disconnected are ignored.
        if (currentLocation != null && mGoogleApiClient.isConnected()) {
            latLngCurrent = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (latLngCurrent != null) {
                // If the map is not ready, the flag stays true, so the first fix after onMapReady
                // centers the camera at zoom 14.
                if (isFirstTime && mMap != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCurrent, 14);
                    mMap.animateCamera(cameraUpdate);
                    isFirstTime = false;
                }
                // Does not remove the marker itself; DownloadImageTask removes the previous marker
                // before adding the new one.
                addMarker("self", null);
            }
        }
    }


    /**
     * The AsyncTask only queues a Volley request; Volley does the network work on its own threads,
     * and the reply is only logged.
     */
    class SendData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlRange, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("response", "osan" + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> param = new HashMap<>();
                    param.put("user_id", sessionManager.getId());
                    // getParams runs when Volley builds the body, so it sends the value range has
                    // at that moment, not at the time of queuing.
                    param.put("range", String.valueOf(range));
                    return param;
                }
            };
            // Uses the app's retry timeout with Volley's default retry count and backoff.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(context).addToRequestQueue(stringRequest);
            return null;
        }
    }

    /**
     * Volley delivers onResponse on the main thread, which is why the marker and text view updates
     * in it are allowed.
     */
    class GetUserLocation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlUserLocation, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("response", response);
                    try {
                        // An empty reply leaves the current markers and list as they are.
                        if (!response.isEmpty()) {
                            JSONArray jsonArray = new JSONArray(response);
                            // Element 0 carries only the status; the homes follow from index 1.
                            String status = jsonArray.getJSONObject(0).getString("status");
                            if (status.equalsIgnoreCase("success")) {

                                tvSelected.setText("Select");
                                // Null slots, for homes that had no coordinates, are skipped;
                                // every real marker is removed from the map before the list is
                                // cleared.
                                for (int i = 0; i < arrayListMarker.size(); i++) {
                                    Marker marker = arrayListMarker.get(i);
                                    if (marker != null) {
                                        marker.remove();
                                    }
                                }
                                arrayListMarker.clear();

                                arrayListPlace.clear();

                                // The placeholder keeps index 0, so picker row 0 always opens the
                                // add-home screen.
                                MyPlace place0 = new MyPlace();
                                place0.setPlaceId("0");
                                place0.setPlaceName("Click here to add new Home");
                                place0.setPlaceDescription("");
                                arrayListPlace.add(place0);

                                // For example, a reply with a status object and two homes leaves
                                // arrayListPlace with 3 entries (placeholder plus two homes) and
                                // draws up to two markers.
                                for (int i = 1; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);

                                    String placeId = Utils.utfString(object.getString("hid"));
                                    String placeName = Utils.utfString(object.getString("home_title"));
                                    String placeDesc = Utils.utfString(object.getString("home_address"));
                                    String lat = Utils.utfString(object.getString("home_lat"));
                                    String lng = Utils.utfString(object.getString("home_lng"));

                                    MyPlace place = new MyPlace();
                                    place.setPlaceId(placeId);
                                    place.setPlaceName(placeName);
                                    place.setPlaceDescription(placeDesc);
                                    // Empty coordinates leave lat and lng unset, so addMarker adds
                                    // a null slot. A value that is not a number throws, which ends
                                    // the loop and drops the homes after it.
                                    if (!lat.isEmpty() && !lng.isEmpty()) {
                                        place.setPlaceLat(Double.parseDouble(lat));
                                        place.setPlaceLng(Double.parseDouble(lng));
                                    }

                                    arrayListPlace.add(place);
                                    addMarker("member", place);

                                }

                            } else {
                                // A non-success status changes only the label; the previous
                                // markers and list stay as they were.
                                tvSelected.setText("No Homes yet");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Utils.isConnected(context);
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> param = new HashMap<>();
                    // Only the user id is sent; the server picks the homes from it.
                    param.put("user_id", sessionManager.getId());
                    return param;
                }
            };
            MySingleton.getInstance(context).addToRequestQueue(stringRequest);
            return null;
        }
    }
}
