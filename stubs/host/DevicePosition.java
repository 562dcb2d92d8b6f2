/*
 * Stand-in for the device's position: give() grants the app location permission, as the device's
 * user would, and reports a position through the platform's LocationManager (Robolectric's
 * ShadowLocationManager). As a shadow of the platform's Geocoder it names that position: the city
 * given with it, and no city for any other place. (Robolectric's own ShadowGeocoder keeps its
 * answers per instance, and the app makes its own Geocoder.)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DevicePosition {

    private static Address place;

    /** Gives the position "latitude,longitude,City" (the start command's -Dlocation). */
    public static void give(String setting) {
        String[] field = setting.split(",", 3);
        place = new Address(Locale.ENGLISH);
        place.setLatitude(Double.parseDouble(field[0]));
        place.setLongitude(Double.parseDouble(field[1]));
        place.setLocality(field[2]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(place.getLatitude());
        location.setLongitude(place.getLongitude());
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        if (place != null && maxResults > 0 && Math.abs(place.getLatitude() - latitude) < 0.01
                && Math.abs(place.getLongitude() - longitude) < 0.01) {
            addresses.add(place);
        }
        return addresses;
    }
}
