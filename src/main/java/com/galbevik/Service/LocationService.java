package com.galbevik.Service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Started service that keeps a Play Services client connected and streams fused location fixes.
 * Each fix is broadcast inside the app and posted to the server for the logged-in user.
 */
public class LocationService extends Service implements  GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {


    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    LatLng latLngCurrent=null;
    String id="";
    SessionManager sessionManager;

    /**
     * Built once per service instance from Utils.URL.
     */
    String urlSendLocation = Utils.URL + "location_update.php";


    @Override
    public void onCreate() {
        super.onCreate();

        // The user id is read once here. A login change takes effect only when the service is
        // created again.
        sessionManager = new SessionManager(this);
        id = sessionManager.getId();

        // The client is built only once per instance. onCreate then starts the connect-or-fetch
        // sequence, so location begins as soon as the service is created.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        requestLocation();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only while started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may recreate the service after killing it. onCreate then runs again and
        // restarts location; this method itself does not start anything.
        return START_STICKY;
    }

    public boolean isConnected;


    /**
     * Both branches end in getLocation: directly when already connected, or through onConnected
     * once connect() finishes.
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

    public void getLocation() {

        // A fresh high-accuracy request is built on every call, with a 40 * 1000 = 40,000 ms (40
        // s) interval.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(40 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        // Checks device location settings before asking for updates. setAlwaysShow(true) is
        // carried in the settings request.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        builder.setAlwaysShow(true).build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:

                        // Updates start only if fine-location permission is already granted.
                        // Otherwise nothing is requested and no fix is ever sent.
                        if (ActivityCompat.checkSelfPermission(LocationService.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, LocationService.this);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // No updates are requested in this case, so no fixes arrive until
                        // requestLocation runs again.
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                        Toast.makeText(LocationService.this, "Unable to access location settings.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

        // A null location is ignored by onLocationChanged, so the last known position is left
        // unchanged and nothing is sent.
        isConnected = false;
        onLocationChanged(null);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        isConnected = false;
        onLocationChanged(null);

    }

    @Override
    public void onDestroy() {
        // disconnect() is called only on a connected client.
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are dropped when null or when they arrive after the client has disconnected.
        if (location != null) {
            if (mGoogleApiClient.isConnected()) {

                latLngCurrent = new LatLng(location.getLatitude(), location.getLongitude());

                // Sending lat lng to Activity
                Intent intent = new Intent("LocationService");
                // Local broadcast with action "LocationService", lat and lng as doubles, and the
                // name "Me". Only receivers in this app process get it.
                intent.putExtra("lat", latLngCurrent.latitude);
                intent.putExtra("lng", latLngCurrent.longitude);
                intent.putExtra("name", "Me");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);


                // Each fix also triggers one upload, roughly every 40 s at the requested interval.
                new SendLocationAsyncTask(latLngCurrent).execute();


            }
        }
    }

    /**
     * Builds and queues one Volley POST. The actual network call runs on Volley's own threads, not
     * in doInBackground.
     */
    class SendLocationAsyncTask extends AsyncTask<String, String, String> {

        LatLng latLng;

        SendLocationAsyncTask(LatLng latLng) {
            this.latLng = latLng;
        }

        @Override
        protected String doInBackground(String... strings) {


            // id is the value read in onCreate. When it is null, nothing is sent for this fix.
            if (id != null) {


                // Responses and errors are both ignored, so a failed upload is neither retried
                // here nor reported.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, urlSendLocation, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("user_id", sessionManager.getId());
                        params.put("latitude", String.valueOf(latLng.latitude));
                        params.put("longitude", String.valueOf(latLng.longitude));
                        return params;
                    }
                };

                // Initial timeout is 3000 ms; the retry count and backoff multiplier are Volley's
                // defaults.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                MySingleton.getInstance(LocationService.this).addToRequestQueue(stringRequest);

            }

            return null;
        }


    }
}
