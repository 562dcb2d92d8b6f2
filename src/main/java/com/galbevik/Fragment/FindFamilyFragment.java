/*
 * Shows the user's own position, family and virtual-family members and chosen places as markers on
 * a Google map, with a yellow range circle drawn around the user. onCreateView binds the views,
 * builds the Play services client, starts the location service, checks membership and loads place
 * categories, and onMapReady attaches every map and view listener once the map exists. onResume
 * registers two local broadcast receivers and starts a ten-second poll whose responses clear and
 * rebuild the member list and member markers. The user's own position arrives both from
 * LocationService broadcasts and from fused location updates, and both write latLngCurrent and
 * redraw the self marker and the circle through addMarker("self"). The fields latLngCurrent,
 * arrayListUser, the marker lists and the circle are shared by all of these callbacks, which
 * Volley, the map and AsyncTask deliver on the main thread.
 */
package com.galbevik.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.bumptech.glide.Glide;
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
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.galbevik.Adapter.ListAdapterUser;
import com.galbevik.Config.Direction;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.PlacesNear;
import com.galbevik.Config.RangeSet;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;
import com.galbevik.FamilyMemberListActivity;
import com.galbevik.MessageActivity;
import com.galbevik.Model.MyPlace;
import com.galbevik.Model.User;
import com.galbevik.PricingActivity;
import com.galbevik.R;
import com.galbevik.Service.LocationService;
import com.galbevik.TutorialActivity;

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
 * One instance serves as the map-ready callback, as the connection and failure callbacks of
 * mGoogleApiClient and as the fused LocationListener, so the same object is passed to getMapAsync,
 * to the client builder and to requestLocationUpdates.
 */
