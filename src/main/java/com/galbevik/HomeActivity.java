/*
 * Sets up the home screen in onCreate: the drawer toggle, a greeting from the session, a click
 * target for each feature entry, and today's Gregorian and Hijri dates. The city line first shows
 * the city the session kept. getLocation then finds a position, either from an enabled provider's
 * last fix or from one network update, and GetCity turns it into a city name on a background
 * thread. GetCity writes the name to the screen and to the session, together with today's date.
 * GoNamaz, GoNamaz1 and GoCalender each take the tapped View and open one screen.
 */
package com.galbevik;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galbevik.Config.SessionManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The hub a signed-in user lands on. Its header shows today's date, the Hijri date and the city
 * of the device's position, and keeps them for the prayer and calendar screens; its menu drawer
 * is MenuFragment.
 */
public class HomeActivity extends AppCompatActivity {

    SessionManager sessionManager;
    TextView tvHomeCity;
    /**
     * Starts empty and is filled in onCreate before getLocation runs, so GetCity always has
     * today's text to store with the city.
     */
    String home_today = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sessionManager = new SessionManager(this);

        Toolbar topHeader = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);
        TextView tvTitle = (TextView) topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Home");

        // The menu drawer (MenuFragment) opens from the toolbar's menu button or the start edge.
        DrawerLayout drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Passing the toolbar lets the toggle draw its menu icon there, and syncState makes the
        // icon match the drawer's open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer_layout, topHeader, R.string.menu_open, R.string.menu_close);
        drawer_layout.addDrawerListener(toggle);
        toggle.syncState();

        TextView tvUname = (TextView) findViewById(R.id.tvUname);
        tvUname.setText("Welcome, " + sessionManager.getUserName());

        // Each entry opens its screen; the first three open the main screen on their tab.
        entry(R.id.tvFindFamily, new Intent(this, MainActivity.class).putExtra("from", "find_family"));
        entry(R.id.tvWalkWithMe, new Intent(this, MainActivity.class).putExtra("from", "walk_with_me"));
        entry(R.id.tvHomeFinder, new Intent(this, MainActivity.class).putExtra("from", "find_home"));
        entry(R.id.tvNotifications, new Intent(this, NotificationsActivity.class));
        entry(R.id.tvMembership, new Intent(this, MembershipListActivity.class));
        entry(R.id.tvOnlineDoctor, new Intent(this, OnlineDoctorDownloadActivity.class));
        entry(R.id.tvAnimalSac, new Intent(this, AnimalSacListActivity.class));
        entry(R.id.tvMessages, new Intent(this, MessageDashboardActivity.class));
        entry(R.id.tvBookNow, new Intent(this, BookNowActivity.class));
        entry(R.id.tvChangePassword, new Intent(this, ChangePasswordActivity.class));

        // The Hijri month and year are kept as numbers, e.g. "9" and "1446".
        HijrahDate hijri = HijrahDate.now();
        // Locale.ENGLISH keeps the day and month names in English whatever the device language is.
        home_today = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.ENGLISH).format(new Date());
        ((TextView) findViewById(R.id.tvHomeDate)).setText(home_today);
        ((TextView) findViewById(R.id.tvHijriDate)).setText(DateTimeFormatter.ofPattern("d MMMM y", Locale.ENGLISH).format(hijri));
        // MONTH_OF_YEAR counts from 1, so the first Hijri month is stored as "1".
        sessionManager.setHijriData(String.valueOf(hijri.get(ChronoField.MONTH_OF_YEAR)), String.valueOf(hijri.get(ChronoField.YEAR)));

        tvHomeCity = (TextView) findViewById(R.id.tvHomeCity);
        // Shows the city stored earlier until GetCity replaces it, so a failed lookup leaves the
        // old city on screen.
        tvHomeCity.setText(sessionManager.getHomeCity());
        getLocation();
    }

    /**
     * A tap on the entry starts the intent.
     */
    private void entry(int id, final Intent intent) {
        // The same Intent object is started on every tap of this entry.
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    /**
     * The device's last position, or its next one; location permission is asked for first.
     */
    private void getLocation() {
        // Permission is asked for only when neither fine nor coarse location is granted; with
        // either one granted, the lookup goes ahead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            // Stops here; onRequestPermissionsResult calls getLocation again once the request code
            // 1 result is granted.
            return;
        }
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are tried, and the first one in list order with a non-null last
        // fix is used, not the newest.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                new GetCity().execute(location);
                return;
            }
        }
        // With no stored fix, the network provider is asked for updates with no minimum time or
        // distance, and the listener unregisters itself on the first fix, so only one city lookup
        // runs.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                locationManager.removeUpdates(this);
                new GetCity().execute(location);
            }
        }, Looper.getMainLooper());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, for fine location, is checked before retrying.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        }
    }

    /**
     * Names the position's city with the platform's geocoder, away from the main thread.
     */
    class GetCity extends AsyncTask<Location, String, String> {

        @Override
        protected String doInBackground(Location... locations) {
            try {
                // The geocoder can block on a lookup, which is why this runs in doInBackground; at
                // most one address is asked for.
                List<Address> addresses = new Geocoder(HomeActivity.this, Locale.ENGLISH)
                        .getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    // getLocality can be null, which onPostExecute treats the same as a failed
                    // lookup.
                    return addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String city) {
            if (city != null) {
                tvHomeCity.setText(city);
                // The stored namaz value is passed back unchanged; only the date and the city are
                // replaced.
                sessionManager.setHomeToday(home_today, sessionManager.getHomeNamaz(), city);
            }
        }
    }

    public void GoNamaz(View view) {
        startActivity(new Intent(this, NamazActivity.class));
    }

    public void GoNamaz1(View view) {
        startActivity(new Intent(this, Namaz1Activity.class));
    }

    public void GoCalender(View view) {
        startActivity(new Intent(this, IslamicCalenderActivity.class));
    }
}
