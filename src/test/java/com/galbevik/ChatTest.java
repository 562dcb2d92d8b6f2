/*
 * Drives the chat screens under Robolectric while form posts to the backend act as the family's
 * other phone. Arranging helpers make accounts and chats and send messages directly. `as` rewrites
 * the shared session, so each test calls it before opening the screens that user should see.
 * Screen helpers open activities and block in `AppTestSupport.waitFor`, which steps the main
 * looper until a condition turns non-null. `rows` and `bubbles` flatten views into strings for
 * `assertEquals`, and `sent` shares `ShadowLog` with the app and clears it after each match.
 */
package com.galbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galbevik.AppTestSupport.post;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galbevik.Config.SessionManager;
import com.galbevik.Config.Utils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.AppHost;

/** The chat screens, two accounts of one family taking turns on the device, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** The device's geocoder: every position is the place a test gives. */
    @Implements(Geocoder.class)
    public static class NamedPlaces {
        /**
         * Read by `getFromLocation` and set by a test before the location screen geocodes;
         * `List.of` throws on a null element, so it must be set first.
         */
        static Address place;

        /**
         * Reporting a geocoder as present lets code that checks `Geocoder.isPresent` go on to call
         * `getFromLocation`.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Latitude, longitude and `max` are ignored: any position resolves to the single place the
         * test set.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return List.of(place);
        }
    }

    //################ ARRANGING ####################
    /** A head of family and a member who joined the family. */
    private static JSONObject[] family() throws Exception {
        // `join` puts the second account in the first one's family, which the group chat and
        // member lists need.
        JSONObject hof = FamilyTest.account("hof"), member = FamilyTest.account("amna");
        FamilyTest.join(hof, member);
        // Index 0 is the head and index 1 the member, the order every caller unpacks.
        return new JSONObject[]{hof, member};
    }

    /** The device's signed-in user becomes this one (the other phone of the family). */
    private static void as(JSONObject user) throws Exception {
        // Gender and age are fixed here, not read from the account; only id, name and first name
        // come from the JSON.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(id(user), "", name(user),
                user.getString("first_name"), "", "Male", "", "40", "", "", "");
        // As login does: the home screen's menu reads the user type.
        new SessionManager(RuntimeEnvironment.getApplication()).setUserType(AppTestSupport.post("login.php", "user_name", name(user),
                "password", "pw").getString("user_type"));
    }

    /**
     * `getString` throws `JSONException` if the account JSON has no such key.
     */
    private static String id(JSONObject user) throws Exception {
        return user.getString("user_id");
    }

    private static String name(JSONObject user) throws Exception {
        return user.getString("user_name");
    }

    /**
     * `parties` are extra key/value pairs, such as `user_send_to` and an id, appended after the
     * sender and type.
     */
    private static String chat(JSONObject from, String type, String... parties) throws Exception {
        // Copied into an `ArrayList` because `List.of` is immutable and the parties are added
        // after it.
        List<String> form = new ArrayList<>(List.of("user_sender", id(from), "message_type", type));
        form.addAll(List.of(parties));
        // A refused request comes back with a `status` and no `message_main_id`, so `getString`
        // throws here rather than returning an id.
        return post("message_main_id_check.php", form.toArray(new String[0])).getString("message_main_id");
    }

    /**
     * Asking again for the same pair yields the chat already open on the device, which the first
     * test relies on to answer into it.
     */
    private static String personal(JSONObject from, JSONObject to) throws Exception {
        return chat(from, "personal", "user_send_to", id(to));
    }

    /**
     * `escapeJava` turns a newline into backslash-n and a quote into backslash-quote, the stored
     * form that `checkNew` later returns.
     */
    private static String send(JSONObject from, String chatId, String text) throws Exception {
        return post("message_add.php", "msg_main_id", chatId, "sender_id", id(from), "msg_type", "text",
                "message", StringEscapeUtils.escapeJava(text)).getString("status");
    }

    /** The messages the user gets from message_checknew.php now. */
    private static JSONArray checkNew(JSONObject user, String chatId) throws Exception {
        // Each call asks again, so calling twice shows whether the backend hands a message out
        // more than once.
        return post("message_checknew.php", "message_main_id", chatId, "user_id", id(user)).getJSONArray("data");
    }

    //################ THE SCREENS ####################
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // `setup` runs the activity up to resumed; the intent may be null for screens that need no
        // extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The controller is returned, not the activity, so tests can pause and resume the screen
     * later.
     */
    private static ActivityController<MessageActivity> openChat(String chatId, String title, String type) {
        // These extras mark an entry from the dashboard and carry the chat id, the header title
        // and a chat type.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("is_from_dashboard", "Yes")
                .putExtra("msg_main_id", chatId).putExtra("user_name", title).putExtra("type", type);
        return Robolectric.buildActivity(MessageActivity.class, intent).setup();
    }

    /** Waits for the snackbar with this text. */
    private static void told(Activity activity, String text) throws Exception {
        // `waitFor` treats null as keep waiting, so a false comparison is mapped to null; it fails
        // after its 20 s limit.
        AppTestSupport.waitFor(() -> text.equals(AppTestSupport.snackbar(activity)) ? true : null);
    }

    /** Waits for the chat screen's history to come (its spinner goes). */
    private static void loaded(Activity chat) throws Exception {
        // The spinner going to `GONE` is the only sign used that the history request has finished.
        AppTestSupport.waitFor(() -> chat.findViewById(R.id.pbLoading).getVisibility() == View.GONE ? true : null);
    }

    /** The dashboard once its lists have come. */
    private static MessageDashboardActivity dashboard() throws Exception {
        // Opened with no intent, as a screen started without extras.
        MessageDashboardActivity dashboard = open(MessageDashboardActivity.class, null);
        // The search icon turning visible is taken as the lists having loaded; the dashboard
        // itself is the non-null result.
        return AppTestSupport.waitFor(() -> dashboard.findViewById(R.id.imgSearch).getVisibility() == View.VISIBLE ? dashboard : null);
    }

    /** Each chat row as "name" or "name (unread)". */
    private static List<String> rows(View list) {
        // For example, a row named "x" with a visible count of 2 reads "x (2)"; with the count
        // hidden it reads "x".
        List<String> rows = new ArrayList<>();
        // Every child is expected to hold `tvUserName` and `tvMsgCount`; a row without the count
        // view would throw on `getVisibility`.
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            // The count's visibility, not its text, decides whether the suffix is added.
            TextView count = row.findViewById(R.id.tvMsgCount);
            rows.add(((TextView) row.findViewById(R.id.tvUserName)).getText()
                    + (count.getVisibility() == View.VISIBLE ? " (" + count.getText() + ")" : ""));
        }
        return rows;
    }

    /** Each bubble as "name: text" ("text" for one's own); a place as [its address], a photo as [photo]. */
    private static List<String> bubbles(Activity chat) {
        // One's own bubbles have no `tvName` view, so they read without the "name: " prefix.
        List<String> bubbles = new ArrayList<>();
        ViewGroup container = chat.findViewById(R.id.linearLayoutContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View bubble = container.getChildAt(i);
            // A text bubble is recognised by `tvMsg`, a place by `tvPlaceAddress`; a bubble with
            // neither is taken to be a photo.
            TextView name = bubble.findViewById(R.id.tvName), text = bubble.findViewById(R.id.tvMsg);
            TextView place = bubble.findViewById(R.id.tvPlaceAddress);
            // A place from the other side reads "name: [address]" and a photo "name: [photo]".
            bubbles.add((name == null ? "" : name.getText() + ": ")
                    + (text != null ? text.getText() : place != null ? "[" + place.getText() + "]" : "[photo]"));
        }
        return bubbles;
    }

    /**
     * Text goes in through the field and send is clicked, so the screen's own checks, such as
     * refusing blanks, run.
     */
    private static void typeAndSend(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMsg)).setText(text);
        chat.findViewById(R.id.imgSend).performClick();
    }

    /**
     * Puts a chat screen away, as going to another app does, and lets a check it had sent come
     * back before the other phone of the family takes a turn.
     */
    private static void leave(ActivityController<MessageActivity> chat) throws Exception {
        // Pausing stops the screen as leaving the app would, but it stays alive and can be resumed
        // later.
        chat.pause();
        // About half a second of real time is measured from now.
        long until = System.currentTimeMillis() + 500;
        // The looper keeps stepping while this waits, so a reply already on its way is handled
        // under the user who sent it, before `as` changes the session.
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > until ? true : null);
    }

    /** Waits until message_add.php has answered the screen's send. */
    private static void sent() throws Exception {
        // Matches only an exact success reply logged under the tag "response"; any other reply
        // keeps it waiting until the timeout.
        AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("response").stream()
                .filter(log -> log.msg.equals("[{\"status\":\"success\"}]")).findFirst().orElse(null));
        // Cleared so the next call cannot match this same log entry again.
        ShadowLog.clear();
    }

    //################ JOBS ####################
    @Test
    public void memberStartsAChatFromTheNewChatListAndSeesTheRepliesWithoutReopening() throws Exception {
        // Only the member's side goes through screens; the head acts through direct posts.
        JSONObject[] family = family();
        JSONObject hof = family[0], member = family[1];
        // The member is signed in before the home screen is built.
        as(member);
        HomeActivity home = open(HomeActivity.class, null);
        // Clicks the home screen's Messages entry; the dashboard is built from the intent it
        // started.
        AppHost.find(home.getWindow().getDecorView(), "Messages", true).performClick();
        MessageDashboardActivity dashboard = open(MessageDashboardActivity.class, AppTestSupport.nextStarted(home));
        // Blocks until the dashboard's lists have come.
        AppTestSupport.waitFor(() -> dashboard.findViewById(R.id.imgSearch).getVisibility() == View.VISIBLE ? true : null);
        // a new family's dashboard holds its group chat, not started yet
        assertEquals(List.of("hof Family"), rows(dashboard.findViewById(R.id.llGroupChat)));

        // The search icon starts the new chat screen.
        dashboard.findViewById(R.id.imgSearch).performClick();
        MessageNewActivity newChat = open(MessageNewActivity.class, AppTestSupport.nextStarted(dashboard));
        // The container can be null or empty until the member list arrives, so both are waited
        // past.
        ViewGroup members = AppTestSupport.waitFor(() -> {
            ViewGroup list = newChat.findViewById(R.id.linearLayoutContainer);
            return list != null && list.getChildCount() > 0 ? list : null;
        });
        // The row text has two spaces before the parenthesis, with the account's user name inside
        // it.
        assertEquals(List.of("hof  ( " + name(hof) + " )"), rows(members));
        // The family has one other person, so the first row is the head.
        members.getChildAt(0).performClick();
        // The chat is built from the intent the row click started.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
                AppTestSupport.nextStarted(newChat)).setup();
        MessageActivity chat = controller.get();
        loaded(chat);
        // Spaces alone count as empty: the screen answers with a snackbar rather than sending.
        typeAndSend(chat, "   ");
        told(chat, "Please write something");
        // Arabic text, a newline and double quotes together test the escaping on the way to the
        // server.
        typeAndSend(chat, "السلام عليكم\n\"Are you near the gate?\"");
        // Waits for the server to accept the member's send before the head reads it.
        sent();

        // the same two people have one chat: the head answers from their phone into it
        String chatId = personal(hof, member);
        // The server hands back the escaped form `escapeJava` gives, not the raw text.
        assertEquals(StringEscapeUtils.escapeJava("السلام عليكم\n\"Are you near the gate?\""),
                checkNew(hof, chatId).getJSONObject(0).getString("msg"));
        // Two replies are posted while the member's screen stays open and is never reopened.
        send(hof, chatId, "وعليكم السلام, yes");
        send(hof, chatId, "Wait there");
        // Three bubbles: the member's own one plus the head's two replies.
        AppTestSupport.waitFor(() -> bubbles(chat).size() == 3 ? true : null);
        assertEquals(List.of("السلام عليكم\n\"Are you near the gate?\"", name(hof) + ": وعليكم السلام, yes",
                name(hof) + ": Wait there"), bubbles(chat));
        // Taking the screen down to destroyed ends its work before the next test.
        controller.pause().stop().destroy();
    }

    /**
     * The geocoder shadow makes the location screen name a fixed place.
     */
    @Test
    @Config(shadows = NamedPlaces.class)
    public void locationAndPhotoArriveOnTheOtherSideAndOpen() throws Exception {
        JSONObject[] family = family();
        JSONObject hof = family[0], member = family[1];
        // The chat exists before either screen opens, so both open the same id.
        String chatId = personal(hof, member);
        as(hof);
        // The head's screen is opened first and paused, to be resumed at the end and show what
        // arrived meanwhile.
        ActivityController<MessageActivity> hofController = openChat(chatId, name(member), "");
        MessageActivity hofChat = hofController.get();
        loaded(hofChat);
        // Leaving lets any reply in flight finish while the head is still signed in.
        leave(hofController);

        as(member);
        // Both permissions are granted up front so the location and photo flows are not stopped by
        // permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<MessageActivity> controller = openChat(chatId, name(hof), "");
        MessageActivity chat = controller.get();
        loaded(chat);
        // The simulated fix is 21.4225, 39.8262, the same numbers the map intent later carries.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.4225);
        here.setLongitude(39.8262);
        // A current time keeps the fix from being seen as old.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The place must be set before the location screen asks the geocoder.
        NamedPlaces.place = new Address(Locale.ENGLISH);
        NamedPlaces.place.setFeatureName("Masjid al-Haram");
        NamedPlaces.place.setAddressLine(0, "Al Haram, Makkah 24231");
        // The media button opens the attachment choices; `rLocation` then starts the picker for a
        // result.
        chat.findViewById(R.id.imgAddMedia).performClick();
        chat.findViewById(R.id.rLocation).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        LocationActivity location = open(LocationActivity.class, pick);
        // Select stays disabled until a place is resolved, so its enabling is awaited.
        AppTestSupport.waitFor(() -> location.findViewById(R.id.btnSelect).isEnabled() ? true : null);
        assertEquals("Masjid al-Haram", ((TextView) location.findViewById(R.id.tvPlaceName)).getText().toString());
        location.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        // The location screen's result is passed back by hand, as returning from it would.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(location).getResultIntent());
        sent();

        // `pickPhoto` answers the gallery picker that `rPhoto` started, with a PNG behind a
        // content Uri.
        chat.findViewById(R.id.rPhoto).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, AppTestSupport.pickPhoto(chat).getAction());
        sent();
        // Own bubbles carry no name: the place shows its address line and the picture shows as
        // [photo].
        assertEquals(List.of("[Al Haram, Makkah 24231]", "[photo]"), bubbles(chat));
        leave(controller);

        // the head's screen, left open, shows both once back on the head's phone
        as(hof);
        // Resuming the head's screen, with the head signed in again, is what fetches the member's
        // two messages.
        hofController.resume();
        AppTestSupport.waitFor(() -> bubbles(hofChat).size() == 2 ? true : null);
        assertEquals(List.of(name(member) + ": [Al Haram, Makkah 24231]", name(member) + ": [photo]"), bubbles(hofChat));
        ViewGroup container = hofChat.findViewById(R.id.linearLayoutContainer);
        ImageView image = container.getChildAt(1).findViewById(R.id.imageView);
        // Waits until the photo has been loaded into its ImageView.
        AppTestSupport.waitFor(() -> image.getDrawable());
        // Tapping the photo bubble opens the viewer on the server's copy, whose address starts
        // with `Utils.URL` and "uploads/".
        container.getChildAt(1).performClick();
        Intent photoView = AppTestSupport.nextStarted(hofChat);
        assertEquals(PhotoViewActivity.class.getName(), photoView.getComponent().getClassName());
        assertTrue(photoView.getStringExtra("img_uri").startsWith(com.galbevik.Config.Utils.URL + "uploads/"));
        // Tapping the place bubble opens a geo URI built from the coordinates sent.
        container.getChildAt(0).performClick();
        Intent map = AppTestSupport.nextStarted(hofChat);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:21.4225,39.8262", map.getDataString());
        hofController.pause().stop().destroy();
    }

    /**
     * Expects 3 unread for the head: 2 personal messages plus 1 in the family group.
     */
    @Test
    public void unreadCountsShowOnTheMainScreenTheDashboardInViewAllAndTheFamilyGroup() throws Exception {
        JSONObject[] family = family();
        JSONObject hof = family[0], member = family[1];
        // two chats made first, so that the group chat's id is past its member count
        String chatId = personal(member, hof);
        // A chat between the head and a third account only raises the count of chats made.
        personal(hof, FamilyTest.account("omar"));
        as(member);
        // The member sends the group message through the screen, and the personal ones by direct
        // post.
        MessageDashboardActivity memberDashboard = dashboard();
        ((ViewGroup) memberDashboard.findViewById(R.id.llGroupChat)).getChildAt(0).performClick();
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
                AppTestSupport.nextStarted(memberDashboard)).setup();
        loaded(controller.get());
        // The label counts the family's two people.
        assertEquals("2 Members", ((TextView) controller.get().findViewById(R.id.tvMembers)).getText().toString());
        typeAndSend(controller.get(), "Salam to all");
        sent();
        leave(controller);
        // Sent directly after the screen is left, so both stay unread for the head.
        send(member, chatId, "one");
        send(member, chatId, "two");

        as(hof);
        // The main screen's message badge sums the unread counts of all the head's chats.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView unread = main.get().findViewById(R.id.tvMsgCount);
        AppTestSupport.waitFor(() -> unread.getText().toString().equals("3") ? true : null);
        MessageDashboardActivity dashboard = dashboard();
        // Each list shows its own chats; the all list joins the personal and group rows in that
        // order.
        assertEquals(List.of(name(member) + " (2)"), rows(dashboard.findViewById(R.id.llFamilyChat)));
        assertEquals(List.of("hof Family (1)"), rows(dashboard.findViewById(R.id.llGroupChat)));
        assertEquals(List.of(name(member) + " (2)", "hof Family (1)"), rows(dashboard.findViewById(R.id.llAllChat)));
        // The popup is reached by its latest instance, and its listener is called with the
        // view-all item, as a tap on that item would.
        dashboard.findViewById(R.id.imgAll).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.tvViewAll));
        MessageViewAllActivity viewAll = open(MessageViewAllActivity.class, AppTestSupport.nextStarted(dashboard));
        View list = viewAll.findViewById(R.id.linearLayoutContainer);
        // Waits until both chats are listed on the view-all screen.
        AppTestSupport.waitFor(() -> rows(list).size() == 2 ? true : null);
        assertEquals(List.of(name(member) + " (2)", "hof Family (1)"), rows(list));

        ((ViewGroup) list).getChildAt(1).performClick();
        // Row 1 is the group chat, per the order asserted above.
        MessageActivity group = open(MessageActivity.class, AppTestSupport.nextStarted(viewAll));
        AppTestSupport.waitFor(() -> bubbles(group).size() == 1 ? true : null);
        assertEquals(List.of(name(member) + ": Salam to all"), bubbles(group));
        TextView label = group.findViewById(R.id.tvMembers);
        // The member count comes in after the history, so it is waited for separately.
        AppTestSupport.waitFor(() -> label.getText().toString().equals("2 Members") ? true : null);
        assertEquals(View.VISIBLE, label.getVisibility());
        // read now: the dashboard's next load drops its count
        assertEquals(List.of(name(member) + " (2)"), rows(dashboard().findViewById(R.id.llFamilyChat)));
        // Opening the group marked its 1 message read, while the personal chat stays at 2 because
        // it was never opened.
        assertEquals(List.of("hof Family"), rows(dashboard().findViewById(R.id.llGroupChat)));
        // Pausing and resuming makes the main screen load again, and the badge falls from 3 to 2.
        main.pause().resume();
        AppTestSupport.waitFor(() -> unread.getText().toString().equals("2") ? true : null);
    }

    @Test
    public void oneOnTheirOwnWhoJoinsAFamilySeesItsChatsOnComingBack() throws Exception {
        // The two accounts are not yet in one family, so the member's dashboard starts empty.
        JSONObject hof = FamilyTest.account("hof"), member = FamilyTest.account("amna");
        as(member);
        ActivityController<MessageDashboardActivity> controller = Robolectric.buildActivity(MessageDashboardActivity.class).setup();
        MessageDashboardActivity dashboard = controller.get();
        // The empty state showing means the first load has finished.
        AppTestSupport.waitFor(() -> dashboard.findViewById(R.id.llEmpty).getVisibility() == View.VISIBLE ? true : null);
        // The family is joined while the dashboard is open, so only a reload can reveal it.
        FamilyTest.join(hof, member);
        // Pause and resume reload the dashboard, as coming back to the screen would.
        controller.pause().resume();
        AppTestSupport.waitFor(() -> dashboard.findViewById(R.id.imgSearch).getVisibility() == View.VISIBLE ? true : null);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.llContainer).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(List.of("hof Family"), rows(dashboard.findViewById(R.id.llGroupChat)));
    }

    @Test
    public void aPullWhoseMembershipCheckFailsEndsItsSpinner() throws Exception {
        // The member has a family, so the dashboard loads its lists.
        as(family()[1]);
        MessageDashboardActivity dashboard = dashboard();
        // the server stops answering the membership check
        dashboard.urlMemberShip = Utils.URL + "membership_check_gone.php";
        // The spinner is turned on first, as a real pull would, so the test can see it end.
        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.swipeRefreshLayout);
        refresh.setRefreshing(true);
        // The refresh listener is read from SwipeRefreshLayout's private `mListener` field and
        // called as a pull would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // The spinner must end even though the membership request fails.
        AppTestSupport.waitFor(() -> refresh.isRefreshing() ? null : true);
    }

    @Test
    public void aTextTheServerRefusesIsToldAsNotSent() throws Exception {
        // Two heads linked as virtual families chat through a `vf_to_vf` chat rather than a
        // personal one.
        JSONObject hof = FamilyTest.account("hof"), other = FamilyTest.account("zayd");
        VirtualFamilyTest.link(other, hof);
        // Both `vf_sender` and `vf_send_to` are required for that chat type.
        String chatId = chat(other, "vf_to_vf", "vf_sender", id(other), "vf_send_to", id(hof));
        as(hof);
        ActivityController<MessageActivity> controller = openChat(chatId, "zayd Family", "");
        loaded(controller.get());
        // the other family turns off its chat with this one while the screen is open
        assertEquals("success", VirtualFamilyTest.set(other, "1", "0", "1", "0"));
        typeAndSend(controller.get(), "Are you coming?");
        // The refused send is reported with this snackbar.
        told(controller.get(), "Message didn't send");
        controller.pause().stop().destroy();
    }

    //################ RULES ####################
    @Test
    public void virtualFamilyChatsShowOnlyToPaidMembers() throws Exception {
        // The head has a family member but no paid plan at first.
        JSONObject hof = FamilyTest.account("hof"), other = FamilyTest.account("zayd");
        FamilyTest.join(hof, FamilyTest.account("amna"));
        VirtualFamilyTest.link(other, hof);
        String chatId = chat(other, "vf_to_vf", "vf_sender", id(other), "vf_send_to", id(hof));
        // A message is waiting so that the paid dashboard later shows it as 1 unread.
        send(other, chatId, "Welcome, neighbours");
        as(hof);
        // Without a plan the virtual family section is hidden and the all list is empty.
        MessageDashboardActivity unpaid = dashboard();
        assertEquals(View.GONE, unpaid.findViewById(R.id.llVF).getVisibility());
        assertEquals(List.of(), rows(unpaid.findViewById(R.id.llAllChat)));
        MessageNewActivity unpaidNew = open(MessageNewActivity.class, null);
        ViewPager pages = unpaidNew.findViewById(R.id.viewPager);
        AppTestSupport.waitFor(() -> pages.getAdapter());
        // The new chat screen has one page and hides its tabs.
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(View.GONE, unpaidNew.findViewById(R.id.tabLayout).getVisibility());

        // a month of the Family plan, paid
        String transId = post("transaction_add.php", "user_id", id(hof), "amount", "30", "amount_currency", "SAR",
                "transaction_code", "app_feature", "gateway_id", "g" + System.nanoTime()).getString("trans_id");
        // The order uses the transaction id returned just above and must report success.
        assertEquals("success", post("membership_order.php", "user_id", id(hof), "month", "1", "coupon_id", "",
                "mem_plan_array", "[{\"p_id\":\"1\"}]", "transMainId", transId).getString("status"));
        // A fresh dashboard, opened after paying, shows the virtual family chat with its 1 unread.
        MessageDashboardActivity paid = dashboard();
        assertEquals(List.of("zayd Family (1)"), rows(paid.findViewById(R.id.llVFChat)));
        assertEquals(List.of("zayd Family (1)"), rows(paid.findViewById(R.id.llAllChat)));
        MessageNewActivity paidNew = open(MessageNewActivity.class, null);
        ViewPager paidPages = paidNew.findViewById(R.id.viewPager);
        AppTestSupport.waitFor(() -> paidPages.getAdapter());
        // A second page appears, titled for virtual families.
        assertEquals("Virtual Family", paidPages.getAdapter().getPageTitle(1));
        Fragment families = ((androidx.fragment.app.FragmentStatePagerAdapter) paidPages.getAdapter()).getItem(1);
        // Waits until that page's fragment has a view with its list container.
        ViewGroup rows = AppTestSupport.waitFor(() -> families.getView() == null ? null
                : families.getView().findViewById(R.id.linearLayoutContainer));
        assertEquals(List.of("zayd Family"), rows(rows));
        // Clicking the only family opens the existing chat with its message.
        rows.getChildAt(0).performClick();
        MessageActivity chat = open(MessageActivity.class, AppTestSupport.nextStarted(paidNew));
        AppTestSupport.waitFor(() -> bubbles(chat).size() == 1 ? true : null);
        assertEquals(List.of(name(other) + ": Welcome, neighbours"), bubbles(chat));
    }

    @Test
    public void checkNewGivesOthersMessagesOnceAndOnlyPartiesTakePart() throws Exception {
        // An account outside the family is used to check refusals.
        JSONObject[] family = family();
        JSONObject hof = family[0], member = family[1], outsider = FamilyTest.account("omar");
        String chatId = personal(member, hof);
        // `checkNew` returns a message the first time and then nothing: each one is handed out
        // once.
        assertEquals("success", send(member, chatId, "first"));
        assertEquals(1, checkNew(hof, chatId).length());
        assertEquals(0, checkNew(hof, chatId).length());
        // A sender never gets their own message from `checkNew`.
        assertEquals("success", send(hof, chatId, "second"));
        assertEquals(0, checkNew(hof, chatId).length());
        JSONArray forMember = checkNew(member, chatId);
        assertEquals(1, forMember.length());
        assertEquals("second", forMember.getJSONObject(0).getString("msg"));

        // Posting into a chat one is not a party to is refused, and so is empty text from a party.
        assertEquals("failed", send(outsider, chatId, "let me in"));
        assertEquals("failed", send(member, chatId, ""));
        // Reading the history is refused to a non-party.
        assertEquals("failed", post("message_data.php", "message_main_id", chatId, "user_id", id(outsider)).getString("status"));
        // An outsider cannot open the head's family group, and a head cannot open a virtual-family
        // chat with an unlinked account.
        assertEquals("failed", post("message_main_id_check.php", "user_sender", id(outsider), "message_type", "family_group",
                "vf_id", id(hof)).getString("status"));
        assertEquals("failed", post("message_main_id_check.php", "user_sender", id(hof), "message_type", "vf_to_vf",
                "vf_sender", id(hof), "vf_send_to", id(outsider)).getString("status"));

        // one on their own has no one to chat with
        as(outsider);
        // With no family the dashboard shows its empty state.
        MessageDashboardActivity empty = open(MessageDashboardActivity.class, null);
        AppTestSupport.waitFor(() -> empty.findViewById(R.id.llEmpty).getVisibility() == View.VISIBLE ? true : null);
        // The empty state has its own search button, `imgSearch1`.
        empty.findViewById(R.id.imgSearch1).performClick();
        MessageNewActivity newChat = open(MessageNewActivity.class, AppTestSupport.nextStarted(empty));
        ViewPager pages = newChat.findViewById(R.id.viewPager);
        // The first page of the new chat screen is the empty-list fragment.
        AppTestSupport.waitFor(() -> pages.getAdapter());
        assertEquals(com.galbevik.Fragment.MessageEmptyFragment.class,
                ((androidx.fragment.app.FragmentStatePagerAdapter) pages.getAdapter()).getItem(0).getClass());
    }
}
