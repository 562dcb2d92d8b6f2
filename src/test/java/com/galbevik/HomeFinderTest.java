/*
 * Drives Home Finder under Robolectric in two forms, the map tab inside MainActivity and the
 * standalone HomeFinderActivity, along with the add and list screens, with homes arranged by
 * posting to the backend. Users sign in with the device by the Haram, and homes are placed north
 * of it so their distances read 277 m and 2.2 km. map finds the map fragment that fits the screen
 * and waits for the range circle, and marker waits for a home's MyPlace marker. started and
 * setRange clear earlier intents or logs first, so each wait sees only what the next action
 * causes; drag, text and places come from FindFamilyTest, which in turn uses setRange.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.post;
import static com.galbevik.AppTestSupport.reply;
import static com.galbevik.AppTestSupport.waitFor;
import static com.galbevik.FindFamilyTest.places;
import static com.galbevik.FindFamilyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;


import com.galbevik.Config.SessionManager;
import com.galbevik.Fragment.HomeFinderFragment;
import com.galbevik.Model.MyPlace;
import com.galbevik.Service.LocationService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.DevicePosition;

/** Home Finder: the main screen's map tab, its screen, and the home screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeFinderTest {

    //################ ARRANGING ####################
    /** A home of the user's, added on the backend, its address the title's street. */
    private static void home(JSONObject user, String title, double lat, double lng) throws Exception {
        // The address is the title plus " Street", which the list test reads back as Hilton Street
        // and Azizia Street.
        post("home_add.php", "user_id", id(user), "home_title", title, "home_address", title + " Street",
                "home_lat", "" + lat, "home_lng", "" + lng);
    }

    /** A new user, signed in, with homes 277 m (Hilton) and 2.2 km (Azizia) north of the device. */
    private static JSONObject signedInWithTwoHomes() throws Exception {
        JSONObject user = FamilyTest.account("hof");
        // 0.0025 degrees north of the device, shown as 277 m.
        home(user, "Hilton", 21.4250, 39.8262);
        // 0.02 degrees north, shown as 2.2 km.
        home(user, "Azizia", 21.4425, 39.8262);
        // Both homes are added before signing in, so they are on the backend before any screen
        // opens.
        signIn(user);
        return user;
    }

    private static String id(JSONObject user) throws Exception {
        return user.getString("user_id");
    }

    /** The user's homes on the backend: title and position. */
    private static List<String> homes(JSONObject user) throws Exception {
        JSONArray reply = reply("home_list.php", "user_id", id(user));
        List<String> homes = new ArrayList<>();
        // Entries before index 1 are skipped; each entry after that becomes "title lat,lng" in the
        // backend's own number strings, such as "Azizia 21.4425,39.8262".
        for (int i = 1; i < reply.length(); i++) {
            JSONObject home = reply.getJSONObject(i);
            homes.add(home.getString("home_title") + " " + home.getString("home_lat") + "," + home.getString("home_lng"));
        }
        return homes;
    }

    //################ THE SCREENS ####################
    /** The user signs in on the device, which is by the Haram in Makkah. */
    private static void signIn(JSONObject user) throws Exception {
        FamilyTest.signIn(user);
        DevicePosition.give("21.4225,39.8262,Makkah");
    }

    /** The map once the user's own position is on it (the range circle around it). */
    private static GoogleMap map(Activity screen) throws Exception {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The standalone screen holds a platform MapFragment in the activity's fragment manager,
        // while the tab holds a SupportMapFragment in HomeFinderFragment's child manager, so each
        // needs its own lookup.
        if (screen instanceof HomeFinderActivity) {
            ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.fragmentMapView)).getMapAsync(map::set);
        } else {
            ((SupportMapFragment) AppTestSupport.tab((MainActivity) screen, HomeFinderFragment.class).getChildFragmentManager()
                    .findFragmentById(R.id.fragmentMapView)).getMapAsync(map::set);
        }
        // Null until the map is ready and has its range circle, so callers get a map that already
        // shows the user's position.
        return waitFor(() -> map.get() != null && !map.get().getCircles().isEmpty() ? map.get() : null);
    }

    /** The home's marker, once a poll has put it on the map. */
    private static Marker marker(GoogleMap map, String title) throws Exception {
        // Home markers carry a MyPlace tag whose place name is the home title; the first match is
        // returned.
        return waitFor(() -> map.getMarkers().stream().filter(marker -> marker.getTag() instanceof MyPlace
                && ((MyPlace) marker.getTag()).getPlaceName().equals(title)).findFirst().orElse(null));
    }

    /** What the screen starts on the tap, what it started before skipped. */
    private static Intent started(Activity screen, View tapped) {
        // Earlier starts are dropped first, so nextStarted returns what this tap started.
        AppTestSupport.skipStarted();
        tapped.performClick();
        return AppTestSupport.nextStarted(screen);
    }

    /** The range the user sets on the screen, once the backend has it. */
    static void setRange(Activity screen, int progress) throws Exception {
        // Clearing the log makes the wait below match only the response to this range, not one
        // left by an earlier setRange.
        ShadowLog.clear();
        screen.findViewById(R.id.imgRange).performClick();
        FindFamilyTest.drag(screen.findViewById(R.id.seekRange), progress);
        waitFor(() -> ShadowLog.getLogsForTag("response").stream().anyMatch(log -> log.msg.startsWith("osan")) ? true : null);
    }

    //################ JOBS ####################
    @Test
    public void theMapsPinAddsAHomeAtTheDevicesPosition() throws Exception {
        JSONObject user = FamilyTest.account("hof");
        signIn(user);
        ActivityController<MainActivity> controller = AppTestSupport.mainTab(R.id.tvHomeFinder);
        GoogleMap map = map(controller.get());
        // The pin starts the add screen; the tab is paused while that screen is open, as when a
        // new activity covers it.
        Intent add = started(controller.get(), controller.get().findViewById(R.id.imgLocationPin));
        assertEquals(HomeFinderAddActivity.class.getName(), add.getComponent().getClassName());
        controller.pause();

        HomeFinderAddActivity screen = Robolectric.buildActivity(HomeFinderAddActivity.class, add).setup().get();
        // The add screen fills its position from the device, shown as "lat, lng".
        assertEquals("21.4225, 39.8262", text(screen, R.id.tvPosition));
        ((EditText) screen.findViewById(R.id.etTitle)).setText("Hilton");
        ((EditText) screen.findViewById(R.id.etAddress)).setText("Ibrahim Khalil Street");
        screen.findViewById(R.id.btnSubmit).performClick();
        // The add screen finishing marks the save as done; the backend then lists just that home.
        waitFor(() -> screen.isFinishing() ? true : null);
        assertEquals(List.of("Hilton 21.4225,39.8262"), homes(user));

        // Once the tab is resumed, a poll puts the new home's marker at the device position.
        controller.resume();
        assertEquals(new LatLng(21.4225, 39.8262), marker(map, "Hilton").getPosition());
    }

    @Test
    public void theHomesShowOnTheMapAndInItsListWithTheirDistanceAndTheRoute() throws Exception {
        signedInWithTwoHomes();
        MainActivity host = AppTestSupport.mainTab(R.id.tvHomeFinder).get();
        GoogleMap map = map(host);
        marker(map, "Azizia");
        // Once Azizia's marker is there, both homes are listed, sorted by name.
        assertEquals(List.of("Azizia", "Hilton"), places(map));

        host.findViewById(R.id.rFindPerson).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter and reduced to its visible texts, each prefixed
            // with |, so hidden fields drop out; the add row shows only its name.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            StringBuilder shown = new StringBuilder();
            for (int id : new int[]{R.id.tvName, R.id.tvAddress, R.id.tvDistance}) {
                TextView text = row.findViewById(id);
                shown.append(text.getVisibility() == View.VISIBLE ? "|" + text.getText() : "");
            }
            rows.add(shown.toString());
        }
        assertEquals(List.of("|Click here to add new Home", "|Hilton|Hilton Street|277 m", "|Azizia|Azizia Street|2.2 km"), rows);
        // Position 2 is Azizia; picking it selects the home and moves the camera to its
        // coordinates.
        list.performItemClick(null, 2, 2);
        assertEquals("Azizia", text(host, R.id.tvSelected));
        assertEquals(new LatLng(21.4425, 39.8262), map.getCameraPosition().target);

        map.tapMarker(marker(map, "Hilton"));
        assertEquals("Hilton Hilton Street", text(host, R.id.tvPlaceTitle) + " " + text(host, R.id.tvPlaceDesc));
        Intent route = started(host, host.findViewById(R.id.rPlaceDirection));
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route runs from the device to Hilton; 21.4250 prints as 21.425, the double's string
        // form.
        assertEquals("http://maps.google.com/maps?saddr=21.4225,39.8262&daddr=21.425,39.8262", route.getDataString());
    }

    @Test
    public void theHomeListFromTheScreensMenuDeletesAHome() throws Exception {
        JSONObject user = signedInWithTwoHomes();
        HomeFinderActivity screen = Robolectric.buildActivity(HomeFinderActivity.class).setup().get();
        assertEquals("Home Finder", text(screen, R.id.tvTitle));
        screen.findViewById(R.id.imgMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called with the home-list item, as a menu selection would call
        // it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_home_list));
        Intent open = AppTestSupport.nextStarted(screen);
        assertEquals(HomeFinderListActivity.class.getName(), open.getComponent().getClassName());

        // The list screen's rows are read as its children: two homes give two rows, Hilton first.
        ViewGroup list = AppTestSupport.list(HomeFinderListActivity.class);
        assertEquals(2, list.getChildCount());
        assertEquals("Hilton Street", ((TextView) list.getChildAt(0).findViewById(R.id.tvAddress)).getText().toString());
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        // Deleting asks for confirmation; the positive button confirms, and the wait then expects
        // one row left.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1 ? true : null);
        assertEquals("Azizia", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals(List.of("Azizia 21.4425,39.8262"), homes(user));
    }

    @Test
    public void theHomeRangeComesBackOnReopeningAndLeavesTheFamilyRange() throws Exception {
        signIn(FamilyTest.account("hof"));
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> tab = AppTestSupport.mainTab(R.id.tvHomeFinder);
        map(tab.get());
        setRange(tab.get(), 5);
        // The tab is destroyed, so the standalone screen starts from what was saved.
        tab.pause().stop().destroy();

        HomeFinderActivity screen = Robolectric.buildActivity(HomeFinderActivity.class).setup().get();
        // Progress 5 set on the tab comes back on the standalone screen as 500 m and a 500 m
        // circle.
        assertEquals("500 m", text(screen, R.id.tvRangeValue));
        assertEquals(500, map(screen).getCircles().get(0).getRadius(), 0);
        // Progress 6 means 1 km, which the reopened tab then shows with a radius of 1000.
        setRange(screen, 6);
        screen.finish();

        MainActivity host = AppTestSupport.mainTab(R.id.tvHomeFinder).get();
        assertEquals("1 km", text(host, R.id.tvRangeValue));
        assertEquals(1000, map(host).getCircles().get(0).getRadius(), 0);
        // The family range stays 0 with its first flag true, so setting the home range leaves the
        // family keys alone.
        assertEquals("0 true", session.getRangeFamily() + " " + session.getRangeFamilyFirst());

        // the thumb let go where it is, on the tab and on the screen, keeps the range
        setRange(host, 6);
        // Releasing at the saved progress without dragging keeps the home range at 1000, on the
        // tab and on the screen alike.
        assertEquals("1000", session.getRangeHome());
        HomeFinderActivity again = Robolectric.buildActivity(HomeFinderActivity.class).setup().get();
        map(again);
        setRange(again, 6);
        assertEquals("1000", session.getRangeHome());
    }

    @Test
    public void allowingTheLocationPromptStartsTheLocationService() throws Exception {
        FamilyTest.signIn(FamilyTest.account("hof"));
        // storage allowed on an earlier visit, location not yet
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity host = AppTestSupport.mainTab(R.id.tvHomeFinder).get();
        // With storage already granted, the only permission asked for is fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // No service has started while location is not granted.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // the user allows, and the device is by the Haram
        DevicePosition.give("21.4225,39.8262,Makkah");
        int[] granted = new int[asked.requestedPermissions.length]; // each PERMISSION_GRANTED (0)
        // The result is delivered by hand with every permission granted, as when the user allows.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Intent service = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
    }

    //################ RULES ####################
    @Test
    public void aHomeWithoutATitleIsRefused() throws Exception {
        JSONObject user = FamilyTest.account("hof");
        signIn(user);
        // The add screen opens with no intent, and only the address is filled in.
        HomeFinderAddActivity screen = Robolectric.buildActivity(HomeFinderAddActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etAddress)).setText("Ibrahim Khalil Street");
        screen.findViewById(R.id.btnSubmit).performClick();
        // The snackbar text is waited for; after it, the screen stays open and the backend holds
        // no home.
        assertEquals("Please enter title", waitFor(() -> AppTestSupport.snackbar(screen)));
        assertFalse(screen.isFinishing());
        assertTrue(homes(user).isEmpty());
    }

    @Test
    public void aMemberSetsNoRangeAndSeesAndDeletesOnlyTheirOwnHomes() throws Exception {
        JSONObject hof = FamilyTest.account("hof"), member = FamilyTest.account("amna");
        FamilyTest.join(hof, member);
        home(hof, "Hilton", 21.4250, 39.8262);
        home(member, "Azizia", 21.4425, 39.8262);
        // The member signs in after both homes exist, so the tab could show either of them.
        signIn(member);
        MainActivity host = AppTestSupport.mainTab(R.id.tvHomeFinder).get();
        GoogleMap map = map(host);
        marker(map, "Azizia");
        // Only the member's own home is on the map; the head's Hilton is not.
        assertEquals(List.of("Azizia"), places(map));
        assertEquals(View.GONE, host.findViewById(R.id.rRangeContainer).getVisibility());
        // The range control is hidden for a member, and the backend refuses the member's range
        // with status failed.
        assertEquals("failed", post("home_range_set.php", "user_id", id(member), "range", "500").getString("status"));

        // Index 1 of the head's list reply is their first home, Hilton, whose hid is taken.
        String hilton = reply("home_list.php", "user_id", id(hof)).getJSONObject(1).getString("hid");
        // The member cannot delete the head's home: the backend answers failed, and the head's
        // list still holds Hilton.
        assertEquals("failed", post("home_delete.php", "user_id", id(member), "hid", hilton).getString("status"));
        assertEquals(List.of("Hilton 21.425,39.8262"), homes(hof));
    }
}