public class FindFamilyFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Assigned in onAttach, which runs before onCreateView, so SessionManager, permission checks
     * and Volley's singleton all get a context that is already set.
     */
    Context context;
    ImageView imgCurrentLocation, imgRange, imgArrow, imgClose, imgMore;
    TextView tvRangeValue, tvSelected, tvPlaceTitle, tvPlaceDesc, tvPlaceType;
    RelativeLayout rRangeContainer, rRangeSet, rFindPerson, rBottom, rPlaceDetails, rPlaceDirection, rPlaceCancel, rPlaceSelected, rBottomContainer;
    LinearLayout lPlaceContainer;
    /**
     * Null until onMapReady runs. DownloadImageTask and addMarkerPlace test for null, while
     * drawCircle and the listeners from myListener are only reached after it has been assigned.
     */
    GoogleMap mMap;
    CardView cardViewSelect;
    /**
     * The one range circle. drawCircle removes the previous circle before it adds a new one, so
     * this field always points at the circle currently on the map.
     */
    Circle circle;
    SeekBar seekRange;
    /**
     * The self marker. Every "self" DownloadImageTask removes the marker held here and stores its
     * new one, so at most one self marker stays on the map.
     */
    Marker marker = null;
    /**
     * Starts at the same fixed coordinates that onMapReady centres on, so the current-location
     * button, the seekbar circle and the directions link all have a point to use before the first
     * fix arrives. The broadcast receiver and onLocationChanged overwrite it.
     */
    LatLng latLngCurrent = new LatLng(12.91935, 77.593332);
    /**
     * Used only by showDialogForGPS to check location settings. It is separate from
     * mGoogleApiClient and is built at most once, because of the null test there.
     */
    GoogleApiClient googleApiClient;
    /**
     * Drives the fused location updates. requestLocation connects it, onConnected calls
     * getLocation, and onDestroy disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    SessionManager sessionManager;
    /**
     * After a successful member-location response, index 0 is the "Click here to add new member"
     * placeholder, followed by the members and then the virtual members in response order.
     * showPersonList relies on row 0 being that placeholder.
     */
    ArrayList<User> arrayListUser = new ArrayList<>();
    ArrayList<MyPlace> arrayListPlaces = new ArrayList<>();
    /**
     * Entries are appended when each DownloadImageTask finishes, not when the user is parsed, and
     * a null entry stands for a member without coordinates. The next successful poll removes every
     * non-null marker from the map.
     */
    ArrayList<Marker> arrayListMarker = new ArrayList<>();
    /**
     * Markers for the server's own places, tagged with their MyPlace. They are removed from the
     * map when a new place list loads, when it comes back empty, and when imgClose is tapped.
     */
    ArrayList<Marker> arrayListMarkerPlaces = new ArrayList<>();
    /**
     * Filled by PlacesNear with nearby-place markers. Only the imgClose handler removes them here.
     */
    ArrayList<Marker> arrayListMarkerPlacesGoogle = new ArrayList<>();
    /**
     * Handed to Direction, which draws route polylines for the selected member into it.
     */
    ArrayList<Polyline> polylineArrayList = new ArrayList<>();
    /**
     * Holds 1 while the range panel is open and 0 while it is closed. showRange flips it on every
     * tap.
     */
    int clickRange = 0;
    /**
     * The last range picked on the seekbar, or the saved one when the panel opens, in metres.
     */
    int range = 0;
    /**
     * Shared by the broadcast receiver and onLocationChanged, so only the first fix from either
     * source that finds the map ready moves the camera.
     */
    boolean isFirstTime = true;
    /**
     * Set true by onConnected and false on suspension or failure. Place-marker taps open the
     * details panel only while this is true.
     */
    public boolean isConnected;
    /**
     * Every endpoint below is appended to Utils.URL and posted as form parameters through Volley's
     * shared queue in MySingleton.
     */
    String urlRange = Utils.URL + "find_family_range_set.php";
    String urlUserLocation = Utils.URL + "family_member_location_list.php";
    String urlPlaces = Utils.URL + "place_list.php";
    String urlPlaces_cateogry = Utils.URL + "place_category.php";
    String urlMemberShip = Utils.URL + "membership_check.php";
    /**
     * Taken from each successful member-location response, so it is null until the first one
     * arrives. It is passed to ListAdapterUser and used as the sender id in virtual-to-virtual
     * chats.
     */
    String virtualFamilyId;

    /**
     * The polling task built by getUserLocation. It reposts itself, so onPause and onDestroy stop
     * the loop by removing it from the handler.
     */
    Runnable runnable = null;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment, and every poll runs on that thread.
     */
    Handler handler = new Handler();
    private Button btnSubmit, btnTutorial;
    private RelativeLayout rlEmpty, rlFFinder;
    /**
     * Passed as the sequence id to MaterialShowcaseSequence, which uses it to remember whether
     * this sequence has already been shown.
     */
    private static final String SHOWCASE_ID = "FFinder_INTRO";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view, then starts the work in this order: build and connect the client, load
        // the map asynchronously, request storage permission (request code 2) when it is missing,
        // start the location service, check membership, and load the place categories. The map
        // area stays invisible until the membership response says "paid_member".
        View rootView = inflater.inflate(R.layout.fragment_find_family, container, false);
        imgCurrentLocation = rootView.findViewById(R.id.imgCurrentLocation);
        imgRange = rootView.findViewById(R.id.imgRange);
        tvRangeValue = rootView.findViewById(R.id.tvRangeValue);
        rRangeContainer = rootView.findViewById(R.id.rRangeContainer);
        rRangeSet = rootView.findViewById(R.id.rRangeSet);
        seekRange = rootView.findViewById(R.id.seekRange);
        tvSelected = rootView.findViewById(R.id.tvSelected);
        rFindPerson = rootView.findViewById(R.id.rFindPerson);
        rBottom = rootView.findViewById(R.id.rBottom);
        lPlaceContainer = rootView.findViewById(R.id.lPlaceContainer);
        imgArrow = rootView.findViewById(R.id.imgArrow);
        rPlaceDetails = rootView.findViewById(R.id.rPlaceDetails);
        tvPlaceTitle = rootView.findViewById(R.id.tvPlaceTitle);
        tvPlaceDesc = rootView.findViewById(R.id.tvPlaceDesc);
        rPlaceDirection = rootView.findViewById(R.id.rPlaceDirection);
        rPlaceCancel = rootView.findViewById(R.id.rPlaceCancel);
        rPlaceSelected = rootView.findViewById(R.id.rPlaceSelected);
        tvPlaceType = rootView.findViewById(R.id.tvPlaceType);
        imgClose = rootView.findViewById(R.id.imgClose);
        imgMore = rootView.findViewById(R.id.imgMore);
        cardViewSelect = rootView.findViewById(R.id.cardViewSelect);
        rBottomContainer = rootView.findViewById(R.id.rBottomContainer);

        rlEmpty = rootView.findViewById(R.id.rlEmpty);
        rlFFinder = rootView.findViewById(R.id.rlFFamily);
        btnSubmit = rootView.findViewById(R.id.btnSubmit);
        btnTutorial = rootView.findViewById(R.id.btnTutorial);

        // Built here, after onAttach has set context, and before CheckMemberShip, whose request
        // parameters read the user id from it. The seekbar just below gets a maximum of 10 steps,
        // and RangeSet maps each step to metres.
        sessionManager = new SessionManager(context);

        // init seekbar
        seekRange.setMax(10);

        // build google api client
        if (mGoogleApiClient == null) {
            // The null test lets the same client be reused if the fragment instance outlives its
            // view and onCreateView runs again. Its callbacks are this fragment's onConnected,
            // onConnectionSuspended and onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
        // A freshly built client is not connected, so this only calls connect(); location requests
        // start later in onConnected through getLocation.
        requestLocation();

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.fragmentMapView);
        // The map arrives later through onMapReady, and the marker, info-window and button
        // listeners are attached only there, so taps before the map is ready do nothing.
        mapFragment.getMapAsync(this);

        // check permission for write storage
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }

        // Also called from onMapReady and onResume. Each call rechecks permission and providers,
        // and calling startService on a service that is already running delivers another start
        // command to it rather than creating a second instance.
        startLocationService();
        // Both panels start hidden until CheckMemberShip shows one of them. INVISIBLE, unlike
        // GONE, keeps the finder layout and its map container measured while the map loads.
        rlEmpty.setVisibility(View.GONE);
        rlFFinder.setVisibility(View.INVISIBLE);
        // Check membership status
        CheckMemberShip();
        // Runs in parallel with the membership check and does not depend on its result.
        getPlaceCategory();

        return rootView;
    }

    /**
     * Builds the tutorial sequence of up to three highlighted steps: range, current location, then
     * the member card. The delay in the shared config applies to each step. CheckMemberShip calls
     * it with 0 once the user is a paid member.
     */
    private void showTutorSequence(int delay) {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(delay);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), SHOWCASE_ID);
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {

            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {


            }
        });
        sequence.setConfig(config);
        // The range step is added only for "HOF" users, matching onResume, which hides the range
        // button for every other user type.
        if (sessionManager.getUserType().equalsIgnoreCase("HOF")) {
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                    .setTarget(imgRange )
                    .setDismissText("Next")
                    .setDismissStyle(Typeface.DEFAULT_BOLD)
                    .setTitleText("Range Selector")
                    .setTitleTextColor(getResources().getColor(R.color.white))
                    .setContentText("Set range for your family member")
                    .setContentTextColor(getResources().getColor(R.color.white))
                    .withCircleShape()
                    .setShapePadding(20)


                    .setContentTextColor(Color.WHITE)
                    .setMaskColour(getResources().getColor(R.color.transparentBgDark))


                    .setDismissOnTouch(false)
                    .build());
        }

        // Always added. It points at the current-location button and uses a circle highlight.
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(imgCurrentLocation)
                        .setDismissText("Next")
                        .setDismissStyle(Typeface.DEFAULT_BOLD)
                        .setTitleText("Current Location")
                        .setTitleTextColor(getResources().getColor(R.color.white))
                        .setContentText("Find your current location")
                        .setContentTextColor(getResources().getColor(R.color.white))
                        .withCircleShape()
                        .setContentTextColor(Color.WHITE)
                        .setMaskColour(getResources().getColor(R.color.transparentBgDark))

                        .setDismissOnTouch(false)
                        .build()
        );
        // The last step highlights the whole selection card with a rectangle, and its dismiss text
        // "Got it!" ends the sequence.
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                .setTarget(cardViewSelect)

                .setDismissText("Got it!")
                .setContentText("Select your family member to track from your location or to chat with them.")
                .withRectangleShape()
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setTitleText("Family Member List")
                .setTitleTextColor(getResources().getColor(R.color.white))
                .setContentTextColor(Color.WHITE)
                .setMaskColour(getResources().getColor(R.color.transparentBgDark))
                .setDismissOnTouch(false)
                .build());
        // Steps play in the order they were added, and each one waits for its dismiss button
        // because dismiss-on-touch is off.
        sequence.start();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Every later use of context depends on this assignment, including the receivers in
        // onResume and onPause.
        this.context = context;


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map first, because myListener calls mMap.setOnMarkerClickListener and would
        // fail if it ran earlier. The built-in my-location, toolbar, zoom and compass controls are
        // turned off in favour of the layout's own buttons.
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        // Centres on the same fixed coordinates that latLngCurrent starts with, at zoom 13, until
        // a real fix moves the camera.
        CameraUpdate center =
                CameraUpdateFactory.newLatLngZoom(new LatLng(12.91935, 77.593332), 13);

        mMap.animateCamera(center);
        // The adapter supplies info-window contents for member markers and, as a side effect,
        // draws a route to that member.
        mMap.setInfoWindowAdapter(new MyInfoWindowAdapter());

        // Must follow the mMap assignment above.
        myListener();
        startLocationService();
    }

    @Override
    public void onResume() {
        // Sets the saved range label only after the user has released the seekbar at least once.
        // Everything runs inside one try, so an exception in an earlier step, such as a saved
        // range that does not parse as an int, skips the later steps for this resume, including
        // the receivers and the poll.
        super.onResume();
        try {
            // set range value

            if (!sessionManager.getRangeFamilyFirst()) {
                // The saved range is kept as a string, so it is parsed here. For example, "1500"
                // becomes the label "1" plus the kilometre string.
                setRangeText(Integer.parseInt(sessionManager.getRangeFamily()));
            }

            // show range button
            if (!sessionManager.getUserType().equalsIgnoreCase("HOF")) {
                // Only "HOF" users keep the range control; every other type loses it.
                rRangeContainer.setVisibility(View.GONE);
            }

            // Runs the first member fetch at once, then every 10 seconds until onPause removes the
            // runnable.
            getUserLocation();
            // check connected to internet
            isConnected();
            // The action strings must match the ones the broadcasts are sent with. Both receivers
            // are local broadcasts and are unregistered in onPause.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiverLocation, new IntentFilter("LocationService"));
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiverOutsideRange, new IntentFilter("OutsideRange"));

            // start location service
            startLocationService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume. Removing the runnable stops further polls, but
        // a request already queued still completes and updates the lists and markers.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiverLocation);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiverOutsideRange);
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    /**
     * Attaches the button, map and seekbar listeners. It is called only from onMapReady, because
     * it uses mMap directly.
     */
    public void myListener() {

        imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows or hides the selected-member card.
                if (cardViewSelect.getVisibility() == View.VISIBLE) {
                    cardViewSelect.setVisibility(View.GONE);
                } else {
                    cardViewSelect.setVisibility(View.VISIBLE);
                }

            }
        });
        imgCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the camera to the last known position at zoom 12, or to the fixed start
                // point before any fix has arrived.
                if (latLngCurrent != null) {
                    CameraUpdate updateCamera =
                            CameraUpdateFactory.newLatLngZoom(latLngCurrent, 12);
                    mMap.animateCamera(updateCamera);
                }
            }
        });
        // Only place markers carry a MyPlace tag. Member markers carry a User and the self marker
        // has no tag, so tapping those falls through to the default behaviour.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // While the client is disconnected, place taps show no details panel, though the
                // default centring still happens.
                if (isConnected) {
                    if (marker.getTag() != null) {
                        if (marker.getTag() instanceof MyPlace) {
                            MyPlace place = (MyPlace) marker.getTag();
                            rPlaceDetails.setVisibility(View.VISIBLE);
                            tvPlaceTitle.setText(place.getPlaceName());
                            tvPlaceDesc.setText(place.getPlaceDescription());

                            // get direction
                            rPlaceDirection.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // "http://maps.google.com/maps?saddr=20.344,34.34&daddr=20.5666,45.345"
                                    if (latLngCurrent != null) {

                                        // Builds a maps URL from the current position to the
                                        // place. For example, a position of 12.9,77.5 and a place
                                        // at 13.0,77.6 give saddr=12.9,77.5&daddr=13.0,77.6.
                                        String uri = "http://maps.google.com/maps?saddr=" + latLngCurrent.latitude + "," + latLngCurrent.longitude + "&daddr=" + place.getPlaceLat() + "," + place.getPlaceLng();
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse(uri));
                                        // Tries the Google Maps app first. If it is not installed,
                                        // ActivityNotFoundException leads to the same URL without
                                        // a package, so any app that handles it can open it, and a
                                        // toast appears only when none can.
                                        intent.setPackage("com.google.android.apps.maps");
                                        try {
                                            startActivity(intent);
                                        } catch (android.content.ActivityNotFoundException ex1) {
                                            try {
                                                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                                startActivity(intent2);
                                            } catch (ActivityNotFoundException ex2) {
                                                Toast.makeText(context, "Please install a maps application", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                }
                            });

                            // Hides the details panel without touching the place markers.
                            rPlaceCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    rPlaceDetails.setVisibility(View.GONE);
                                }
                            });

                        }
                    }
                }

                // Return false to indicate that we have not consumed the event and that we wish
                // for the default behavior to occur (which is for the camera to move such that the
                // marker is centered and for the marker's info window to open, if it has one).
                return false;
            }

        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The tag's type decides the chat. "member" opens a personal chat from the
                // signed-in id to the member's uid, "virtual" opens a vf_to_vf chat from
                // virtualFamilyId to the virtual member's id, and any other type does nothing.
                User user = (User) marker.getTag();
                if (user.getType().equalsIgnoreCase("member")) {
                    Intent intent = new Intent(getActivity(), MessageActivity.class);
                    intent.putExtra("is_from_dashboard", "No");
                    intent.putExtra("user_sender", sessionManager.getId());
                    intent.putExtra("user_send_to", user.getUid());
                    intent.putExtra("vf_sender", "");
                    intent.putExtra("vf_send_to", "");
                    intent.putExtra("vf_id", "");
                    intent.putExtra("message_type", "personal");
                    intent.putExtra("user_name", user.getUserName());
                    startActivity(intent);
                } else if (user.getType().equalsIgnoreCase("virtual")) {
                    // chat with a virtual family member
                    Intent intent = new Intent(getActivity(), MessageActivity.class);
                    // Personal ids stay empty, so the virtual ids identify the conversation.
                    intent.putExtra("is_from_dashboard", "No");
                    intent.putExtra("user_sender", "");
                    intent.putExtra("user_send_to", "");
                    intent.putExtra("vf_sender", virtualFamilyId);
                    intent.putExtra("vf_send_to", user.getUid());
                    intent.putExtra("vf_id", "");
                    intent.putExtra("message_type", "vf_to_vf");
                    intent.putExtra("user_name", user.getUserName());
                    startActivity(intent);
                }
            }
        });

        // See Place list
        rBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens or closes the strip of place categories.
                showPlaceOption();
            }
        });

        // close place
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //remove marker from list
                for (int i = 0; i < arrayListMarkerPlaces.size(); i++) {
                    // Clears both kinds of place markers from the map, then restores the member
                    // bar in place of the selected-place bar and closes the category strip.
                    arrayListMarkerPlaces.get(i).remove();
                }

                // remove markers
                for (int i = 0; i < arrayListMarkerPlacesGoogle.size(); i++) {
                    arrayListMarkerPlacesGoogle.get(i).remove();
                }

                // hide layout
                rFindPerson.setVisibility(View.VISIBLE);
                rPlaceSelected.setVisibility(View.GONE);
                lPlaceContainer.setVisibility(View.GONE);
                imgArrow.setImageResource(R.drawable.img_arrow_up);
            }
        });

        imgRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens or closes the range panel and reloads the saved range into the seekbar.
                showRange();
            }
        });

        rFindPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show person list
                showPersonList();
            }
        });

        // seekbar change listener
        seekRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user pass the fromUser test, so the programmatic
                    // setProgress in showRange changes neither range nor the circle. RangeSet
                    // turns the 0–10 step into metres.
                    range = RangeSet.getRangeValue(progress);

                    setRangeText(range);

                    // draw circle
                    if (latLngCurrent != null) {
                        // Redraws the circle live around the current position while the user
                        // drags. The saved range changes only on release.
                        drawCircle(latLngCurrent, (double) range);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Saves the range and clears the first-time flag, so later resumes show the label
                // and later self-marker updates draw the circle with this radius.
                sessionManager.setRangeFamilyFirst(false);
                sessionManager.setRangeFamily(String.valueOf(range));
                // Range insert
                class SendData extends AsyncTask<String, Void, String> {
                    /**
                     * Only enqueues the Volley request; Volley runs the network call on its own
                     * threads. getParams reads the range field when Volley builds the request
                     * body.
                     */
                    @Override
                    protected String doInBackground(String... strings) {
                        StringRequest strReq = new StringRequest(Request.Method.POST, urlRange, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The server's reply is only logged; the local saved range is
                                // already updated whatever the outcome.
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
                                param.put("range", String.valueOf(range));
                                return param;
                            }
                        };
                        // Uses a timeout of Utils.VOLLEY_RETRY_TIME, one retry and a backoff
                        // multiplier of 1, so Volley doubles the timeout for the retry: T on the
                        // first attempt, 2T on the second.
                        strReq.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1f));
                        MySingleton.getInstance(context).addToRequestQueue(strReq);
                        return null;
                    }
                }

                // Executed Sending data
                SendData sendData = new SendData();
                sendData.execute();
            }
        });
    }

    /**
     * Starts one AsyncTask per call. The marker appears only after the photo download finishes, in
     * DownloadImageTask.onPostExecute.
     */
    public void addMarker(String markerType, User user) {
        // Background Task to Load Marker Image
        new DownloadImageTask(user, markerType).execute();
    }

    /**
     * Places a server-defined place as a rendered marker, but only when the type is "custom_place"
     * and the map exists. The MyPlace tag lets the marker-click handler open the details panel.
     */
    public void addMarkerPlace(String markerType, MyPlace myPlace) {
        try {
            // The layout is inflated without a parent and never attached; getBitmapFromView
            // measures and draws it off screen.
            View view = getLayoutInflater().inflate(R.layout.layout_marker_place, null);
            TextView tvName = view.findViewById(R.id.tvName);
            ImageView imgMarker = view.findViewById(R.id.imgMarker);
            tvName.setText(myPlace.getPlaceName());

            LatLng latLng = new LatLng(myPlace.getPlaceLat(), myPlace.getPlaceLng());

            if (mMap != null && markerType.equalsIgnoreCase("custom_place")) {
                imgMarker.setImageResource(R.drawable.img_marker_place_custom);

                Marker marker = mMap.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(view))));

                // The tag must be the MyPlace itself, because onMarkerClick tests instanceof
                // MyPlace.
                marker.setTag(myPlace);
                arrayListMarkerPlaces.add(marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Measures the unattached view with UNSPECIFIED specs so it takes its natural wrap-content
     * size, lays it out at that size and draws it onto a bitmap used as a marker icon. A view that
     * measures to zero width or height makes createBitmap throw, and both callers catch that.
     */
    public Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // ARGB_8888 keeps transparency, so the parts of the marker outside the layout's shapes
        // stay clear on the map.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Lay out the view at its measured size
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        //draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    public void startLocationService() {
        try {
            // Asks for permission (request code 1) only when neither fine nor coarse location is
            // granted; either one is enough to go on.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET},
                        1);
                // app-defined int constant. The callback method gets the
                // result of the request.
            } else {

                // With permission granted, the service starts only if the GPS or network provider
                // is enabled. When both are off, the settings dialog path runs instead.
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gps_enabled && !network_enabled) {
                    showDialogForGPS();
                } else {
                    // start location service
                    Intent ishintent = new Intent(context, LocationService.class);
                    // The service's fixes come back through the "LocationService" broadcast
                    // handled by broadcastReceiverLocation.
                    context.startService(ishintent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the first entry of grantResults is checked. An empty array, which means the request
        // was cancelled, changes nothing.
        switch (requestCode) {
            // Location request: a grant retries startLocationService, and a denial finishes the
            // host activity.
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startLocationService();

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    ((Activity) context).finish();
                }
                return;
            }

            // Storage request: a grant needs no further step, and a denial finishes the host
            // activity.
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    ((Activity) context).finish();
                }
            }

            return;

        }
    }

    public void showDialogForGPS() {
        // Everything here sits inside the null test, so the settings check and its dialog run at
        // most once per fragment instance.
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
            // Asks for high accuracy with a 30-second interval and a 5-second fastest interval.
            // setAlwaysShow makes the system dialog appear without the "never" option.
            googleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {

                    final Status status = result.getStatus();
                    final LocationSettingsStates state = result.getLocationSettingsStates();
                    // Only RESOLUTION_REQUIRED leads to a dialog. It is started on the host
                    // activity with request code 1000, which onActivityResult checks for.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult((Activity) context, 1000);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            //    Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            break;
                    }
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000 comes from the settings dialog. Accepting starts the location service,
        // and declining finishes the host activity.
        if (requestCode == 1000) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // User accepted the location settings change
                    startLocationService();

                    break;

                case Activity.RESULT_CANCELED:
                    // User declined or pressed back
                    ((Activity) context).finish();
                    break;
            }
        }
    }


    public void isConnected() {
        class RetrieveTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected Boolean doInBackground(String... params) {
                try {

                    InetAddress ipAddr = InetAddress.getByName("google.com");

                    return !ipAddr.equals("");

                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {

                } else {

                }
            }
        }
        RetrieveTask retrieveTask = new RetrieveTask();
        retrieveTask.execute();

    }

    /**
     * Returning null from getInfoWindow keeps the default window frame and fills it with the view
     * from getInfoContents.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {


            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // Inflated on every call, because the map renders the returned view as a static image.
            View myView = getLayoutInflater().inflate(R.layout.layout_marker_user_info, null);
            TextView tvTitle = myView.findViewById(R.id.tvTitle);
            if (marker.getTag() != null) {
                if (marker.getTag() instanceof User) {
                    User user = (User) marker.getTag();
                    tvTitle.setText(user.getUserName());
                    // Building the window for a member also selects that member, shows the
                    // selection card and asks Direction for a route from the current position to
                    // the member, so each time the info window opens a direction request goes out.
                    tvSelected.setText(user.getUserName());
                    cardViewSelect.setVisibility(View.VISIBLE);

                    LatLng latLng = new LatLng(user.getLat(), user.getLng());
                    Direction direction = new Direction(mMap, context, tvSelected, polylineArrayList);
                    direction.getDirection(latLngCurrent, latLng);
                    return myView;
                }
            }
            // Markers without a User tag get null, so the map falls back to its default contents.
            return null;
        }


    }

    private void getUserLocation() {

        // The finally block reposts the runnable every 10 seconds even if starting a fetch throws.
        // Each onResume replaces the runnable, and onPause removed the previous one.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    GetUserLocation getUserLocation = new GetUserLocation();
                    getUserLocation.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 100% guarantee that this always happens, even if
                    // your update method throws an exception
                    handler.postDelayed(runnable, 10000);
                }
            }
        };

        // The first run happens synchronously on the caller's thread; later runs come from the
        // handler.
        runnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the poll, then disconnects the fused client if it is still connected.
        handler.removeCallbacks(runnable);
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Downloads a user's photo in the background and places the marker on the main thread. type
     * picks the branch: "self" replaces the own marker and redraws the circle, while "member" and
     * "virtual" add a tagged marker.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        User user;
        String type;

        public DownloadImageTask(User user, String type) {
            this.user = user;
            this.type = type;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // A download or decode failure leaves the result null, and the marker is still drawn
            // with an empty image.
            String urlDisplay = user.getPhoto();
            Bitmap mIcon = null;
            try (InputStream in = new URL(urlDisplay).openStream()) {

                mIcon = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                if (mMap != null) {

                    View view = getLayoutInflater().inflate(R.layout.layout_marker_users, null);
                    TextView tvName = view.findViewById(R.id.tvName);
                    CircleImageView imgMarker = view.findViewById(R.id.imgMarker);
                    Marker markerSet;

                    // "HOF" users see "Me\n(HOF)" and every other type sees "Me".
                    if (type.equalsIgnoreCase("self")) {
                        if (sessionManager.getUserType().equalsIgnoreCase("HOF")) {
                            tvName.setText("Me\n(HOF)");
                        } else {
                            tvName.setText("Me");
                        }

                        // Removing the previous self marker before adding the new one keeps
                        // exactly one self marker, even when fixes come from both the broadcast
                        // and the fused updates.
                        if (marker != null) {
                            marker.remove();
                        }

                        LatLng latLng = new LatLng(user.getLat(), user.getLng());
                        imgMarker.setImageBitmap(result);
                        markerSet = mMap.addMarker(new MarkerOptions().position(latLng)
                                .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(view))));

                        marker = markerSet;

                        // draw circle
                        String r = sessionManager.getRangeFamily();
                        // The radius comes from the saved range, which the seekbar updates only on
                        // release. After a release at 2000, for example, every self update draws a
                        // 2000 m circle.
                        Double radius = Double.parseDouble(r);

                        drawCircle(latLng, radius);

                    } else if (type.equalsIgnoreCase("member") || type.equalsIgnoreCase("virtual")) {
                        // The User coordinates are boxed, so null means the response had no
                        // latitude or longitude. A null placeholder goes into the list instead of
                        // a marker.
                        if (user.getLat() != null && user.getLng() != null) {
                            LatLng latLng = new LatLng(user.getLat(), user.getLng());
                            tvName.setText(user.getUserName());
                            imgMarker.setImageBitmap(result);
                            markerSet = mMap.addMarker(new MarkerOptions().position(latLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromView(view))));

                            // The User tag drives the info-window contents and the chat opened
                            // from the info window.
                            markerSet.setTag(user);
                            arrayListMarker.add(markerSet);
                        } else {
                            arrayListMarker.add(null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void drawCircle(LatLng latLng, Double radius) {
        // Replaces the previous circle so only one range circle is shown. The radius is in metres,
        // and the stroke width is 8 pixels.
        if (circle != null) {
            circle.remove();
        }
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);

        //Radius in meters
        circleOptions.radius(radius);
        // Both colours come from resources, with a solid yellow edge around a separate fill
        // colour.
        circleOptions.strokeColor(getResources().getColor(R.color.yellow));
        circleOptions.fillColor(getResources().getColor(R.color.colorRadiusYellow));
        circleOptions.strokeWidth(8);
        circle = mMap.addCircle(circleOptions);
    }

    /**
     * Toggles the range panel and re-syncs the seekbar and range from the saved range on every
     * call. setProgress here is not fromUser, so it does not change range or the circle.
     */
    private void showRange() {
        if (clickRange == 1) {
            rRangeSet.setVisibility(View.GONE);
            clickRange = 0;
        } else {
            clickRange = 1;
            rRangeSet.setVisibility(View.VISIBLE);
        }

        String saveRange = sessionManager.getRangeFamily();
        // set progress value
        int rangeValue = Integer.parseInt(saveRange);
        range = rangeValue;
        seekRange.setProgress(RangeSet.getProgressValue(rangeValue));
        setRangeText(rangeValue);


    }

    /**
     * Up to 500 the value is shown in metres; above that it is divided by 1000 with integer
     * division, which truncates. For example, 500 gives "500" plus the metre string, 1500 gives
     * "1" plus the kilometre string, and 2000 gives "2".
     */
    private void setRangeText(int rangeValue) {
        // set radius
        if (rangeValue <= 500) {
            tvRangeValue.setText(rangeValue + getString(R.string.meter));
        } else {
            int kilometer = rangeValue / 1000;
            tvRangeValue.setText(kilometer + getString(R.string.kilometer));
        }
    }

    private void showPersonList() {
        // The list is empty until the first successful member poll adds the placeholder, so before
        // then the tap does nothing.
        if (arrayListUser.size() > 0) {

            final Dialog dialog = new Dialog(context);

            View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_find_family_users, null);
            final ListView listView = dialogView.findViewById(R.id.lvData);

            // The adapter gets the fragment's user list, current position and virtualFamilyId.
            final ListAdapterUser adapterUser = new ListAdapterUser(context, arrayListUser, latLngCurrent, virtualFamilyId);
            listView.setAdapter(adapterUser);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Closes the dialog before acting, so starting an activity does not leave it
                    // open behind.
                    dialog.dismiss();

                    final User user = arrayListUser.get(i);

                    // Row 0 is the placeholder, so it opens the member list. Any other row selects
                    // the member and zooms to zoom 12 only when that member has coordinates.
                    if (i == 0) {
                        // Redirect to member list
                        startActivity(new Intent(context, FamilyMemberListActivity.class));
                    } else {
                        // Zoom to that person
                        tvSelected.setText(user.getUserName());

                        // Zoom to that position
                        if (user.getLat() != null && user.getLng() != null) {
                            CameraUpdate updateCamera =
                                    CameraUpdateFactory.newLatLngZoom(new LatLng(user.getLat(), user.getLng()), 12);
                            mMap.animateCamera(updateCamera);
                        }
                    }
                }

            });

            adapterUser.notifyDataSetChanged();

            dialog.setContentView(dialogView);
            dialog.show();
        }
    }

    //    get place list
    private void getPlaces(final String typeId) {
        // Posts place_type_id and reads an array whose element 0 holds the status and whose later
        // elements are places. An empty body or a status other than "success" or "empty" leaves
        // the markers as they are.
        class PlaceAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected String doInBackground(String... params) {
                StringRequest strReq = new StringRequest(Request.Method.POST, urlPlaces, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty body is skipped; a body that is not a JSON array throws and
                            // is caught below.
                            if (!response.isEmpty()) {
                                JSONArray jsonArray = new JSONArray(response);

                                // Element 0 carries only the status, so place parsing starts at
                                // index 1.
                                String status = jsonArray.getJSONObject(0).getString("status");
                                if (status.equalsIgnoreCase("success")) {
                                    // remove markers
                                    for (int i = 0; i < arrayListMarkerPlaces.size(); i++) {
                                        // Clears the previous custom place markers from the map
                                        // before adding the new set.
                                        arrayListMarkerPlaces.get(i).remove();
                                    }

                                    // status success
                                    for (int i = 1; i < jsonArray.length(); i++) {
                                        // get JSON Object
                                        final JSONObject jsonObject = jsonArray.getJSONObject(i);

                                        // get data from JSON Object
                                        String placeId = new String(jsonObject.getString("place_id").getBytes("ISO-8859-1"), "utf-8");
                                        // Each field is re-encoded as ISO-8859-1 bytes and decoded
                                        // as UTF-8, which restores UTF-8 text that was read as
                                        // Latin-1. For example, "Ã©" becomes "é".
                                        String placeName = new String(jsonObject.getString("place_name").getBytes("ISO-8859-1"), "utf-8");
                                        String placeDesc = new String(jsonObject.getString("place_details").getBytes("ISO-8859-1"), "utf-8");
                                        String placeLat = new String(jsonObject.getString("place_lat").getBytes("ISO-8859-1"), "utf-8");
                                        String placeLng = new String(jsonObject.getString("place_lng").getBytes("ISO-8859-1"), "utf-8");

                                        MyPlace myPlace = new MyPlace();
                                        myPlace.setPlaceId(placeId);
                                        myPlace.setPlaceName(placeName);
                                        myPlace.setPlaceDescription(placeDesc);
                                        // Every place joins arrayListPlaces, but a marker is added
                                        // only when both latitude and longitude are non-empty.
                                        arrayListPlaces.add(myPlace);

                                        // if json has latitude & longitude then set markers
                                        if (!placeLat.isEmpty() && !placeLng.isEmpty()) {
                                            // The coordinates are parsed only inside this test, so
                                            // a non-numeric value throws here and ends the loop
                                            // through the outer catch.
                                            myPlace.setPlaceLat(Double.parseDouble(placeLat));
                                            myPlace.setPlaceLng(Double.parseDouble(placeLng));
                                            // call add marker function
                                            addMarkerPlace("custom_place", myPlace);

                                        }
                                    }
                                } else if (status.equalsIgnoreCase("empty")) {
                                    // remove markers

                                    for (int i = 0; i < arrayListMarkerPlaces.size(); i++) {
                                        arrayListMarkerPlaces.get(i).remove();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
                        param.put("place_type_id", typeId);
                        return param;
                    }
                };
                // This request keeps Volley's default retry policy, unlike the range and
                // member-location requests.
                MySingleton.getInstance(context).addToRequestQueue(strReq);
                return null;
            }
        }

        // Executed GetPlaces
        PlaceAsyncTask placeAsyncTask = new PlaceAsyncTask();
        placeAsyncTask.execute();

    }

    private void showPlaceOption() {
        // Opens the category strip with a down arrow and closes it with an up arrow.
        if (lPlaceContainer.getVisibility() == View.GONE) {
            lPlaceContainer.setVisibility(View.VISIBLE);
            imgArrow.setImageResource(R.drawable.img_arrow_down);
        } else {
            lPlaceContainer.setVisibility(View.GONE);
            imgArrow.setImageResource(R.drawable.img_arrow_up);
        }
    }


    //receiver for receiving the current location from the location service
    private BroadcastReceiver broadcastReceiverLocation = new BroadcastReceiver() {
        // Handles fixes from LocationService: it updates latLngCurrent, zooms to 14 on the first
        // fix, and redraws the self marker with the session photo.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                // Bundle.getDouble returns 0.0 for a missing key, and a null extras bundle throws
                // and is caught below.
                double latitude = bundle.getDouble("lat");
                double longitude = bundle.getDouble("lng");
                // Update Current Location
                latLngCurrent = new LatLng(latitude, longitude);

                if (latLngCurrent != null) {
                    // The flag is shared with onLocationChanged, so only the first accepted fix
                    // from either source moves the camera.
                    if (isFirstTime) {
                        // move to location
                        CameraUpdate updateCamera =
                                CameraUpdateFactory.newLatLngZoom(latLngCurrent, 14);

                        mMap.animateCamera(updateCamera);

                        isFirstTime = false;
                    }

                    // The self user is built from session data plus the new coordinates, and
                    // addMarker downloads its photo again on each fix.
                    User user = new User(sessionManager.getId(), sessionManager.getUserName(), latLngCurrent.latitude, latLngCurrent.longitude, sessionManager.getPhoto());
                    user.setPhoto(sessionManager.getPhoto());

                    addMarker("self", user);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    //receiver for members that go out of the set range
    private BroadcastReceiver broadcastReceiverOutsideRange = new BroadcastReceiver() {
        // Shows an infinite snackbar naming the member from the "uname" extra.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                String username = bundle.getString("uname");
                Utils.showSnackBarInfinite(getContext(), username + " goes out of range.");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    // Get Location Details
    class GetUserLocation extends AsyncTask<String, Void, String> {
        /**
         * Posts the user id and reads element 0 of the response, which carries the status,
         * virtual_family_id, and the member_loc and virtual_loc arrays. Only a "success" status
         * changes anything.
         */
        @Override
        protected String doInBackground(String... params) {
            StringRequest strReq = new StringRequest(Request.Method.POST, urlUserLocation, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("response", response);
                    try {
                        // An empty body skips the update and keeps the current markers and list.
                        if (!response.isEmpty()) {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String status = jsonObject.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                // Read before the lists are rebuilt, so the person-list dialog and
                                // the chat intents use the newest id.
                                virtualFamilyId = jsonObject.getString("virtual_family_id");

                                // remove marker
                                for (int i = 0; i < arrayListMarker.size(); i++) {
                                    // Null entries stand for members without coordinates and are
                                    // skipped.
                                    Marker mM = arrayListMarker.get(i);
                                    if (mM != null) {
                                        mM.remove();
                                    }
                                }

                                // Rebuilt from scratch on each poll; row 0 is always the
                                // placeholder that showPersonList treats as "add member".
                                arrayListUser.clear();

                                User user = new User();
                                user.setUid("");
                                user.setType("");
                                user.setPhoto("");
                                user.setOnlineStatus("");
                                user.setUserName("Click here to add new member");
                                arrayListUser.add(user);


                                // status success
                                // get member list
                                JSONArray memberArray = jsonObject.getJSONArray("member_loc");
                                // Members come before virtual members in the list, each in
                                // response order, and each one starts its own marker download.
                                for (int i = 0; i < memberArray.length(); i++) {
                                    // get JSON Object
                                    final JSONObject jsonObject1 = memberArray.getJSONObject(i);

                                    // get data from JSON Object
                                    String uid = new String(jsonObject1.getString("uid").getBytes("ISO-8859-1"), "utf-8");
                                    String utype = new String(jsonObject1.getString("type").getBytes("ISO-8859-1"), "utf-8");
                                    String username = new String(jsonObject1.getString("username").getBytes("ISO-8859-1"), "utf-8");
                                    String lati = new String(jsonObject1.getString("latitude").getBytes("ISO-8859-1"), "utf-8");
                                    String lngi = new String(jsonObject1.getString("longitude").getBytes("ISO-8859-1"), "utf-8");
                                    String photo = new String(jsonObject1.getString("photo").getBytes("ISO-8859-1"), "utf-8");
                                    String onlineStatus = new String(jsonObject1.getString("online_status").getBytes("ISO-8859-1"), "utf-8");

                                    User userSet = new User();
                                    userSet.setUid(uid);
                                    userSet.setType(utype);
                                    userSet.setPhoto(photo);
                                    userSet.setOnlineStatus(onlineStatus);

                                    // check user type for hof
                                    if (userSet.getType().equalsIgnoreCase("head_of_family")) {
                                        // Names are cut to 10 characters. substring throws for
                                        // shorter names and the catch keeps the whole name, so
                                        // "Alexandrina" becomes "Alexandrin (HOF)" and "Sam"
                                        // becomes "Sam (HOF)".
                                        try {
                                            String name = username.substring(0, 10) + " (HOF)";
                                            userSet.setUserName(name);
                                        } catch (Exception e) {
                                            String name = username + " (HOF)";
                                            userSet.setUserName(name);
                                        }
                                    } else {
                                        try {
                                            String name = username.substring(0, 10);
                                            userSet.setUserName(name);
                                        } catch (Exception e) {
                                            String name = username;
                                            userSet.setUserName(name);
                                        }
                                    }

                                    // if json has latitude & longitude then set markers
                                    if (!lati.isEmpty() && !lngi.isEmpty()) {

                                        // The boxed coordinates stay null when either string is
                                        // empty, and DownloadImageTask then adds no marker.
                                        userSet.setLat(Double.parseDouble(lati));
                                        userSet.setLng(Double.parseDouble(lngi));

                                    }

                                    // add list view data
                                    arrayListUser.add(userSet);

                                    // call add marker function
                                    addMarker("member", userSet);
                                }

                                // VIRTUAL FAMILY ARRAY
                                JSONArray virtualArray = jsonObject.getJSONArray("virtual_loc");
                                // Virtual members use vf_id and vf_name in place of uid and
                                // username, get a " (Virtual)" suffix after the same 10-character
                                // cut, and are added with type "virtual".
                                for (int i = 0; i < virtualArray.length(); i++) {
                                    // get JSON Object
                                    final JSONObject jsonObject1 = virtualArray.getJSONObject(i);

                                    // get data from JSON Object
                                    String uid = new String(jsonObject1.getString("vf_id").getBytes("ISO-8859-1"), "utf-8");
                                    String utype = new String(jsonObject1.getString("type").getBytes("ISO-8859-1"), "utf-8");
                                    String username = new String(jsonObject1.getString("vf_name").getBytes("ISO-8859-1"), "utf-8");
                                    String lati = new String(jsonObject1.getString("latitude").getBytes("ISO-8859-1"), "utf-8");
                                    String lngi = new String(jsonObject1.getString("longitude").getBytes("ISO-8859-1"), "utf-8");
                                    String photo = new String(jsonObject1.getString("photo").getBytes("ISO-8859-1"), "utf-8");
                                    String onlineStatus = new String(jsonObject1.getString("online_status").getBytes("ISO-8859-1"), "utf-8");

                                    User userSet = new User();
                                    userSet.setUid(uid);
                                    try {
                                        String name = username.substring(0, 10) + " (Virtual)";
                                        userSet.setUserName(name);
                                    } catch (Exception e) {
                                        String name = username + " (Virtual)";
                                        userSet.setUserName(name);
                                    }

                                    userSet.setType(utype);
                                    userSet.setPhoto(photo);
                                    userSet.setOnlineStatus(onlineStatus);

                                    // if json has latitude & longitude then set markers
                                    if (!lati.isEmpty() && !lngi.isEmpty()) {

                                        userSet.setLat(Double.parseDouble(lati));
                                        userSet.setLng(Double.parseDouble(lngi));
                                    }

                                    // add list view data
                                    arrayListUser.add(userSet);

                                    // call add marker function
                                    addMarker("virtual", userSet);
                                }

                                // The label changes only when both arrays are empty; otherwise the
                                // previous selection text stays.
                                if (memberArray.length() == 0 && virtualArray.length() == 0) {
                                    tvSelected.setText("No Members");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
                    return param;
                }
            };

            strReq.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1f));

            MySingleton.getInstance(context).addToRequestQueue(strReq);
            return null;
        }


    }


    public void requestLocation() {
        // Connects first when needed; onConnected then calls getLocation, so updates start once
        // the connection exists.
        if (mGoogleApiClient.isConnected()) {
            getLocation();
        } else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Opens the place-details path in onMarkerClick and starts the fused location request.
        isConnected = true;
        getLocation();

    }

    public void getLocation() {
        // Asks for high-accuracy fixes every 40 seconds and checks the device settings before
        // registering for updates.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(40 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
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
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied.
                            // You can initialize location requests here.
                            int permissionLocation = ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                            // Updates are registered only when the settings check succeeds and
                            // fine location is granted; coarse-only permission gets no fused
                            // updates.
                            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                LocationServices.FusedLocationApi
                                        .requestLocationUpdates(mGoogleApiClient, mLocationRequest, FindFamilyFragment.this);
                            }
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Both unsatisfied outcomes only show a toast; this path opens no
                        // resolution dialog.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied.
                            Toast.makeText(context, "Unable to access location settings.", Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void onConnectionSuspended(int i) {

        // onLocationChanged ignores a null location, so this call only matters through the flag
        // change.
        isConnected = false;

        onLocationChanged(null);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // The same as a suspension: place details stop opening until onConnected runs again.
        isConnected = false;

        onLocationChanged(null);
    }

    /**
     * Fixes that arrive while the client is disconnected are dropped. The first accepted fix that
     * finds the map ready zooms to 12; the broadcast receiver zooms to 14.
     */
    @Override
    public void onLocationChanged(Location location) {
        // A null location and a fix delivered while the client is disconnected are both ignored.
        if (location != null) {
            if (mGoogleApiClient.isConnected()) {
                latLngCurrent = new LatLng(location.getLatitude(), location.getLongitude());

                if (latLngCurrent != null) {
                    if (isFirstTime && mMap != null) {
                        // move to location
                        CameraUpdate updateCamera =
                                CameraUpdateFactory.newLatLngZoom(latLngCurrent, 12);

                        mMap.animateCamera(updateCamera);

                        isFirstTime = false;
                    }

                    // Built like the broadcast path's self user, so both sources draw the same
                    // self marker.
                    User user = new User(sessionManager.getId(), sessionManager.getUserName(), latLngCurrent.latitude, latLngCurrent.longitude, sessionManager.getPhoto());

                    addMarker("self", user);
                }
            }
        }
    }

    //    Place Check
    private void getPlaceCategory() {
        // Clears the old tiles before the request, so a repeat call does not duplicate categories.
        lPlaceContainer.removeAllViews();

        StringRequest strReq = new StringRequest(Request.Method.POST, urlPlaces_cateogry, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("response", response);
                try {
                    // Element 0 holds the status, and each later element becomes one tappable
                    // category tile.
                    JSONArray jsonArray = new JSONArray(response);
                    String status = jsonArray.getJSONObject(0).getString("status");

                    if (status.equalsIgnoreCase("success")) {
                        for (int i = 1; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            final String place_type_id = jsonObject.getString("place_type_id");
                            final String place_code = jsonObject.getString("place_code");
                            String place_name = jsonObject.getString("place_name");
                            String place_google_code = jsonObject.getString("place_google_code");
                            String place_icon = jsonObject.getString("place_icon");

                            // Each tile shows the category icon, loaded with Glide from its URL,
                            // and the category name.
                            final RelativeLayout rMenu = (RelativeLayout) View.inflate(getActivity(), R.layout.layout_place_type, null);
                            final ImageView imgPlaceType = rMenu.findViewById(R.id.imgPlaceType);
                            TextView tvPlaceTypeName = rMenu.findViewById(R.id.tvPlaceTypeName);

                            // load image
                            Glide.with(getActivity()).load(place_icon).into(imgPlaceType);
                            tvPlaceTypeName.setText(place_name);

                            final String finalPlaceName = place_name;
                            final String finalPlaceGoogleCode = place_google_code;
                            imgPlaceType.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // get places
                                    getPlaces(place_type_id);

                                    // get places near direction
                                    PlacesNear myPlacesNear = new PlacesNear(mMap, context, arrayListMarkerPlacesGoogle);
                                    myPlacesNear.getNearPlaces(latLngCurrent, finalPlaceGoogleCode);

                                    // hide layout
                                    rFindPerson.setVisibility(View.GONE);
                                    // Swaps the member bar for the selected-place bar and keeps
                                    // the card visible with the category name.
                                    rPlaceSelected.setVisibility(View.VISIBLE);
                                    cardViewSelect.setVisibility(View.VISIBLE);
                                    tvPlaceType.setText(finalPlaceName);
                                }
                            });
                            lPlaceContainer.addView(rMenu);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.isConnected(getActivity());
                error.printStackTrace();

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1f));
        MySingleton.getInstance(getActivity()).addToRequestQueue(strReq);
    }

    //  check user membership status
    private void CheckMemberShip() {
        // The progress dialog is modal and not cancelable, and both the response and error paths
        // dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "processing...", false, false);
        StringRequest strReq = new StringRequest(Request.Method.POST, urlMemberShip, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                progressDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    String status = jsonArray.getJSONObject(0).getString("status");
                    // "paid_member" reveals the map, "not_member" reveals the empty state with its
                    // pricing and tutorial buttons, and any other status leaves both hidden.
                    if (status.equalsIgnoreCase("paid_member")) {
                        rlFFinder.setVisibility(View.VISIBLE);
                        // The tutorial starts only while the fragment's user-visible hint is set.
                        if (getUserVisibleHint()) {
                            showTutorSequence(0);


                        }
                    } else if (status.equalsIgnoreCase("not_member")) {
                        // The buttons are wired only here, so they stay inert unless the user is a
                        // non-member.
                        rlEmpty.setVisibility(View.VISIBLE);
                        btnSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(getActivity(), PricingActivity.class));
                            }
                        });
                        btnTutorial.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                                intent.putExtra("from", "family_finder");
                                intent.putExtra("is_from_pricing", "yes");
                                startActivity(intent);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(getActivity(), "Sorry, something went wrong");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.isConnected(getActivity());
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("user_id", sessionManager.getId());
                param.put("mem_plan_id", "1");
                return param;
            }
        };

        // Uses the same timeout and single retry as the other member requests, and the response
        // decides which panel becomes visible.
        strReq.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME, 1, 1f));
        MySingleton.getInstance(getActivity()).addToRequestQueue(strReq);
    }
}
