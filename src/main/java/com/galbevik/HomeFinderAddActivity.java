/*
 * Collects a title, an address and the device's position, then posts them with the session's user
 * id. If any enabled provider has a last fix, onCreate keeps the newest one, and its direct call
 * to onLocationChanged drops the provider subscriptions it has just made. Without such a fix, the
 * first live fix from any provider is kept and the subscriptions end then. Submit checks both
 * fields and a position before submitForm, whose getParams reads all of them when Volley builds
 * the body.
 */
package com.galbevik;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galbevik.Config.MySingleton;
import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds one of the user's homes: its title and address as typed, and its position the user's
 * current one, the newest the platform's LocationManager knows or its next fix. Posted to
 * home_add.php; the Home Finder map shows it from home_list.php.
 */
public class HomeFinderAddActivity extends AppCompatActivity implements LocationListener {

    EditText etTitle, etAddress;
    TextView tvPosition;
    Button btnSubmit;
    SessionManager sessionManager;
    LocationManager locationManager;
    /**
     * Null until a fix is known; Submit refuses while it is null, so getParams never reads a null
     * position.
     */
    Location location;

    String url = Utils.URL + "home_add.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_finder_add);

        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Add Home");

        etTitle = findViewById(R.id.etTitle);
        etAddress = findViewById(R.id.etAddress);
        tvPosition = findViewById(R.id.tvPosition);
        btnSubmit = findViewById(R.id.btnSubmit);
        sessionManager = new SessionManager(this);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etTitle.getText().toString().trim().isEmpty()) {
                    Utils.showSnackBar(HomeFinderAddActivity.this, "Please enter title");
                } else if (etAddress.getText().toString().trim().isEmpty()) {
                    Utils.showSnackBar(HomeFinderAddActivity.this, "Please enter address");
                } else if (location == null) {
                    Utils.showSnackBar(HomeFinderAddActivity.this, "Please wait for your location");
                } else {
                    submitForm();
                }
            }
        });

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the most recent fix by timestamp, e.g. a fix with time 2000 ms replaces
                // one with time 1000 ms.
                if (known != null && (location == null || known.getTime() > location.getTime())) {
                    location = known;
                }
                // Each enabled provider gets this activity as a listener with no minimum time or
                // distance.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
            if (location != null) {
                // Calling the handler directly shows the position and also removes the updates
                // just registered above.
                onLocationChanged(location);
            }
        } catch (SecurityException e) {
            // Thrown when location permission is missing; this screen does not ask for the
            // permission itself.
            Utils.showSnackBar(this, "Please allow location access");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // One call removes this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
        this.location = location;
        // Shows the coordinates as "lat, lng", e.g. "12.5, 45.25".
        tvPosition.setText(location.getLatitude() + ", " + location.getLongitude());
    }

    /**
     * These callbacks are required by the interface on older platform levels; nothing here needs
     * them.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void submitForm() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                try {
                    String status = new JSONArray(response).getJSONObject(0).getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        // A Toast outlives the activity that finish() closes next, so the message
                        // stays visible after the screen is gone.
                        Toast.makeText(HomeFinderAddActivity.this, "Home Added", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Utils.showSnackBar(HomeFinderAddActivity.this, "Sorry, something went wrong");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(HomeFinderAddActivity.this, "Sorry, something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Utils.isConnected(HomeFinderAddActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", sessionManager.getId());
                // The fields are read again here, when the body is built, and trimmed the same way
                // the click check trims them.
                params.put("home_title", etTitle.getText().toString().trim());
                params.put("home_address", etAddress.getText().toString().trim());
                params.put("home_lat", String.valueOf(location.getLatitude()));
                params.put("home_lng", String.valueOf(location.getLongitude()));
                return params;
            }
        };
        // Volley's defaults: one retry with a multiplier of 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.VOLLEY_RETRY_TIME,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners when no fix ever arrived; if they were already removed, this does
        // nothing.
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is consumed.
        return true;
    }
}
