/*
 * Drives the Find Family map tab under Robolectric against the backend. Each test arranges
 * accounts, family links, paid plans and location fixes by posting to backend scripts, then signs
 * in on a device placed at HERE and opens the tab. The helpers are called in order: family() fills
 * the shared hof and member fields, familyMap pays for the viewer and puts the other person 0.0025
 * degrees of latitude north, and open signs in and shows the tab. map waits for the range circle
 * before handing back the GoogleMap, and marker waits until a poll has put a user's marker on it.
 */
package com.galbevik;

import static com.galbevik.AppTestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.galbevik.Config.SessionManager;
import com.galbevik.Fragment.FindFamilyFragment;
import com.galbevik.Model.MyPlace;
import com.galbevik.Model.User;
import com.galbevik.Service.LocationService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.DevicePosition;

/** The Find Family map, the main screen's first tab, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class FindFamilyTest {

    /** Where the device is: by the Haram in Makkah. */
    private static final String HERE = "21.4225,39.8262,Makkah";

    //################ ARRANGING THROUGH THE BACKEND ####################
    private JSONObject hof, member;

    /** A head of family and a member who joined the family. */
    private void family() throws Exception {
        // Fills the shared hof and member fields that familyMap and the tests read afterwards, so
        // it must run before either field is used.
        hof = FamilyTest.account("hof");
        member = FamilyTest.account("amna");
        FamilyTest.join(hof, member);
    }

    /** A month of the Family plan (plan 1), paid. */
    static void paid(JSONObject user) throws Exception {
        // Posts a transaction first and feeds its trans_id into the membership order; the nanoTime
        // suffix gives each call a distinct gateway id, so paying for several users in one run
        // repeats no id.
        String transId = post("transaction_add.php", "user_id", id(user), "amount", "30", "amount_currency", "SAR",
                "transaction_code", "app_feature", "gateway_id", "g" + System.nanoTime()).getString("trans_id");
        // The order names plan 1 in mem_plan_array, with an empty coupon and one month, tied to
        // the transaction above.
        post("membership_order.php", "user_id", id(user), "month", "1", "coupon_id", "",
                "mem_plan_array", "[{\"p_id\":\"1\"}]", "transMainId", transId);
    }

    /** A fix from the user's phone, as its location service sends it. */
    private static void fix(JSONObject user, double latitude, double longitude) throws Exception {
        // Coordinates go out as their double strings, so 21.4240 is sent as 21.424, the form the
        // printed fix lines in the range test carry.
        post("location_update.php", "user_id", id(user), "latitude", "" + latitude, "longitude", "" + longitude);
    }

    private static String id(JSONObject user) throws Exception {
        return user.getString("user_id");
    }

    /** The name as the map shows it: at most 10 letters. */
    private static String shown(JSONObject user) throws Exception {
        String name = user.getString("user_name");
        // Names longer than 10 characters are cut to their first 10, so a 12-letter name shows as
        // its first 10 letters; shorter names pass through unchanged.
        return name.length() > 10 ? name.substring(0, 10) : name;
    }

    //################ THE SCREENS ####################
    /** The user signs in on the device, which is HERE, and opens the map from the home screen. */
    private static MainActivity open(JSONObject user) throws Exception {
        FamilyTest.signIn(user);
        // The device position is given after signing in and before the tab opens, so the tab's
        // first position is HERE and the tests' distances are measured from it.
        DevicePosition.give(HERE);
        return AppTestSupport.mainTab(R.id.tvFindFamily).get();
    }

    /** The family's head (else its member) has paid and opens the map; the other is 277 m north of HERE. */
    private MainActivity familyMap(boolean headViews) throws Exception {
        family();
        JSONObject viewer = headViews ? hof : member;
        // Only the viewer pays; the other side only sends a fix.
        paid(viewer);
        // 21.4250 against HERE's 21.4225 is 0.0025 degrees of latitude on the same longitude,
        // which the app shows as 277 m.
        fix(headViews ? member : hof, 21.4250, 39.8262);
        return open(viewer);
    }

    private static FindFamilyFragment fragment(MainActivity host) {
        return AppTestSupport.tab(host, FindFamilyFragment.class);
    }

    /** The map once the user's own position is on it (the range circle around it). */
    private static GoogleMap map(MainActivity host) throws Exception {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) fragment(host).getChildFragmentManager().findFragmentById(R.id.fragmentMapView)).getMapAsync(map::set);
        // A map without circles yields null and counts as not ready, so the wait goes on until the
        // range circle around the user's own position is drawn.
        return AppTestSupport.waitFor(() -> map.get() != null && !map.get().getCircles().isEmpty() ? map.get() : null);
    }

    /** The user's marker, once a poll has put it on the map. */
    private static Marker marker(GoogleMap map, JSONObject user) throws Exception {
        String id = id(user);
        return AppTestSupport.waitFor(() -> {
            for (Marker marker : map.getMarkers()) {
                // Markers are matched by their User tag's uid; place markers carry a MyPlace tag
                // and are skipped.
                if (marker.getTag() instanceof User && ((User) marker.getTag()).getUid().equals(id)) {
                    return marker;
                }
            }
            return null;
        });
    }

    static String text(Activity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /** A finger put down on the seek bar where the progress is, and lifted. */
    static void drag(SeekBar seek, int progress) throws Exception {
        // Before layout the width is zero and no touch position can be computed, so this waits
        // until the bar has been measured.
        AppTestSupport.waitFor(() -> seek.getWidth() > 0 ? true : null);
        // Maps progress onto the track between the paddings: with 10 pixels of padding each side,
        // a width of 220 and a max of 10, progress 5 gives 10 + 200 * 5 / 10 = 110. The float
        // divisor keeps the fraction.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * progress / (float) seek.getMax();
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
        // The up comes 50 ms after the down at the same point, with no move between them.
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
    }

    /** The places on the map, by name. */
    static List<String> places(GoogleMap map) {
        List<String> names = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof MyPlace) {
                names.add(((MyPlace) marker.getTag()).getPlaceName());
            }
        }
        // Sorting by natural order makes the comparison independent of the order in which markers
        // were added.
        names.sort(null);
        return names;
    }

    //################ JOBS ####################
    @Test
    public void theMapsLocationServiceSendsTheDevicesFixesToTheBackend() throws Exception {
        family();
        open(member);
        // Opening the tab as a member must have started LocationService; the test then runs that
        // service by hand with the intent it was started with.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        JSONObject seen = AppTestSupport.waitFor(() -> {
            try {
                // Each poll asks the backend for the head's family locations and reads the first
                // row, which with one member is the member's.
                JSONObject row = post("family_member_location_list.php", "user_id", id(hof)).getJSONArray("member_loc").getJSONObject(0);
                // An empty latitude means no fix has arrived yet, so null keeps the wait going;
                // checked exceptions are rethrown unchecked because the lambda cannot throw them.
                return row.getString("latitude").isEmpty() ? null : row;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(id(member), seen.getString("uid"));
        // The sent fix equals HERE, the device position the service was given.
        assertEquals("21.4225,39.8262,online", seen.getString("latitude") + "," + seen.getString("longitude") + "," + seen.getString("online_status"));
    }

    @Test
    public void hofSeesTheMemberWithTheDistanceAndTheRouteToThem() throws Exception {
        MainActivity host = familyMap(true);
        GoogleMap map = map(host);
        // the map's pane shows once the membership check has answered
        AppTestSupport.waitFor(() -> host.findViewById(R.id.rlFFamily).getVisibility() == View.VISIBLE ? true : null);

        // Tapping the member's marker selects it: the label adds the 277 m distance, and one
        // polyline runs from the device to the member.
        map.tapMarker(marker(map, member));
        assertEquals(shown(member) + " (277 m)", text(host, R.id.tvSelected));
        assertEquals(1, map.getPolylines().size());
        assertEquals(List.of(new LatLng(21.4225, 39.8262), new LatLng(21.4250, 39.8262)), map.getPolylines().get(0).getPoints());
    }

    @Test
    public void hofSetsTheRangeAndTheBackendReportsTheMemberLeavingIt() throws Exception {
        MainActivity host = familyMap(true);
        // A fix for the head at HERE gives the backend a centre to measure the member's distance
        // from.
        fix(hof, 21.4225, 39.8262);
        GoogleMap map = map(host);
        host.findViewById(R.id.imgRange).performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.rRangeSet).getVisibility());
        // Progress 5 shows as 500 m and sets the circle's radius to 500 metres.
        drag(host.findViewById(R.id.seekRange), 5);
        assertEquals("500 m", text(host, R.id.tvRangeValue));
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);
        // Waits for a logged response holding both substrings, so the new range has reached the
        // backend before any fix is sent.
        AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("response").stream()
                .anyMatch(log -> log.msg.contains("osan") && log.msg.contains("success")) ? true : null);

        // Standard output is swapped for a buffer while the fixes go in; the finally block
        // restores it and replays the buffer, so nothing printed is lost even if a post fails.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // Against a 500 m range: 21.4240 is 0.0015 degrees north, about 167 m, inside; 21.4425
            // is 0.02 degrees, about 2.2 km, outside, and sends one push to the head; 21.4500 is
            // still outside and sends none.
            fix(member, 21.4240, 39.8262);
            fix(member, 21.4425, 39.8262);
            fix(member, 21.4500, 39.8262);
        } finally {
            System.setOut(out);
            out.print(log);
        }
        String name = member.getString("user_name");
        // The printed lines come in call order, with the push between the second and third fixes.
        assertEquals(String.join("\n", "Fix of " + name + ": 21.424, 39.8262", "Fix of " + name + ": 21.4425, 39.8262",
                "Push to user " + id(hof) + ": " + name + " goes out of range.", "Fix of " + name + ": 21.45, 39.8262"), log.toString().trim());
    }

    @Test
    public void releasingTheRangeThumbWithoutDraggingKeepsTheSavedRange() throws Exception {
        // A paid head of family with no members is enough to reach the range control.
        JSONObject hof = FamilyTest.account("hof");
        paid(hof);
        MainActivity host = open(hof);
        map(host);
        // The first setRange saves 500; the tab is then opened again and the thumb is put down and
        // lifted at the same progress.
        HomeFinderTest.setRange(host, 5);
        MainActivity again = AppTestSupport.mainTab(R.id.tvFindFamily).get();
        map(again);
        HomeFinderTest.setRange(again, 5);
        // The family range still reads 500 after the second release, so a release without a change
        // leaves the saved value.
        assertEquals("500", new SessionManager(RuntimeEnvironment.getApplication()).getRangeFamily());
    }

    @Test
    public void aPlaceCategoryShowsTheBackendsPlacesAndTheNearbyOnes() throws Exception {
        JSONObject user = FamilyTest.account("hof");
        paid(user);
        MainActivity host = open(user);
        GoogleMap map = map(host);
        // Opening the bottom bar reveals the categories container, which holds four entries once
        // they have loaded.
        host.findViewById(R.id.rBottom).performClick();
        ViewGroup categories = host.findViewById(R.id.lPlaceContainer);
        assertEquals(View.VISIBLE, categories.getVisibility());
        AppTestSupport.waitFor(() -> categories.getChildCount() == 4 ? true : null);
        // Index 2, the third category, must be Hospitals.
        View hospitals = categories.getChildAt(2);
        assertEquals("Hospitals", ((TextView) hospitals.findViewById(R.id.tvPlaceTypeName)).getText().toString());

        hospitals.findViewById(R.id.imgPlaceType).performClick();
        assertEquals("Hospitals", text(host, R.id.tvPlaceType));
        // the nearby search's hospitals within 5 km, Arafat Road's and Madinah's left out
        AppTestSupport.waitFor(() -> places(map).size() == 3 ? true : null);
        // The names are sorted, so the order is alphabetical, not the order the results arrived
        // in.
        assertEquals(List.of("City Hospital", "Group doctor", "Haram Medical Centre"), places(map));
    }

    @Test
    public void tappingAMembersWindowOpensTheChatWithThem() throws Exception {
        MainActivity host = familyMap(true);
        GoogleMap map = map(host);
        map.tapMarker(marker(map, member));
        // The info window of the selected member's marker is tapped, which must start the chat
        // screen.
        map.tapInfoWindow();

        Intent chat = AppTestSupport.nextStarted(host);
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // A personal chat from the head to the member, titled with the name as the map shows it.
        assertEquals("personal " + id(hof) + " " + id(member) + " " + shown(member), chat.getStringExtra("message_type") + " "
                + chat.getStringExtra("user_sender") + " " + chat.getStringExtra("user_send_to") + " " + chat.getStringExtra("user_name"));
        // The started intent is fed to a real MessageActivity to check that its title takes the
        // passed name.
        MessageActivity opened = Robolectric.buildActivity(MessageActivity.class, chat).setup().get();
        assertEquals(shown(member), ((TextView) opened.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void thePersonListShowsEachMembersStatusAndDistanceAndOpensTheirChat() throws Exception {
        MainActivity host = familyMap(true);
        // Waiting for the member's marker makes sure a poll has run before the list is opened.
        marker(map(host), member);
        host.findViewById(R.id.rFindPerson).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvData);
        // The adapter's views are built directly: position 0 is the add-member row and position 1
        // the member.
        View add = list.getAdapter().getView(0, null, list), row = list.getAdapter().getView(1, null, list);
        assertEquals("Click here to add new member", ((TextView) add.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.GONE, add.findViewById(R.id.imgChat).getVisibility());
        // Name, online status and the same 277 m distance as on the map, joined by spaces.
        assertEquals(shown(member) + " online 277 m", ((TextView) row.findViewById(R.id.tvName)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvStatus)).getText() + " " + ((TextView) row.findViewById(R.id.tvDistance)).getText());

        row.findViewById(R.id.imgChat).performClick();
        Intent chat = AppTestSupport.nextStarted(host);
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("personal " + id(member), chat.getStringExtra("message_type") + " " + chat.getStringExtra("user_send_to"));
    }

    @Test
    public void aUserWithoutMembershipSeesTheNotMemberPaneThatOpensPricingAndTheTutorial() throws Exception {
        // A fresh account with no paid plan.
        MainActivity host = open(FamilyTest.account("omar"));
        AppTestSupport.waitFor(() -> host.findViewById(R.id.rlEmpty).getVisibility() == View.VISIBLE ? true : null);
        // The family pane stays invisible, not gone, while the empty pane shows.
        assertEquals(View.INVISIBLE, host.findViewById(R.id.rlFFamily).getVisibility());
        host.findViewById(R.id.btnSubmit).performClick();
        assertEquals(PricingActivity.class.getName(), AppTestSupport.nextStarted(host).getComponent().getClassName());
        host.findViewById(R.id.btnTutorial).performClick();
        // The tutorial is told where it was opened from through the from extra.
        assertEquals("family_finder", AppTestSupport.nextStarted(host).getStringExtra("from"));
    }

    //################ RULES ####################
    @Test
    public void onlyTheHeadSetsTheRangeAndOnlyMembersWindowsOpenAChat() throws Exception {
        // Here the member has paid and views the map, and the head sends the fix.
        MainActivity host = familyMap(false);
        GoogleMap map = map(host);
        assertEquals(View.GONE, host.findViewById(R.id.rRangeContainer).getVisibility());
        // The backend also refuses a range from a member, answering status failed.
        assertEquals("failed", post("find_family_range_set.php", "user_id", id(member), "range", "500").getString("status"));

        Marker head = marker(map, hof);
        // The head's marker name is the shortened name followed by the HOF suffix.
        assertEquals(shown(hof) + " (HOF)", ((User) head.getTag()).getUserName());
        // what the map started before (the storage permission's question) goes first
        AppTestSupport.skipStarted();
        map.tapMarker(head);
        map.tapInfoWindow();
        // Tapping the head's info window starts nothing, so chats open only from member windows.
        assertNull(AppTestSupport.nextStarted(host));
    }
}
