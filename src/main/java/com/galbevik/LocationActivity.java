/*
 * Lets the user take the device's current position as a place. onCreate first checks every enabled
 * provider's last known fix and keeps the newest one; only when none exists does it register for
 * updates from each enabled provider. Either path ends in onLocationChanged, which stops updates,
 * stores the coordinates and starts the PlaceName task. That task's onPostExecute fills the name
 * and address fields and enables the select button. The four string fields are shared between the
 * task and the click handler, so Select returns whatever was last resolved.
 */
package com.galbevik;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galbevik.Config.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Picks the device's current place: the newest position the platform's LocationManager knows, or
 * its next fix, named by the platform's Geocoder. Select returns it as the String extras
 * "latitude", "longitude", "place_name" and "place_address", never null: place_name is "" and
 * place_address the coordinates where the Geocoder knows none.
 */
public class LocationActivity extends AppCompatActivity implements LocationListener {

    private LocationManager locationManager;
    private TextView tvPlaceName, tvPlaceAddress;
    private Button btnSelect;
    /**
     * These start as empty strings so the result extras are never null; the click handler reads
     * whatever they hold at the moment of the tap.
     */
    private String latitude = "", longitude = "", place_name = "", place_address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        Toolbar toolbar = findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Location");
        tvPlaceName = findViewById(R.id.tvPlaceName);
        tvPlaceAddress = findViewById(R.id.tvPlaceAddress);
        btnSelect = findViewById(R.id.btnSelect);

        // The four fields are read when the button is tapped, not when the listener is set, so the
        // latest resolved place is returned.
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("latitude", latitude);
                data.putExtra("longitude", longitude);
                data.putExtra("place_name", place_name);
                data.putExtra("place_address", place_address);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Only enabled providers are listed (getProviders(true)); an empty list means location
            // is off, which takes the snackbar branch below.
            List<String> providers = locationManager.getProviders(true);
            Location newest = null;
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the largest getTime; for example, fixes stamped 1000 and 5000
                // leave the 5000 one.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                // A cached fix goes through the same listener callback as a live one, so both take
                // one path to the geocoder.
                onLocationChanged(newest);
            } else if (providers.isEmpty()) {
                Utils.showSnackBar(this, "Please turn on location");
            } else {
                for (String provider : providers) {
                    // A minimum time and distance of 0 ask for every update; onLocationChanged
                    // removes the registration at the first fix.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                }
            }
        } catch (SecurityException e) {
            // getProviders, getLastKnownLocation and requestLocationUpdates throw
            // SecurityException when location permission is not granted.
            Utils.showSnackBar(this, "Please allow location access");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stops further updates once the first fix from any provider arrives.
        locationManager.removeUpdates(this);
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        // Geocoder lookups block, so they run in the AsyncTask rather than on the main thread.
        new PlaceName(location).execute();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /** Asks the Geocoder, off the main thread, for the address at the position. */
    private class PlaceName extends AsyncTask<Void, Void, Address> {
        private final Location location;

        PlaceName(Location location) {
            this.location = location;
        }

        @Override
        protected Address doInBackground(Void... voids) {
            try {
                if (Geocoder.isPresent()) {
                    List<Address> addresses = new Geocoder(LocationActivity.this, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // At most one result is requested; a null or empty list becomes null, which
                    // onPostExecute maps to the fallbacks.
                    return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                }
            } catch (Exception e) {
                // Any failure, such as an IOException from the Geocoder, also ends in the null
                // return below.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            // With no address at 21.42, 39.82, place_name becomes "" and place_address becomes
            // "21.42, 39.82".
            place_name = address == null || address.getFeatureName() == null ? "" : address.getFeatureName();
            place_address = address == null || address.getAddressLine(0) == null ? latitude + ", " + longitude
                    : address.getAddressLine(0);
            tvPlaceName.setText(place_name);
            tvPlaceAddress.setText(place_address);
            btnSelect.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the registration if the screen closes before any fix arrived.
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
